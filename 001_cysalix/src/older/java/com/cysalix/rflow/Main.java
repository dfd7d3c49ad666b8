/*
 * Launches the application on Windows by finding R through the registry and starting a Java
 * process with the JRI native folder and jar added. On first use, main writes a run.vbs script and
 * then runs it through cscript, passing its own arguments on. main3 and main0 are other launchers:
 * the first keeps R paths in a settings file and starts javaw directly, and the second patches the
 * running JVM's class path and native library path by reflection. getRDirectory supplies the R
 * install path and returns null when the lookup fails.
 */
package com.cysalix.rflow;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class Main {
	public static void main(String[] args) throws IOException {
		File f = new File("run.vbs");
		if( !f.exists() ){
			makeDefaultRunScript();
		}
		try {
			
			String command = "cscript run.vbs";
			// Arguments that contain spaces are quoted: a and b c give cscript run.vbs a "b c".
			for(String arg : args )
				if(arg.contains(" ") )
					command += " \"" + arg + "\"";
				else
					command += " " + arg;
			System.out.println(command);
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			showMessage("コマンド\"cscript run.vbs\"が実行できません。");
		}
	}

	private static void makeDefaultRunScript() throws IOException {
		String rdir = getRDirectory();
		// Returns before run.vbs is written, so the next start tries the registry lookup again.
		if( rdir == null ){
			showMessage("Rのインストールディレクトリが見つかりません");
			return;
		}

		String rbin = rdir + "\\bin";
		String jridir = rdir + "\\library\\rJava\\jri";
		String ver5rjri = rdir + "\\library\\rJava\\jri\\JRI.jar";
		// The warning appears only when neither R's rJava jri folder nor a local Rlib folder
		// exists, and the script is written either way.
		if( !new File(jridir).exists() && !new File("Rlib").exists() ){
			showMessage( "rJavaパッケージが見つかりません。File not found:"+ver5rjri );
		}

		BufferedWriter f = new BufferedWriter( new FileWriter(new File("run.vbs")));
		f.write("Set objShell = WScript.CreateObject(\"WScript.Shell\")");f.newLine();
		f.write("Set WSHArguments = WScript.Arguments");f.newLine();
		f.write("If WSHArguments.Count > 0 Then");f.newLine();
		f.write("\tFor Each I In WSHArguments");f.newLine();
		// The generated script quotes again every argument it receives before appending it to the
		// javaw command line.
		f.write("\t\tstr=str & \" \"\"\" & I & \"\"\"\"");f.newLine();
		f.write("\tNext");f.newLine();
		f.write("End If");f.newLine();

		f.write("Set colEnv = objShell.Environment(\"Process\")");f.newLine();
		f.write("colEnv.Item(\"PATH\") = colEnv.Item(\"PATH\") & \";"+rbin+"\"");f.newLine();
		f.write("library = \"-Djava.library.path=\"\"" + jridir + "\"\"\"");f.newLine();
		f.write("jrijar = \""+ver5rjri+"\"");f.newLine();
		f.write("Set fso = WScript.CreateObject(\"Scripting.FileSystemObject\")");f.newLine();
		// When a bundled Rlib copy of JRI.jar exists, the script drops the native library path and
		// uses that jar in place of R's.
		f.write("If fso.fileExists(\"Rlib\\rJava\\jri\\JRI.jar\") Then");f.newLine();
		f.write("\tlibrary = \"\"");f.newLine();
		f.write("\tjrijar = \".\\Rlib\\rJava\\jri\\JRI.jar\"");f.newLine();
		f.write("End If");f.newLine();
		f.write("Set fso = Nothing");f.newLine();
		f.write("objShell.Run \"javaw.exe -splash:img\\R-flow-splash.png \" & library & \" " + 
				"-classpath .\\lib\\commons-collections-3.1.jar;" +
				".\\lib\\colt.jar;" +
				".\\lib\\resolver.jar;" +
				".\\lib\\jung-1.7.6.jar;" +
				".\\lib\\concurrent.jar;" +
				".\\lib\\xercesImpl.jar;" +
				".\\lib\\xml-apis.jar;" +
				".\\lib\\rflow.jar;" +
				".\\bin;" +
				"\"\"\" & jrijar & \"\"\"; com.cysalix.rflow.Rflow\" & str");f.newLine();
		f.flush();
		f.close();
	}

	private static void showMessage(final String string) {
		try {
			// The dialog uses the system look and feel; any failure is swallowed, so the message
			// may simply not appear.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run() {
					JOptionPane.showMessageDialog(null,string);
				}});
		} catch (InterruptedException | InvocationTargetException | ClassNotFoundException | 
				InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
		}
	}

	/**
	 * Earlier launcher. RFlow.settings holds three lines: R bin dir, JRI dir, JRI jar. If the file
	 * is missing it is created and main3 is called with "retry".
	 */
	public static void main3(String[] args) throws Exception {
		File f = new File("RFlow.settings");

		if( f.exists() ){ 
			// Entry 0 goes onto PATH, entry 1 becomes java.library.path and entry 2 is appended to
			// the class path; a file with fewer than three lines throws inside the try, and the
			// error is printed.
			BufferedReader r = new BufferedReader( new FileReader(f) );
			String line;
			ArrayList<String> lines = new ArrayList<String>();
			while( (line = r.readLine() ) != null ){
				lines.add( line );
			}

			try {
				String command 
				= "javaw.exe -Djava.library.path=\""
					+ lines.get( 1 ) + "\""
					+ " "
					+ "-classpath "
					+ ".\\lib\\commons-collections-3.1.jar;"
					+ ".\\lib\\colt.jar;"
					+ ".\\lib\\resolver.jar;"
					+ ".\\lib\\jung-1.7.6.jar;"
					+ ".\\lib\\concurrent.jar;"
					+ ".\\lib\\xercesImpl.jar;"
					+ ".\\lib\\xml-apis.jar;"
					+ ".\\lib\\rflow.jar;"
					+ ".\\bin;"
					+ "\""+lines.get( 2 )+"\";"
					+ " "
					+ "com.cysalix.rflow.Rflow"
					;

				String PATH = System.getenv("PATH");
				PATH = PATH + ";" + lines.get(0);
				Process p = Runtime.getRuntime().exec(
						command,
						new String[]{ "PATH=" + PATH }
				);
				// Blocks until the child writes its first byte or closes its output.
				p.getInputStream().read();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return;
		}

		// This is reached only when the settings file is still missing on the retry, which stops
		// the recursion.
		if( args.length == 1 && args[0].equals( "retry") ){
			return;
		}

		String base = getRDirectory();

		BufferedWriter w = new BufferedWriter( new FileWriter(f) );
		w.append(base+"\\bin");w.newLine();
		w.append(base+"\\library\\rJava\\jri");w.newLine();
		w.append(base+"\\library\\rJava\\jri\\JRI.jar");w.newLine();
		w.flush();
		w.close();
		main3( new String[]{ "retry" });

	}

	/**
	 * main0 checks these in order only when the registry lookup returns null; the first folder
	 * that exists is used.
	 */
	private final static String[] defaultRDirectories =
	{
		"C:\\Program Files\\R\\R-2.5.1"
		,"C:\\Program Files\\R\\R-2.6.1"
	};

	public static void main0(String[] args) throws IOException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		String rdir = getRDirectory();
		for( int i = 0; rdir == null && i < defaultRDirectories.length ; i++ ){
			String r_v = defaultRDirectories[i]; 
			if( new File(r_v).exists() ){
				rdir = r_v;
			}
		}
		
		// With "run", the JVM is patched and the UI is built in this process. With no arguments,
		// the program relaunches itself as rflow.exe run with R's bin folder on Path, and prints
		// the child's first line of output.
		if( args.length == 1 && args[0].equals("run") ){
			System.out.println( rdir );
			addJRIDirectoryToClassPath(rdir);
			addJRIDirectoryToJNIDLLPath(rdir);
			new Rflow();
		}else if(args.length == 0 ){
			try {
				String rbin = rdir + "\\bin";
				ProcessBuilder b = new ProcessBuilder( "rflow.exe" , "run"  );
				b.environment().put( 
						"Path", 
						b.environment().get("Path")+";"+rbin
				);
				Process p = b.start();
				BufferedReader r = new BufferedReader(
						new InputStreamReader( p.getInputStream() )
				);
				String line;
				if((line = r.readLine() )!=null){
					System.out.println(line);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	private static void addJRIDirectoryToJNIDLLPath(String rdir ) {
		try {
			String jridir = rdir + "\\library\\rJava\\jri";
			// usr_paths is the ClassLoader's cached copy of java.library.path that
			// System.loadLibrary searches; replacing it with an array one entry longer appends the
			// JRI folder without restarting the JVM.
			Field userPathsField = java.lang.ClassLoader.class.getDeclaredField("usr_paths");
			userPathsField.setAccessible(true);
			String[] paths = (String[])userPathsField.get(null);
			String[] newPaths = new String[paths.length+1];
			for( int i = 0 ; i < paths.length; i++ )newPaths[i] = paths[i];
			newPaths[newPaths.length-1] = jridir; 
			userPathsField.set(null , newPaths );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void addJRIDirectoryToClassPath(String rdir ) {
		File file = new File(rdir + "\\library\\rJava\\jri\\jri.jar");
		try {
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
			method.setAccessible(true);
			// addURL is protected on URLClassLoader, so it is made accessible. This works only
			// when the system class loader is a URLClassLoader; otherwise the exception is printed
			// and nothing changes.
			method.invoke(ClassLoader.getSystemClassLoader(), new Object[] { file.toURL() });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static String getRDirectory() {
		// WINDOWS_API
		int KEY_READ	= 0x20019;		
		String value = null;		
		// Reads the registry by calling private methods of the Preferences implementation through
		// reflection; if any lookup or call fails, the stack trace is printed and null is
		// returned.
		Preferences userRoot = Preferences.systemRoot();
		Class clz = userRoot.getClass();
		try {			
			// openKey from java/util/prefs/WindowsPreferences.java
			Method mOpenKey = clz.getDeclaredMethod("openKey", new Class[] { byte[].class, int.class, int.class});
			mOpenKey.setAccessible(true);
			// closeKey
			Method mCloseKey = clz.getDeclaredMethod("closeKey", new Class[] { int.class });
			mCloseKey.setAccessible(true);
			// WindowsRegQueryValueEx
			Method mWinRegQueryValue = clz.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
			mWinRegQueryValue.setAccessible(true);
			// WindowsRegEnumValue
			Method mWinRegEnumValue = clz.getDeclaredMethod("WindowsRegEnumValue1", new Class[] { int.class, int.class, int.class });
			mWinRegEnumValue.setAccessible(true);
			// WindowsRegQueryInfoKey
			Method mWinRegQueryInfo = clz.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[] { int.class });
			mWinRegQueryInfo.setAccessible(true);
			final String subkey = "SOFTWARE\\R-core\\R";
			// retrieve the key handle
			Object[] args = { toByteArray( subkey), new Integer(KEY_READ), new Integer(KEY_READ) };
			Integer hSettings = (Integer) mOpenKey.invoke(userRoot, args);
			byte[] valb = (byte[])mWinRegQueryValue.invoke(userRoot, new Object[] {hSettings, toByteArray("InstallPath") } );
			// trim also strips the trailing NUL byte of the registry string, because it removes
			// every character up to and including a space.
			value = (valb != null ? new String(valb).trim() : null);
			mCloseKey.invoke(Preferences.userRoot(), new Object[] { hSettings });
		} catch (Exception e) {
			System.out.println("Error getting user's R directory: ");
			e.printStackTrace();
		}
		return value;
	}
	
	private static byte[] toByteArray(String str) {
		// Builds a NUL-terminated byte string for the registry calls and keeps only the low 8 bits
		// of each char: "ab" gives three bytes, the last of them 0.
		byte[] result = new byte[str.length() + 1];
		for( int i = 0; i < str.length(); i++)
			result[i] = (byte)str.charAt(i);
		result[str.length()] = 0;
		return result;
	}
}
