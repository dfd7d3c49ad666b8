/*
 * Starts the application on Windows against an installed R. It runs an R script through the given
 * Rscript executable and reads R details from its output. It matches a version against numbered
 * pack folders under lib/R in the program directory. It builds a launch of the main or batch class
 * with R's bin and library directories added to the path. RVersion is the shared key type: folder
 * names of the form a.b.c are parsed into it, ordered numerically and looked up to find an exact
 * or next-lower pack. getSupportedRVersions reports the same folders as a display range, and the
 * two launch builders emit either a VBScript file or a ProcessBuilder with comparable environment
 * settings.
 */
package com.cysalix.rflow;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

class WindowsInit {

    /**
     * Three-part numeric version. equals is defined through compareTo and hashCode mixes the same
     * three fields, so equal versions hash alike and work as TreeMap or HashMap keys.
     */
    public static class RVersion implements Comparable<RVersion> {
        private int major;
        private int minor;
        private int build;

        /**
         * Splits on a literal dot, since split takes a regex and an unescaped dot would match
         * every character. "3.6.1" gives 3, 6, 1, while "3.6" throws "invalid version length: 2"
         * and "3.6.x" fails in parseInt with NumberFormatException.
         */
        public static RVersion parse(String s) throws Exception {
            String[] vv = s.split("\\.");
            if (vv.length != 3)
                throw new Exception("invalid version length: " + vv.length);
            int major = Integer.parseInt(vv[0]);
            int minor = Integer.parseInt(vv[1]);
            int build = Integer.parseInt(vv[2]);
            return new RVersion(major, minor, build);
        }

        public RVersion(int major, int minor, int build) {
            this.major = major;
            this.minor = minor;
            this.build = build;
        }

        /**
         * Ignores the build part, so 3.6.1 and 3.6.3 match but 3.6.1 and 3.7.1 do not.
         */
        public boolean minorEquals(RVersion v) {
            if (major == v.major && minor == v.minor)
                return true;
            return false;
        }

        @Override
        public String toString() {
            return major + "." + minor + "." + build;
        }

        /**
         * Compares major, then minor, then build as integers, so 3.10.0 sorts after 3.9.2, unlike
         * a plain string comparison.
         */
        @Override
        public int compareTo(RVersion o) {
            int c = intCompare(major, o.major);
            if (c != 0)
                return c;
            c = intCompare(minor, o.minor);
            if (c != 0)
                return c;
            return intCompare(build, o.build);
        }

        /**
         * Returns only -1, 0 or 1 and, unlike subtracting, cannot overflow for extreme int values.
         */
        private static int intCompare(int a, int b) {
            if (a > b)
                return 1;
            if (a < b)
                return -1;
            return 0;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + build;
            result = prime * result + major;
            result = prime * result + minor;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // A null argument fails the instanceof test and returns false.
            if (!(obj instanceof RVersion))
                return false;
            if (compareTo((RVersion) obj) == 0)
                return true;
            return false;
        }
    }

