package com.cysalix.rflow;

import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;

/**
 * Class for managing files of Rflow
 */
public class FileResource {
	/* Files to save */
	/** Settings file */
	public static final File SETTING_FILE = Constants
			.getUserFile("rflow.settings");
	
	/** Last file history file */
	public static final File FOLDERLOG_FILE = Constants
		.getUserFile("folderlog");
	
	/** R functions list file */
	public static File FUNCTION_FILE;
	
	/** User Defined function list file */
	public static final File USER_FUNCTION_FILE = Constants
			.getUserFile("function.xml");

	
	
	/* Files just used */
	/** CHTML version help Files */
	public static File CHTML_HELP_FILE;
	
	/** JHelp version help Files */
	public static File JHELP_FILE;
	
	
	/** Sample data files */
	public static File[] SAMPLE_FILE;
	
	/** Sample data files in one folder */
	public static File SAMPLE_FOLDER;


	
	
	/** Image icon shown on desktops */
	public static final ImageIcon DESKTOP_16 = new ImageIcon(Constants
			.getPath("img/desktop_16.png"));
	
	/** Image icon shown on splash screen */
	public static final ImageIcon SPLASH = new ImageIcon(Constants
			.getPath("img/R-flow-splash.png"));
	
	/* Image icons shown on actions */
	/** New flow icon image */
	public static final ImageIcon ACTION_NEW = new ImageIcon(Constants
			.getPath("img/action/new.png"));
	
	/** Start recording icon iamges */
	public static final ImageIcon ACTION_REC = new ImageIcon(Constants
			.getPath("img/action/rec.png"));
	
	/** Start running icon image */
	public static final ImageIcon ACTION_RUN = new ImageIcon(Constants
			.getPath("img/action/run.png"));
	
	/** Save flow icon image */
	public static final ImageIcon ACTION_SAVE = new ImageIcon(Constants
			.getPath("img/action/save.png"));
	
	/** Stop running icon image */
	public static final ImageIcon ACTION_STOP = new ImageIcon(Constants
			.getPath("img/action/stop.png"));
	
	
	/* Image icons shown in the flow */
	/** Flag icon image */
	public static final ImageIcon FLAG_IMAGE = new ImageIcon(Constants
			.getPath("img/node/flag.png"));
	
	/** Box image icon */
	public static final ImageIcon BOX = new ImageIcon(Constants
			.getPath("img/node/box.png"));
	
	
	/* Image icons shown when error is occured */
	/** Error icon image */
	public static final ImageIcon ERROR = new ImageIcon(Constants
			.getPath("img/error_16.png"));
	
	/** Warning icon image */
	public static final ImageIcon WARNING = new ImageIcon(Constants
			.getPath("img/warning_16.png"));

	
	/**
	 * Prepare files
	 */
	public static void prepareFiles() {
		 // Assigned here rather than in the field initializer, so calling prepareFiles again
		 // re-resolves it through Constants.getLocaleFile.
		 FUNCTION_FILE= Constants.getLocaleFile(new File(Constants
				.getPath("function.xml")));	 
		 // Every sample path goes through Constants.getLocaleFile, so each entry may point to a
		 // different file than the plain path.
		 SAMPLE_FILE =  new File[] {
	    	     Constants.getLocaleFile(new File(Constants.getPath(
	    	    		 "sample/SampleAnalysis/BostonAnalysis.rflow"))),
	    	     Constants.getLocaleFile(new File(Constants.getPath(
	    	    		 "sample/SampleAnalysis/IrisAnalysis.rflow"))),
	    	     Constants.getLocaleFile(new File(Constants.getPath(
	    	    		 "sample/SampleAnalysis/script/IrisAnalysis.R"))),
	    	     Constants.getLocaleFile(new File(Constants.getPath(
	    	    		 "sample/Tutorial/BoxExample.rflow"))),
	    	     Constants.getLocaleFile(new File(Constants.getPath(
	    	    		 "sample/Tutorial/CacheExample.rflow"))),
	    	     Constants.getLocaleFile(new File(Constants.getPath(
	    	    		 "sample/Tutorial/NodeExample.rflow")))
	    	 };
		 
		 // The sample folder itself is not passed through getLocaleFile.
		 SAMPLE_FOLDER =  new File(Constants.getPath("sample"));
		 
		 CHTML_HELP_FILE = Constants.getLocaleFile(new File(Constants
					.getPath("help/chtml/htmlhelp.chm")));
		 
		 // The JHelp set is the folder matching the default locale's language code, such as "ja",
		 // with "default" used when none matches.
		 File jhelpFolder = new File(Constants.getPath("help/jhelp"));
			
			String folder="default";
			// listFiles returns null when help/jhelp is missing or not a directory, and JHELP_FILE
			// is then left unassigned.
			if(jhelpFolder.listFiles()!=null){
				for(File f:jhelpFolder.listFiles()){
					// Only directories count, and the name must equal the language code exactly.
					if(!f.isDirectory()||
							!f.getName().equals(Locale.getDefault().getLanguage())) continue;
					
					folder=f.getName();
					
				}
				JHELP_FILE = new File(Constants.getPath("help/jhelp/"+folder+"/jhelpset.hs"));
			}
	}

	static {
		// Runs once, when the class is first loaded, using whatever Locale.getDefault() is at that
		// moment.
		prepareFiles();
	}

}
