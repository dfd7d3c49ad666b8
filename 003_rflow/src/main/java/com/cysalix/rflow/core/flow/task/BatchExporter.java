/*
 * Writes a launcher script that runs an exported flow file with the rflow batch command.
 * exportBatch picks a Windows batch variant for BAT and a POSIX shell variant for every other type
 * value. Both variants put the program directory on PATH and refer to the flow file by name only,
 * so the script and the flow file must sit in the same directory. The script file is overwritten,
 * and the shell variant is also made executable for its owner.
 */
package com.cysalix.rflow.core.flow.task;

import com.cysalix.rflow.core.common.util.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class BatchExporter {
	/**
	 * Type codes for exportBatch; any value other than BAT, SH included, selects the shell script.
	 */
	public static final int BAT = 0;
	public static final int SH = 1;

	public static void exportBatch(File script, File exportTo, int type)
			throws IOException {
		switch (type) {
		case BAT:
			exportBat(script, exportTo);
			break;
		default:
			export(script, exportTo);
		}
	}

	private static void exportBat(File script, File exportTo) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(script));
		try {
			writer.write("set RFLOW_HOME=\""
					+ Utility.PROGRAM_DIR + "\"");
			writer.newLine();
			writer.newLine();
			writer.write("set PATH=%RFLOW_HOME%;%PATH%");
			writer.newLine();
			// %~dp0 expands to the drive and directory path of the running batch file, so the
			// exported flow file is looked up beside the script rather than in the working
			// directory.
			writer.write("rflow-batch.exe \"" + "%~dp0" + exportTo.getName()
					+ "\"");
			writer.newLine();
		} finally {
			writer.close();
		}
	}

	private static void export(File script, File exportTo) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(script));
		try {
			// Writes a literal "\n" instead of calling newLine, so the shell script gets Unix line
			// endings on every platform.
			String br = "\n";
			writer.write("#!/bin/sh" + br);
			writer.write(br);
			writer.write("RFLOW_HOME=\"" + Utility.PROGRAM_DIR + "\"");
			writer.write(br);
			// Resolves the script's own directory to an absolute path, so the flow file is found
			// there whatever the caller's working directory is.
			writer.write("BASEDIR=\"$(cd \"$(dirname \"$0\")\" && pwd)\"" + br);
			writer.write("export PATH=\"$RFLOW_HOME:$BASEDIR:$PATH\""
					+ br);
			writer.write("rflow BATCH \"$BASEDIR/"
					+ exportTo.getName() + "\"" + br);
		} finally {
			writer.close();
		}

		// Sets the execute bit for the owner only (second argument true), and only after the
		// writer has been closed.
		script.setExecutable(true, true);
	}
}