    /**
     * Runs r_library_path.R from the program directory with --vanilla and --slave and returns its
     * first three output lines in the order major, minor, library path.
     */
    public static String[] getRInformation(File programDir, File rScriptExe) throws IOException {
        File libpathR = new File(programDir, "r_library_path.R");
        ProcessBuilder processBuilder = new ProcessBuilder(rScriptExe.getAbsolutePath(), "--vanilla", "--slave", libpathR.getAbsolutePath());
        Process process = processBuilder.start();

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String major = reader.readLine();
            String minor = reader.readLine();
            String libpath = reader.readLine();
            // readLine returns null at end of stream, so output with fewer than three lines ends
            // here.
            if (major == null || minor == null || libpath == null)
                throw new IOException("Failed to get information from R");
            return new String[] { major, minor, libpath };
        } finally {
            // Closing in finally releases the process output stream even when the length check
            // throws.
            reader.close();
        }
    }

    private static File getLibraryFolder(File programDir) {
        return new File(programDir, "lib/R");
    }

    /**
     * @return the bundled library pack version equal to the given one, or else the closest lower one
     */
    public static RVersion getLibraryPackVersion(File parent, RVersion version) {
        // Returns null when lib/R is missing or cannot be listed, or when no entry is at or below
        // the requested version. Any entry whose name parses is counted, files included. With
        // entries 3.4.0 and 3.6.1, a request for 3.6.1 gives 3.6.1, 3.6.2 gives 3.6.1, 3.5.0 gives
        // 3.4.0 and 3.3.0 gives null.
        File libraryFolder = getLibraryFolder(parent);
        if (libraryFolder.exists()) {
            try {
                File[] files = libraryFolder.listFiles();
                if (files != null) {
                    // The TreeMap orders by RVersion.compareTo, which lets lowerKey find the
                    // nearest older pack.
                    TreeMap<RVersion, File> versions = new TreeMap<RVersion, File>();
                    for (int i = 0; i < files.length; i++) {
                        try {
                            RVersion v = RVersion.parse(files[i].getName());
                            versions.put(v, files[i]);
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    RVersion v;
                    File f;
                    // accurate
                    f = versions.get(v = version);
                    if (f != null) {
                        return v;
                    } else {
                        // lowerKey is strictly lower and returns null when nothing older exists.
                        v = versions.lowerKey(v);
                        return v;
                    }
                }
            } catch (Exception e) {
                // Also covers a null version, because a natural-order TreeMap throws
                // NullPointerException on get(null).
                return null;
            }
        }
        return null;
    }

    /**
     * Only builds the path lib/R/<version>, adding a "64" subfolder when RflowUtil.getJavaBitness
     * returns "64"; it does not check that the folder exists. The null check lets the result of
     * getLibraryPackVersion be passed straight in.
     */
    public static File getLibraryPackLocation(File programDir, RVersion version) {
        if (version == null)
            return null;
        File libraryFolder = getLibraryFolder(programDir);
        File libraryPack = new File(libraryFolder, version.toString());
        String bitness = RflowUtil.getJavaBitness();
        if (bitness != null && bitness.equals("64")) {
            libraryPack = new File(libraryPack, "64");
        }
        return libraryPack;
    }

    /**
     * Folders 3.4.0, 3.5.2 and 3.6.1 give "3.4.0 - 3.6.x". With no valid folder the text "\n
     * [search failed]" is returned instead.
     */
    public static String getSupportedRVersions(File programDir) {
        String rVersions = "";
        LinkedList<String> versions = new LinkedList<String>();
        File libDir = getLibraryFolder(programDir);
        try {
            if (libDir.exists() && libDir.isDirectory()) {
                File[] files = libDir.listFiles();
                for (File f : files) {
                    // Unlike getLibraryPackVersion, plain files are skipped here, so only
                    // directories count.
                    if (!f.isFile()) {
                        String[] vv = f.getName().split("\\.");
                        if (vv.length != 3)
                            continue;
                        try {
                            Integer.parseInt(vv[0]);
                            Integer.parseInt(vv[1]);
                            Integer.parseInt(vv[2]);
                        } catch (Exception e) {
                            continue;
                        }
                        versions.add(f.getName());
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        if (versions.isEmpty() == false) {
            // Parsing here cannot throw, since only names that passed the three-integer check were
            // added. Numeric ordering puts 3.10.0 after 3.9.2.
            Collections.sort(versions, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    String[] s1 = o1.split("\\.");
                    String[] s2 = o2.split("\\.");
                    Integer[] num1 = new Integer[] { Integer.parseInt(s1[0]), Integer.parseInt(s1[1]), Integer.parseInt(s1[2]) };
                    Integer[] num2 = new Integer[] { Integer.parseInt(s2[0]), Integer.parseInt(s2[1]), Integer.parseInt(s2[2]) };
                    for (int i = 0; i < num2.length; i++) {
                        int c = num1[i].compareTo(num2[i]);
                        if (c != 0)
                            return c;
                    }
                    return 0;
                }
            });
            String min = versions.getFirst();
            String max = versions.getLast();
            // Keeps everything up to the last dot and replaces the build number, turning "3.6.1"
            // into "3.6.x".
            max = max.substring(0, max.lastIndexOf('.') + 1) + "x";
            rVersions = min + " - " + max;
        } else {
            rVersions = "\n [search failed]";
        }
        return rVersions;
    }

    /**
     * Writes a VBScript that sets R-related variables on its own process environment and starts
     * the bundled JVM with a fixed classpath. Batch mode uses Exec with java.exe and forwards the
     * child's stderr. Otherwise Run starts javaw.exe with a splash image.
     */
    @Deprecated
    public static void makeRunScript(File runScript, String rHome, String rbinDirectory, String libpath, String jriJar, String rLib, File programDir, boolean batch) throws IOException {
        String mainClass = batch ? "com.cysalix.rflow.Batch" : "com.cysalix.rflow.Rflow";
        String splash = batch ? "" : " -splash:img\\R-flow-splash.png";
        String run = batch ? "Set objExec = objShell.Exec" : "objShell.Run";
        String exe = batch ? "java.exe" : "javaw.exe";
        BufferedWriter writer = new BufferedWriter(new FileWriter(runScript));
        try {
            writer.write("Set objShell = WScript.CreateObject(\"WScript.Shell\")");
            writer.newLine();
            if (batch) {
                writer.write("objShell.CurrentDirectory = \"" + programDir.getAbsolutePath() + "\"");
                writer.newLine();
            }
            writer.write("Set WSHArguments = WScript.Arguments");
            writer.newLine();
            writer.write("If WSHArguments.Count > 0 Then");
            writer.newLine();
            // The loop appends each argument wrapped in double quotes and prefixed by a space, so
            // an argument a b becomes ` "a b"` in str.
            writer.write("	For Each I In WSHArguments");
            writer.newLine();
            writer.write("		str=str & \" \"\"\" & I & \"\"\"\"");
            writer.newLine();
            writer.write("	Next");
            writer.newLine();
            writer.write("End If");
            writer.newLine();
            writer.write("Set colEnv = objShell.Environment(\"Process\")");
            writer.newLine();
            // Variables set on the "Process" environment are inherited by the JVM started below.
            writer.write("colEnv.Item(\"PATH\") = colEnv.Item(\"PATH\") & \";" + rbinDirectory + ";" + libpath + "\"");
            writer.newLine();
            writer.write("colEnv.Item(\"R_HOME\") = \"" + rHome + "\"");
            writer.newLine();
            writer.write("colEnv.Item(\"JAVA_HOME\") = \".\\jre\"");
            writer.newLine();
            writer.write("colEnv.Item(\"R_LIBS\") = colEnv.Item(\"R_LIBS\") & \";" + rLib + "\"");
            writer.newLine();
            writer.write("library = \"-Djava.library.path=\"\"" + libpath + "\"\"\"");
            writer.newLine();
            writer.write("jrijar = \"" + jriJar + "\"");
            writer.newLine();
            // The .\ paths resolve against the current directory, which the script sets to the
            // program directory only in batch mode.
            writer.write(run + "(\".\\jre\\bin\\" + exe + splash + " \" & library & \""
                    + " -classpath"
                    + " .\\lib\\commons-collections-3.1.jar;"
                    + ".\\lib\\colt.jar;"
                    + ".\\lib\\resolver.jar;"
                    + ".\\lib\\rsyntaxtextarea.jar;"
                    + ".\\lib\\jung-1.7.6.jar;"
                    + ".\\lib\\concurrent.jar;"
                    + ".\\lib\\xercesImpl.jar;"
                    + ".\\lib\\xml-apis.jar;"
                    + ".\\lib\\rflow.jar;"
                    + ".\\bin;\"\"\" & jrijar & \"\"\"; " + mainClass + "\" & str)");
            writer.newLine();

            // Copies the child's stderr line by line until it ends, which also keeps the script
            // running until then.
            if (batch) {
                writer.write("Do Until objExec.StdErr.AtEndOfStream");
                writer.newLine();
                writer.write("	strLine = objExec.StdErr.ReadLine");
                writer.newLine();
                writer.write("	WScript.StdErr.WriteLine strLine");
                writer.newLine();
                writer.write("Loop");
                writer.newLine();
            }

            writer.flush();
        } finally {
            writer.close();
        }
    }

    /**
     * The classpath lists every entry of programDir\lib in listFiles order, then rflow.jar and
     * jriJar. Java is taken from the bundled jre if present, else from the running JVM's
     * java.home, else as a bare executable name left to PATH lookup.
     */
    public static ProcessBuilder createRafProcessBuilder(String rHome, String rbinDirectory, String libpath, String jriJar, String rLib, File programDir, String[] args, boolean batch) throws FileNotFoundException {
        String mainClass = batch ? "com.cysalix.rflow.Batch" : "com.cysalix.rflow.Rflow";
        String exe = batch ? "java.exe" : "javaw.exe";

        String pPath = programDir.getAbsolutePath();
        String classPath = "";
        File libDir = new File(pPath + "\\lib");
        // A missing lib folder stops here with FileNotFoundException before any command is built.
        if (!libDir.exists()) {
            throw new FileNotFoundException(libDir.getPath());
        }
        File[] files = libDir.listFiles();
        for (File f : files) {
            classPath += f.getAbsolutePath() + ";";
        }
        classPath += pPath + "\\rflow.jar;";
        classPath += jriJar + ";";

        List<String> command = new ArrayList<String>();

        // Stays at the bundled jre path unless the running JVM's java.home is chosen below,
        // including in the bare-name fallback.
        String javaHome = pPath + "\\jre";
        File java = new File(pPath + "\\jre\\bin\\" + exe);
        if (java.exists()) {
            command.add(java.getAbsolutePath());
        } else {
            String jHome = System.getProperty("java.home");
            if (jHome != null && new File(jHome).exists()) {
                command.add(jHome + "\\bin\\" + exe);
                javaHome = jHome;
            } else {
                command.add(exe);
            }
        }

        // The relative splash path resolves against the working directory set to programDir
        // further down.
        if (!batch)
            command.add("-splash:img\\R-flow-splash.png"); // relative path
        command.add("-Djava.library.path=" + libpath);
        command.add("-classpath");
        command.add(classPath);
        command.add(mainClass);

        for (String arg : args)
            command.add(arg);

        ProcessBuilder pb = new ProcessBuilder(command);

        // Uses the key spelled "Path" when that spelling is present, otherwise "PATH", so the
        // existing value is extended under the same key. R's bin directory and libpath are placed
        // ahead of the inherited entries.
        String PATH = (pb.environment().get("Path") == null) ? "PATH" : "Path";

        // add environment
        pb.environment().put(PATH, rbinDirectory + ";" + libpath + ";" + pb.environment().get(PATH));
        pb.environment().put("R_HOME", rHome);
        pb.environment().put("JAVA_HOME", javaHome);
        // An R_USER already in the environment is kept; only when absent is it set to the user's
        // documents folder from Platform.
        if (pb.environment().get("R_USER") == null)
            pb.environment().put("R_USER", Platform.getUserDocumentDir().getAbsolutePath());
        // The working directory also anchors the relative splash path passed to the JVM.
        pb.directory(programDir);

        return pb;
    }
}
