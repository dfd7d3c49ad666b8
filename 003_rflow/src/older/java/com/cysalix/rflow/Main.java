/*
 * Starts the application on Windows through a generated VBScript. main makes sure a settings file
 * exists and loads it, then checks that R_HOME and its bin/Rscript.exe exist. It runs
 * r_library_path.R to read the R version and library path. It then picks JRI.jar from a bundled
 * LibraryPack folder for that version or from R's library, writes run.vbs into the user folder
 * through makeRunScript, and starts it with cscript. Most failed checks print a debug line, offer
 * the settings dialog and return without launching.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.util.FileUtility;
import com.cysalix.rflow.util.PropertiesUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * プログラムのエントリポイントを提供するクラス
 * Windowsの場合、Rscript.exeを用いてJavaの起動コマンドを生成する機能を提供する
 */
public class Main {

	public static void main(String[] args) {

		// フォルダ定義
		File runScriptFile = new File(Platform.getUserDir(), "run.vbs");
		File initR = new File(Platform.getUserDir(), "init.R");


		// 設定ファイル定義
		File settingsFile = FileResource.SETTING_FILE;
		File defaultSettingsFile = new File("rflow.settings.default");
		
		// Removes any init.R left from an earlier run, so the file exists only when the
		// LibraryPack branch below writes it again.
		initR.delete();

		// 設定ファイルが無ければコピー
		if(!settingsFile.exists() && defaultSettingsFile.exists()){
			try {
				FileUtility.copy(defaultSettingsFile, settingsFile);
			} catch (IOException e) {
			}
		}

		// 設定ファイル読み込み
		Setting setting = Setting.defaultSetting();
		try {
			PropertiesUtility.load(setting, settingsFile);
		} catch (Exception e) {
			System.out.println("DEBUG:設定ファイルが読み込めないエラー");
			System.out.println("DEBUG:Cannot read:" + settingsFile.getAbsolutePath());
			showSettingDialog();
			return;
		}

		String r_home = (String) setting.getProperty(Setting.Key.R_HOME);
		boolean use_library_pack = (Boolean) setting.getProperty(Setting.Key.USE_LIBLARY_PACK);
		// The language string from the settings becomes the JVM's default Locale.
		Locale.setDefault(new Locale((String) setting.getProperty(Setting.Key.LANGUAGE)));

		// R_HOME判定
		File rHome = new File(r_home);
		if(!rHome.exists()){
			System.out.println("DEBUG:Directory R_HOME not found." + r_home);
			// ダイアログ表示処理
			showSettingDialog();
			return;
		}

		// Rscript.exe判定
		File rBin = new File(rHome, "bin");
		File rScriptExe = new File(rBin, "Rscript.exe");
		if(!rScriptExe.exists()){
			System.out.println("DEBUG:r.exe not found");
			// ダイアログ表示処理
			showSettingDialog();
			return;
		}

		// バージョン・ライブラリパス取得(Windows)
		String command = "\"" + rScriptExe.getAbsolutePath() + "\" r_library_path.R";
		System.out.println(command);
		String version, libpath;
		try {
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// The script's output is read by line position: major, minor, then library path. For
			// example, "2" and "7" give version "2.7" and the pack folder LibraryPack/2.7.
			String major = reader.readLine();
			String minor = reader.readLine();
			version = major + "." + minor;
			libpath = reader.readLine();
			reader.close();
		} catch (IOException e) {
			System.out.println("DEBUG:Error at " + command);
			// ダイアログ表示処理
			showSettingDialog();
			return;
		}

		// LibraryPackディレクトリ、jri.jar判定
		File libraryPack = new File(new File("LibraryPack"), version);
		File jriJar;
		// The pack is used only when it is enabled in the settings and a folder exists for exactly
		// this R version; otherwise R's own library is searched.
		if (use_library_pack && libraryPack.exists()) {
			// library文を生成させる
			BufferedWriter writer;
			try {
				// init.R loads rJava and JavaGD from the pack folder. Write errors are ignored and
				// the launch goes on.
				writer = new BufferedWriter(new FileWriter(initR));
				String rlib = Constants.replaceFileSeparator(libraryPack.getCanonicalPath());
				writer.write("library(\"rJava\", lib.loc=\"" + rlib + "\")");
				writer.newLine();
				writer.write("library(\"JavaGD\", lib.loc=\"" + rlib + "\")");
				writer.newLine();
				writer.flush();
				writer.close();
			} catch (IOException e) {
			}
			jriJar = new File(libraryPack, "rJava\\jri\\JRI.jar");
			try {
				// With the pack, its folder serves as both the extra PATH entry and
				// java.library.path.
				makeRunScript(runScriptFile, rHome.getAbsolutePath(),rBin.getAbsolutePath(), libraryPack.getAbsolutePath(), jriJar.getAbsolutePath());
			} catch (IOException e) {
			}
		} else {
			jriJar = new File(libpath, "rJava\\jri\\JRI.jar");
			// If there is no JRI.jar under R's library, the user is shown the missing path and
			// nothing is launched.
			if(!jriJar.exists()){
				// ダイアログ表示処理
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						@SuppressWarnings("unused")
						JPanel panel = new JPanel();
						try {
							UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
						} catch (Exception e) {
						}
						javax.swing.JOptionPane.showMessageDialog(null,
								Messages.getString("Error.file.file_not_found") + jriJar.getAbsolutePath());
					}
				});
				return;
			}

			try {
				// Here the jar's own folder is added to PATH and used as java.library.path.
				makeRunScript(runScriptFile, rHome.getAbsolutePath(), rBin.getAbsolutePath(), jriJar.getParentFile().getAbsolutePath(), jriJar.getAbsolutePath());
			} catch (IOException e) {
				System.out.println("DEBUG:File not exists:" + jriJar);
				// ダイアログ表示処理
				showSettingDialog();
				return;
			}
		}

		// Only the first argument is forwarded, wrapped in double quotes, for example cscript
		// "<user dir>\run.vbs" "file". Launch errors are ignored.
		String systemCommand = "cscript \"" + runScriptFile.getAbsolutePath() + "\"" + (args.length > 0 ? (" \"" + args[0] + '"') : "");
		try {
			Runtime.getRuntime().exec(systemCommand);
		} catch (IOException e) {
		}
	}

	/**
	 * Runs on the event dispatch thread with the system look and feel, asks whether to open the
	 * settings, and starts SettingDialog only on Yes.
	 */
	static void showSettingDialog(){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				@SuppressWarnings("unused")
				JPanel panel = new JPanel();
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
				}
				int val = javax.swing.JOptionPane.showConfirmDialog(null,
						Messages.getString("Error.Main.error_ask_show_pref"));
				if(val == javax.swing.JOptionPane.YES_OPTION){
					com.cysalix.rflow.SettingDialog.main(new String[0]);
				}
			}
		});
	}


	/**
	 * Writes a VBScript that quotes and joins all of its own arguments into str, appends the R bin
	 * folder and libpath to the process PATH, and sets R_HOME. It then starts javaw with the
	 * splash image, java.library.path, and a classpath of jars relative to the current folder plus
	 * the JRI jar.
	 */
	static void makeRunScript(File runScript, String rHome, String rbinDirectory, String libpath, String jriJar) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(runScript));
		
		// catch arguments
		writer.write("Set objShell = WScript.CreateObject(\"WScript.Shell\")"); writer.newLine();
		writer.write("Set WSHArguments = WScript.Arguments"); writer.newLine();
		writer.write("If WSHArguments.Count > 0 Then"); writer.newLine();
		writer.write("	For Each I In WSHArguments"); writer.newLine();
		writer.write("		str=str & \" \"\"\" & I & \"\"\"\""); writer.newLine();
		writer.write("	Next"); writer.newLine();
		writer.write("End If"); writer.newLine();
		// environment
		writer.write("Set colEnv = objShell.Environment(\"Process\")");
		writer.newLine();
		writer.write("colEnv.Item(\"PATH\") = colEnv.Item(\"PATH\") & \";" + rbinDirectory + ";" + libpath + '"');
		writer.newLine();
		writer.write("colEnv.Item(\"R_HOME\") = \"" + rHome + '"');
		writer.newLine();
		// Builds -Djava.library.path="libpath" with the path quoted, so a path with spaces stays a
		// single argument.
		writer.write("library = \"-Djava.library.path=\"\"" + libpath + "\"\"\"");
		writer.newLine();
		writer.write("jrijar = \"" + jriJar + '"');
		writer.newLine();
		writer.write("objShell.Run \"javaw.exe -splash:img\\R-flow-splash.png " +
				"\" & library & \" -classpath .\\lib\\commons-collections-3.1.jar;" +
				".\\lib\\colt.jar;" +
				".\\lib\\resolver.jar;" +
				".\\lib\\jung-1.7.6.jar;" +
				".\\lib\\concurrent.jar;" +
				".\\lib\\xercesImpl.jar;" +
				".\\lib\\xml-apis.jar;" +
				".\\lib\\rflow.jar;" +
				".\\bin;\"\"\" & jrijar & \"\"\"; com.cysalix.rflow.Rflow\" & str");
		writer.newLine();
		writer.flush();
		writer.close();
	}
}
