/*
 * Launches the Rflow application in a child JVM on Windows. The child gets the JRI native library
 * directory appended to java.library.path, the R classpath and a JavaFX module path. The launcher
 * echoes the child's merged output, waits for it to end and exits with the same status. If that
 * status is neither 0 nor 2, it first runs a settings batch script from the program directory,
 * when one exists.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.core.app.r.base.RSessionManager;
import com.cysalix.rflow.core.app.r.base.RSupport;
import com.cysalix.rflow.core.common.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

public class WinRflowLauncher {
	public static void main(final String[] args) throws IOException, InterruptedException {
		String javaHome = System.getProperty("java.home");
		File javaBin = new File(javaHome, "bin/java");

		Rflow rflow = Rflow.getInstance();
		try {
			rflow.getSettings().load();
		} catch(IOException e) {
			System.err.println("Failed to load settings file.");
		}

		final String jriLibPath = RSupport.getWindowsJRILibPath();
		final String classPath = RSessionManager.getRAFClassPath(true);
		// The first argument, when given, is only the base directory for the JavaFX lookup; every
		// later argument is passed through to Rflow unchanged.
		final String extDir = args.length > 0 ? args[0] : "";
		final String jfXmodulePath = getJFXmodulePath(extDir);

		ArrayList<String> arguments = new ArrayList<>(
			Arrays.asList(
			javaBin.getPath(),
			"-splash:img/splash.png",
			// Append the JRI library directory to the current library path.
			"-Djava.library.path=" + System.getProperty("java.library.path") + File.pathSeparator + jriLibPath,
			"-classpath",
			classPath,
			"--module-path", jfXmodulePath,
			"--add-modules", "javafx.swing,javafx.web",
			"com.cysalix.rflow.Rflow"));

		for(int i = 1; i < args.length; ++i) {
			arguments.add(args[i]);
		}

		ProcessBuilder builder = new ProcessBuilder(arguments);
		builder.directory(Utility.programDir());
		// With stderr merged into stdout, the later error-stream read finds nothing and returns at
		// once.
		builder.redirectErrorStream(true);

		Process process = builder.start();

		// Drain the output before waiting so the child cannot block on a full pipe.
		printInputStream(process.getInputStream());
		printInputStream(process.getErrorStream());

		process.waitFor();

		int rflowStatusCode = process.exitValue();
		if(rflowStatusCode != 0 && rflowStatusCode != 2) {
			String progDir = Utility.getPathStr("rflow-settings.bat");
			if(new File(progDir).exists()) {
				final ProcessBuilder sprocess = new ProcessBuilder(progDir);
				try {
					sprocess.start().waitFor();
				} catch(final IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The launcher still ends with the child's own status, even after running the settings
		// script.
		System.exit(rflowStatusCode);
	}

	private static void printInputStream(final InputStream stream) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		try {
			String line;
			while((line = br.readLine()) != null) {
				System.out.println(line);
			}
		} finally {
			br.close();
		}
	}

	private static String getJFXmodulePath(final String extDir) {
		// An empty extDir resolves to the working directory, giving e.g. C:\work\ext\javafx\lib.
		// If that folder is missing, the relative installer path is used, which the child resolves
		// against the program directory set above.
		String modulePath = new File(extDir).getAbsolutePath() + "\\ext\\javafx\\lib";
		if(!Files.exists(Paths.get(modulePath))) {
			return "installer/windows/java/x64/javafx/lib";
		}
		return modulePath;
	}
}
