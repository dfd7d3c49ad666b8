/*
 * Builds the flow editor's window and starts an embedded R engine, all inside the constructor,
 * then keeps the state of the current flow file: the working file, its flow settings and the dirty
 * flag. The constructor's order matters: the settings and locale come before the messages, the
 * frame before the node controllers that take it as parent, the views and listeners before R, and
 * R before the working directory, the init script and the sourced R files. main runs checkIsFirst,
 * which may ask once about automatic updates, and then constructs the application and opens a
 * single file argument. init resets the flow view, the code bar and, optionally, the R objects and
 * the console, while setWorkingFile and setDirty keep the frame's file name display in step.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.console.RConsole;
import com.cysalix.rflow.explorer.Explorer;
import com.cysalix.rflow.flow.FlowState;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.FlowViewerScrollPane;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.group.AppearanceGroupManager;
import com.cysalix.rflow.node.DefaultNodeModelController;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.node.NodeModelChangeListener;
import com.cysalix.rflow.node.NodeModelController;
import com.cysalix.rflow.node.NodeModelManager;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.node.base.FreeNodeModelController;
import com.cysalix.rflow.node.base.SentenceNodeModel;
import com.cysalix.rflow.node.base.SentenceNodeModelController;
import com.cysalix.rflow.node.base.SubflowNodeModel;
import com.cysalix.rflow.node.base.SubflowNodeModelController;
import com.cysalix.rflow.node.base.TunnelNodeModel;
import com.cysalix.rflow.node.base.TunnelNodeModelController;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.UpdateChecker;
import com.cysalix.rflow.tool.WorkingDirSetter;
import com.cysalix.rflow.util.FileControl;
import com.cysalix.rflow.util.PropertiesUtility;
import com.cysalix.rflow.xml.XMLException;

import edu.uci.ics.jung.graph.event.GraphEventType;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

public class Rflow {

	static {
		// Set in the static initializer, so it holds before any Rengine is created.
		Rengine.DEBUG = 0;
	}

	public static final int DEBUG = 0;

	public static final boolean TEST = false;

	public static final String VERSION = "0.3.1";

	public final MainFrame frame;
	public final Rengine R;
	public final CommandReceiver receiver;

	public final FlowState state;
	public final FlowViewer viewer;
	public final CodeBar codeBar;
	public final CodeViewer codeViewer;

	public final Explorer explorer;
	public final RConsole console;

	public final ActionManager actionManager;

	public final AppearanceGroupManager groupManager = new AppearanceGroupManager();

	/**
	 * Shared settings: loaded by the constructor and written back by onExit.
	 */
	public static final Setting setting = new Setting();

	private File workingFile;
	/**
	 * setFileSetting compares against this value with equals, so only a real change marks the flow
	 * dirty.
	 */
	private FlowSetting fileSetting = new FlowSetting();
	private boolean isDirty;
	/**
	 * Set when the function tree fails to import; onExit then skips saving the tree, so the user
	 * function file is not overwritten from a tree that never loaded.
	 */
	private boolean isFunctionTreeLoadFailed;

	private static final String NEW_LINE_CODE = System.getProperty("line.separator");

	public Rflow() {
		setLookAndFeel();

		try {
			// A read failure keeps the defaults and shows an error dialog; construction goes on.
			PropertiesUtility.load(setting, FileResource.SETTING_FILE);
			setting.update();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, Messages.getString("Error.read_option"),
					Messages.getString("Error.title.error"),
					JOptionPane.ERROR_MESSAGE);
		}

		// The locale is set before setResource prepares the message bundle, so the texts follow
		// the LANGUAGE setting.
		Locale.setDefault(new Locale(setting.getProperty(Setting.Key.LANGUAGE)));

		FileResource.prepareFiles();

		setResource();

		frame = new MainFrame();
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing asks to save first; a false answer cancels the close, otherwise the
				// settings are stored and the process exits.
				if (!actionManager.askSave()) {
					return;
				}

				onExit();

				System.exit(0);
			};
		});

		// Runs after the frame exists, because the controllers receive it as their parent window.
		initializeNodeModelManager();

		JPanel panel = new JPanel(new BorderLayout());

		this.receiver = new CommandReceiver(this);

		Box flowBox = Box.createVerticalBox();
		this.state = new FlowState();
		this.codeBar = new CodeBar();
		this.state.addItemListener(codeBar.pickedStateItemListener);
		flowBox.add(codeBar);

		this.viewer = new FlowViewer(this, this.state);

		FlowViewerScrollPane graphPane = new FlowViewerScrollPane(viewer);
		flowBox.add(graphPane);

		explorer = new Explorer(this);

		JSplitPane centerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, explorer, flowBox);
		centerSplitPane.setDividerLocation(200);
		panel.add(centerSplitPane, BorderLayout.CENTER);

		actionManager = new ActionManager(this);
		this.state.addItemListener(actionManager);

		JToolBar toolbar = actionManager.createToolBar();
		panel.add(toolbar, BorderLayout.NORTH);

		JMenuBar menuBar = actionManager.createMenuBar();

		frame.add(panel, BorderLayout.CENTER);
		frame.add(menuBar, BorderLayout.NORTH);

		this.codeViewer = new CodeViewer(this);
		this.state.addItemListener(codeViewer);
		this.viewer.getGraph().addListener(codeViewer, GraphEventType.ALL_SINGLE_EVENTS);

		// The listeners are static on FlowNode; the last one marks the flow dirty on any node
		// model change.
		FlowNode.addNodeModelChangeListener(state);
		FlowNode.addNodeModelChangeListener(codeBar.modelChangeListener);
		FlowNode.addNodeModelChangeListener(viewer);
		FlowNode.addNodeModelChangeListener(codeViewer);
		FlowNode.addNodeModelChangeListener(new NodeModelChangeListener() {
			@Override
			public void nodeModelChanged(FlowNode node, NodeModel old, NodeModel model) {
				setDirty(true);
			}
		});

		console = new RConsole(this);

		// If waitForR fails an error is shown and the program ends.
		R = new Rengine(new String[] {}, false, console);
		if (!R.waitForR()) {
			JOptionPane.showMessageDialog(null, "R could not be started.",
					Messages.getString("Error.title.error"), JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			return;
		}

		// RCommand's static queries use this engine and receiver from here on.
		RCommand.setR(R);
		RCommand.setReceiver(receiver);

		final String cwdS = setting.getProperty(Setting.Key.DEFAULT_WORKING_DIRECTORY);
		FileControl fc = new FileControl(setting.getProperty(Setting.Key.MAX_PATH), frame);

		// An empty DEFAULT_WORKING_DIRECTORY passes null, meaning no preset folder; if the setter
		// returns false, the program exits with status 0.
		if (!WorkingDirSetter.setWorkingDir(fc, this.frame, cwdS.equals("") ? null : new File(cwdS))) {
			System.exit(0);
		}

		// When the user folder holds init.R, each of its lines is passed to R.eval on its own and
		// read errors are ignored; without it, the rJava and JavaGD libraries are loaded instead.
		File initScriptFile = new File(Platform.getUserDir(), "init.R");

		if (initScriptFile.exists()) {

			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(initScriptFile));

				String line;
				while ((line = br.readLine()) != null) {
					R.eval(line);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
				}
			}

		} else {
			R.eval("library(\"rJava\")");
			R.eval("library(\"JavaGD\")");
		}

		// initRflow.R is sourced into the global environment; rflow.R and func.R are sourced into
		// the attached .RflowEnv, which is then locked so that no bindings can be added to it or
		// removed from it.
		R.eval("source(\"initRflow.R\", encoding=\"UTF-8\")");
		R.eval("attach(new.env(hash=TRUE, parent=.GlobalEnv), name=\".RflowEnv\")");
		R.eval("eval(quote(source(\"rflow.R\", encoding=\"UTF-8\", local=TRUE)), envir=as.environment(\".RflowEnv\"))");
		R.eval("eval(quote(source(\"func.R\", encoding=\"UTF-8\", local=TRUE)), envir=as.environment(\".RflowEnv\"))");
		R.eval("lockEnvironment(as.environment(\".RflowEnv\"))");

		try {
			// The user's function file is preferred over the bundled one; when neither exists, the
			// tree stays empty.
			File func_xml = FileResource.USER_FUNCTION_FILE;
			if (!func_xml.exists()) {
				func_xml = FileResource.FUNCTION_FILE;
			}
			if (func_xml.exists()) {
				explorer.getFunctionExplorer().importFunctionTree(func_xml, groupManager);
			}

		} catch (Exception e) {
			e.printStackTrace();
			isFunctionTreeLoadFailed = true;
		}

		// Passing false keeps the R objects and the console just set up, and applies the working
		// directory again.
		init(false, null, null, cwdS.equals("") ? null : new File(cwdS));

		// R's main loop starts only after all setup evaluations; the window and the console are
		// then shown on the event thread.
		R.startMainLoop();

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					frame.setVisible(true);
					console.setVisible(true);
				}
			});
		} catch (InterruptedException | InvocationTargetException e) {
		}

		checkUpdate();
	}

	private static void setLookAndFeel() {
		final JPanel MAIN_PANEL = new JPanel();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * These UIManager keys make the Swing undo texts and dialog buttons use the translated
	 * messages.
	 */
	private void setResource() {
		Messages.prepareResourceBundle();
		UIManager.put("AbstractUndoableEdit.undoText", Messages.getString("Action.undo"));
		UIManager.put("AbstractUndoableEdit.redoText", Messages.getString("Action.redo"));
		UIManager.put("OptionPane.cancelButtonText", Messages.getString("Button.cancel"));
		UIManager.put("OptionPane.okButtonText", Messages.getString("Button.ok"));
		UIManager.put("FileChooser.cancelButtonText", Messages.getString("Button.cancel"));

	}

	private void initializeNodeModelManager() {
		NodeModelManager.addNodeModel(SentenceNodeModel.class, new SentenceNodeModelController());
		NodeModelManager.addNodeModel(FreeNodeModel.class, new FreeNodeModelController());
		NodeModelManager.addNodeModel(SubflowNodeModel.class, new SubflowNodeModelController());
		NodeModelManager.addNodeModel(TunnelNodeModel.class, new TunnelNodeModelController());

		for (NodeModelController controller : NodeModelManager.getModelControllerList()) {
			// Only DefaultNodeModelController instances receive the frame.
			if (controller instanceof DefaultNodeModelController) {
				DefaultNodeModelController defCon = (DefaultNodeModelController) controller;
				defCon.setParentWindow(frame);
			}
		}

	}

	private void onExit() {

		try {
			// IO and XML failures are printed and the exit still goes on.
			if (!isFunctionTreeLoadFailed) {
				explorer.getFunctionExplorer().save(FileResource.USER_FUNCTION_FILE);
			}
			PropertiesUtility.store(setting, FileResource.SETTING_FILE);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLException e) {
			e.printStackTrace();
		}
	}

	void init() {
		init(true);
	}

	void init(boolean clearObject) {
		init(clearObject, null, null, null);
	}

	/**
	 * A true clearObject clears the R objects and the console; a null file, setting or wd means no
	 * file, the default flow settings, and an unchanged working directory.
	 */
	void init(boolean clearObject, File file, FlowSetting setting, File wd) {
		if (clearObject) {
			RCommand.clearObjects();
		}

		viewer.clearFlow();

		if (clearObject)
			console.clearConsole();

		codeBar.clear();

		setWorkingFile(file);
		setFileSetting(setting);
		setWorkingDirectory(wd);
		// setDirty(false) comes last because setFileSetting marks the flow dirty whenever the
		// settings differ.
		setDirty(false);
	}

	public void setWorkingFile(File workingFile) {
		this.workingFile = workingFile;
		this.frame.setFileName(workingFile, this.isDirty());
	}

	public File getWorkingFile() {
		return this.workingFile;
	}

	public void setFileSetting(FlowSetting setting) {
		if (setting == null) {
			// A null setting means the defaults; a different setting replaces the old one,
			// refreshes the viewer and marks the flow dirty.
			setting = FlowSetting.createDefaultSettings();
		}

		if (!this.fileSetting.equals(setting)) {
			this.fileSetting = setting;
			this.viewer.updateFileSetting();
			setDirty(true);
		}
	}

	public FlowSetting getFileSetting() {
		return this.fileSetting;
	}

	public void setWorkingDirectory(File wd) {
		setWD(wd);
		this.explorer.getFileExplorer().update();
	}

	private static void setWD(File wd) {
		if (wd == null) {
			return;
		}

		// The working directory is set in R and then read back with getwd; Prefs.WORKING_DIRECTORY
		// changes only when the returned string equals the path sent.
		String absPath = Constants.replaceFileSeparator(wd.getAbsolutePath());

		String rcmd = "try(setwd(\"" + absPath + "\"), silent=TRUE)";
		RCommand.getR().eval(rcmd);

		final String rvalue = "try(getwd(), silent=TRUE)";
		boolean success = false;
		REXP workD = RCommand.getR().eval(rvalue);
		if (workD != null) {
			success = absPath.equals(workD.asString());
		}

		if (success) {
			Prefs.WORKING_DIRECTORY = wd;
		}
	}

	public void setDirty(boolean isDirty) {
		// The frame is updated only when the flag actually changes.
		if (this.isDirty != isDirty) {
			this.frame.setFileName(workingFile, isDirty);
		}
		this.isDirty = isDirty;
	}

	public boolean isDirty() {
		return this.isDirty;
	}

	public static void main(String[] args) {
		checkIsFirst();
		Rflow rflow = new Rflow();

		// Only exactly one argument naming an existing file is opened; any other argument count is
		// ignored.
		if (args.length == 1) {
			File file = new File(args[0]);
			if (file.exists()) {
				rflow.actionManager.open(file, true);
			}
		}
	}

	private static void checkUpdate() {
		try {
			if (setting.getProperty(Setting.Key.IS_AUTO_UPDATE)) {
				UpdateChecker.updateCheck();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works on its own settings copy, loaded before the constructor: on the first run it asks
	 * about automatic updates, stores the answer and clears IS_FIRST in the file, so the
	 * constructor later reads both values.
	 */
	private static void checkIsFirst() {
		Setting setting = Setting.defaultSetting();

		try {
			PropertiesUtility.load(setting, FileResource.SETTING_FILE);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		Locale.setDefault(new Locale(setting.getProperty(Setting.Key.LANGUAGE)));

		if (setting.getProperty(Setting.Key.IS_FIRST)) {
			setLookAndFeel();
			int answer = JOptionPane.showConfirmDialog(null,
					Messages.getString("Rflow.first_update_option_check.1") + NEW_LINE_CODE
							+ Messages.getString("Rflow.first_update_option_check.2") + NEW_LINE_CODE + NEW_LINE_CODE
							+ Messages.getString("Rflow.first_update_option_check.3"),
					Messages.getString("Message.select"), JOptionPane.YES_NO_OPTION);

			// Only a Yes answer enables updates; No or closing the dialog disables them.
			setting.setProperty(Setting.Key.IS_AUTO_UPDATE, answer == JOptionPane.YES_OPTION);
			setting.setProperty(Setting.Key.IS_FIRST, false);
			System.out.println(setting.getProperty(Setting.Key.IS_AUTO_UPDATE));
			try {
				PropertiesUtility.store(setting, FileResource.SETTING_FILE);
			} catch (IOException e) {
			}
		}
	}

}
