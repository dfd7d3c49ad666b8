/*
 * Locates an R installation and the JRI native library that fits it, prepares the process
 * environment for it, and queries R and CRAN for helper data. init() first honors a jri.path
 * system property or the JRI_PATH setting. Otherwise it takes a per-platform route. On Windows it
 * finds R home, runs that R to learn its version, maps the version to a bundled library pack and
 * exports R_HOME, PATH, R_USER and JAVA_HOME. On Linux and macOS it uses a bundled jri folder,
 * rJava's jri folder or the r.version property. The chosen folder goes onto java.library.path, and
 * only then is the static supportsInputCancel flag published. Rversion supplies the numeric
 * ordering used to match packs to R versions, askRcmd runs R as a child process and reads its
 * first output line, and getCranMirrors tries CRAN's online list before the copy in R's doc
 * folder.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.util.OSUtility;
import com.cysalix.rflow.core.util.Platform;
import com.cysalix.rflow.core.util.WindowsUtility;
import com.cysalix.rflow.resource.Messages;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.orangesignal.csv.CsvConfig;
import com.orangesignal.csv.CsvReader;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class RSupport {
    private final static Logger LOGGER = Logger.getLogger(RSupport.class.getName());

    /**
     * Only the Windows branch throws RInitException: for a missing R, an R that cannot be run, or
     * no fitting pack. On Linux and macOS, failures are only logged, and the flag is left false.
     */
    public static void init() throws RInitException {
        // The static flag is cleared first, so it stays false unless the end of init publishes a
        // new value. The local declared below shadows it until then.
        supportsInputCancel = false;

        File libPackLocation = null;
        boolean supportsInputCancel = false;

        // A jri.path system property takes precedence over the JRI_PATH setting. Either is used
        // only if it names an existing directory; otherwise the detection below runs.
        String jriPath = System.getProperty("jri.path", "");
        if (jriPath.isEmpty()) {
            jriPath = Rflow.settings().getValue(Settings.JRI_PATH);
        }
        if (!jriPath.isEmpty()) {
            libPackLocation = new File(jriPath);
            if (!libPackLocation.isDirectory() || !libPackLocation.exists()) {
                libPackLocation = null;
            }
        }

        if (libPackLocation == null) {
            File programDir = Utility.programDir();
            if (Platform.isWindowsFamily()) {
                // Passing true gives the short path name form of R home, which then feeds R_HOME
                // and the path variable.
                File rHomeDir = getRHomeForWindows(true);
                File binDir = getRBinForWindows(rHomeDir);
                if (rHomeDir == null || !rHomeDir.exists() ||
                        binDir == null || !binDir.exists()) {
                    throw new RInitException(Messages.getString("Error.Main.no_r_installdirectory"));
                }
                // Any failure, whether running R or parsing its output as three parts, is reported
                // as a launch error rather than as an unsupported version.
                Rversion rVersion;
                try {
                    // get rVersion
                    rVersion = Rversion.parse(getRVersion(binDir.getAbsolutePath() + File.separator + "R"));
                } catch (Exception e) {
                    throw new RInitException(Messages.getString("Error.Main.launch_r"));
                }

                // A null separator means dot-separated pack folder names such as 4.0.0. The result
                // is null when no pack folder exists or none parses.
                Rversion packVer = getLibraryPackVersion(programDir, rVersion, null);
                if (packVer != null) {
                    libPackLocation = getLibraryPackLocation(programDir, packVer);
                }

                // The message ends with the span of bundled packs, for example "3.5.0 - 4.1.x"
                // from getSupportedRVersions.
                if (libPackLocation == null || !libPackLocation.exists()) {
                    String supportedRVersions = getSupportedRVersions(programDir);
                    String msg = Messages.getString("Error.Main.unsupported_r") + supportedRVersions;
                    throw new RInitException(msg);
                }

                // These variables are set in this process's environment. The R bin directory is
                // placed ahead of the existing path entries, and R_USER is set only when it is not
                // already defined.
                WindowsUtility.setEnvironmentVariable("R_HOME", rHomeDir.getAbsolutePath());
                String pathEnv = "Path";
                if (System.getenv(pathEnv) == null) {
                    pathEnv = "PATH";
                }
                WindowsUtility.setEnvironmentVariable(pathEnv, binDir.getAbsolutePath() + File.pathSeparator + System.getenv(pathEnv));
                if (System.getenv("R_USER") == null) {
                    WindowsUtility.setEnvironmentVariable("R_USER", Platform.getUserDocumentDir().getAbsolutePath());
                }
                // Falls back to the ext/jre folder under the program directory when the java.home
                // property is missing.
                String java_home = System.getProperty("java.home");
                if (java_home == null) {
                    java_home = Utility.getPath("ext/jre").toString();
                }
                WindowsUtility.setEnvironmentVariable("JAVA_HOME", java_home);
                supportsInputCancel = true;
            } else if (Platform.isLinux()) {
                try {
                    // On Linux the pack folder is the fixed jri folder under the library folder,
                    // whatever R's version is.
                    libPackLocation = getLibraryPackLocation(programDir, null);
                    // Without a bundled pack, the JRI of R's own rJava is used (Debian: r-cran-rjava).
                    if (!libPackLocation.isDirectory()) {
                        // R prints rJava's jri folder with cat, so the first output line is the
                        // path itself. If R prints nothing, askRcmd throws and the catch below
                        // logs it.
                        libPackLocation = new File(askRcmd(getRCommand(), "cat(system.file(\"jri\", package=\"rJava\"))"));
                    }
                    supportsInputCancel = true;
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to load internal JRI.", e);
                }
            } else if (Platform.isMac()) {
                try {
                    // get rVersion
                    String rVersionStr = System.getProperty("r.version");
                    Rversion rVersion;
                    try {
                        rVersion = Rversion.parse(rVersionStr);
                    } catch (Exception e) {
                        throw new Exception("Invalid r.version", e);
                    }

                    Rversion packVer = getLibraryPackVersion(programDir, rVersion, "_");
                    if (packVer != null) {
                        libPackLocation = getLibraryPackLocation(programDir, packVer);
                        supportsInputCancel = true;
                    } else {
                        throw new Exception("Unsupported r.version");
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to load internal JRI.", e);
                }
            }
        }

        // A null here means no route found a folder, so nothing is added and the flag stays false.
        if (libPackLocation != null) {
            // set java.library.path
            try {
                Utility.addJavaLibraryPath(libPackLocation.getAbsolutePath());
                // The flag is published only after the library path was extended, so an
                // IOException leaves it false.
                RSupport.supportsInputCancel = supportsInputCancel;
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to load internal JRI.", e);
            }
        }
    }

    /**
     * The folder of JRI's native library that init() puts on java.library.path on Windows: the
     * JRI_PATH setting, else the library pack that fits the installed R; "" when none is found.
     */
    public static String getWindowsJRILibPath() {
        // Unlike init, this asks R through getRCommand and does not read the jri.path property.
        // Any failure, including a missing R, yields "".
        String jriPath = Rflow.settings().getValue(Settings.JRI_PATH);
        if (!jriPath.isEmpty() && new File(jriPath).isDirectory()) {
            return jriPath;
        }
        File programDir = Utility.programDir();
        try {
            Rversion rVersion = Rversion.parse(getRVersion(getRCommand()));
            Rversion packVer = getLibraryPackVersion(programDir, rVersion, null);
            return packVer == null ? "" : getLibraryPackLocation(programDir, packVer).getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The R front end: on Windows the R of getRHomeForWindows; elsewhere R_HOME's bin/R (the
     * environment's R_HOME, which JRI uses, else the R_HOME setting), or "R" on the PATH.
     */
    public static String getRCommand() {
        // On Windows the command is built from the short-named R home and its architecture bin
        // folder.
        if (Platform.isWindowsFamily()) {
            return getRBinForWindows(getRHomeForWindows(true)).getAbsolutePath() + File.separator + "R";
        }
        String rHome = System.getenv("R_HOME");
        if (rHome == null || rHome.isEmpty()) {
            rHome = Rflow.settings().getValue(Settings.R_HOME);
        }
        // For example, R_HOME=/usr/lib/R gives /usr/lib/R/bin/R. With neither the variable nor the
        // setting set, plain "R" is left to the PATH search.
        return rHome.isEmpty() ? "R" : new File(rHome, "bin/R").getPath();
    }

    /**
     * Uses the R_HOME setting as given, without checking that it exists, else findRForWindows. The
     * result may be null when nothing is found.
     */
    public static File getRHomeForWindows(boolean useShortPathName) {
        String rHome = Rflow.settings().getValue(Settings.R_HOME);
        File rHomeDir;
        if (rHome.isEmpty()) {
            rHomeDir = findRForWindows();
        } else {
            rHomeDir = new File(rHome);
        }
        if (useShortPathName && rHomeDir != null) {
            rHomeDir = new File(OSUtility.getShortPathNameForWindows(rHomeDir.getAbsolutePath()));
        }
        return rHomeDir;
    }

    /**
     * @return true if supports canceling the input waiting.
     */
    public static boolean supportsInputCancel() {
        return supportsInputCancel;
    }
    /**
     * Starts true, but init clears it at its start and sets it again only at its end.
     */
    private static boolean supportsInputCancel = true;

    /**
     * When Utility.isInstalled() is false, packs are read from installer/<install folder>/RLib
     * under the program directory; otherwise from ext/R.
     */
    private static File getLibraryFolder(File programDir) {
        if (!Utility.isInstalled()) {
            return new File(programDir, "installer/" + Platform.getInstallFolder() + "/RLib");
        } else {
            return new File(programDir, "ext/R");
        }
    }

    /**
     * Detect R library pack version. If there is a matching version, it is
     * returned. Otherwise, it returns version that has next lower version.
     * If there is no next lower version, the latest version is returned.
     *
     * @param programDir
     * @param rversion          version for R
     * @param libPackVersionSep use to separate libPackVersion
     * @return libPackVersion
     */
    public static Rversion getLibraryPackVersion(File programDir, Rversion rversion, String libPackVersionSep) {
        File libPackLocation = getLibraryFolder(programDir);

        if (!libPackLocation.exists()) {
            return null;
        }

        try {
            File[] versionDirs = libPackLocation.listFiles();
            if (versionDirs == null) {
                return null;
            }

            TreeMap<Rversion, File> treeMap = new TreeMap<>();
            for (int i = 0; i < versionDirs.length; i++) {
                try {
                    // Names that don't split into three parts, or whose parts aren't numeric, are
                    // skipped, so stray files don't count as packs.
                    Rversion packVersion = Rversion.parse(versionDirs[i].getName(), libPackVersionSep);
                    treeMap.put(packVersion, versionDirs[i]);
                } catch (Exception e) {
                    continue;
                }
            }

            // exact match
            File folder = treeMap.get(rversion);
            if (folder != null) {
                // floorKey returns the map's own key, whose string is the folder name. The passed
                // version's string is R's own, which differs on macOS (4.1.2 against folder
                // 4_1_2), and getLibraryPackLocation builds the path from this string.
                return treeMap.floorKey(rversion);
            }

            // next lower version
            Rversion nextLowerVer = treeMap.lowerKey(rversion);
            if (nextLowerVer == null) {
                // latest version
                nextLowerVer = treeMap.lastKey();
            }
            return nextLowerVer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linux ignores the version and gives <library folder>/jri. Elsewhere the result is <library
     * folder>/<pack folder name>, plus a 64 subfolder on Windows under 64-bit Java, e.g.
     * ext/R/4.0.0/64.
     */
    public static File getLibraryPackLocation(File programDir, Rversion libPackVersion) {
        if (Platform.isLinux()) {
            File libPackLocation = getLibraryFolder(programDir);
            return new File(libPackLocation, "jri");
        } else if (libPackVersion == null) {
            return null;
        } else {
            File libPackLocation = getLibraryFolder(programDir);
            File dir = new File(libPackLocation, libPackVersion.toString());
            if (Platform.isWindowsFamily()) {
                String bitness = Utility.getJavaBitness();
                if (bitness != null && bitness.equals("64")) {
                    // for 64bit java, use 64bit jri
                    dir = new File(dir, "64");
                }
            }
            return dir;
        }
    }

    /**
     * Builds the text appended to the unsupported-R message from the dot-named pack folders: the
     * lowest and highest in numeric order, with the highest's last part shown as x.
     */
    public static String getSupportedRVersions(File programDir) {
        String result = "";
        List<String> versions = new ArrayList<>();
        File dir = getLibraryFolder(programDir);
        try {
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                // If listFiles returns null, the loop throws, and the catch below leaves the list
                // empty, which yields " [search failed]".
                for (File file : files) {
                    if (file.isFile()) {
                        continue;
                    }
                    // Only names of three integer parts count, so underscore-named macOS pack
                    // folders are never listed here.
                    String[] vers = file.getName().split("\\.");
                    if (vers.length != 3) {
                        continue;
                    }
                    try {
                        Integer.parseInt(vers[0]);
                        Integer.parseInt(vers[1]);
                        Integer.parseInt(vers[2]);
                    } catch (Exception e) {
                        continue;
                    }

                    versions.add(file.getName());
                }
            }
        } catch (Exception e) {
            // nothing to do
        }

        if (versions.isEmpty()) {
            result += ("\n [search failed]");
        } else {
            // Compares the parts as numbers, so 4.10.0 sorts after 4.9.0, which a plain string
            // sort would not do.
            Collections.sort(versions, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    String[] vars1 = o1.split("\\.");
                    String[] vars2 = o2.split("\\.");
                    Integer[] nums1 = {Integer.parseInt(vars1[0]), Integer.parseInt(vars1[1]), Integer.parseInt(vars1[2])};
                    Integer[] nums2 = {Integer.parseInt(vars2[0]), Integer.parseInt(vars2[1]), Integer.parseInt(vars2[2])};
                    for (int i = 0; i < nums2.length; i++) {
                        int compared = nums1[i].compareTo(nums2[i]);
                        if (compared != 0) {
                            return compared;
                        }
                    }
                    return 0;
                }
            });

            String vermin = versions.get(0);
            String vermax = versions.get(versions.size() - 1);
            // For example, 4.1.2 becomes 4.1.x.
            vermax = vermax.substring(0, vermax.lastIndexOf('.') + 1) + 'x';
            result += (vermin + " - " + vermax);
        }
        return result;
    }

    public static File findRForWindows() {
        // read registry
        try {
            // The registry's R install path is used only if it holds an R.dll. A missing key lands
            // in the catch and the folder search follows.
            String installPath = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\R-core\\R", "InstallPath");
            if (checkRExistsForWindows(new File(installPath))) {
                return new File(installPath);
            }
        } catch (Exception e) {
            // nothing to do
        }

        // search Program Files\\R
        String keyPF32 = System.getenv("ProgramFiles(x86)");
        // These defaults are used when the environment variables are absent.
        String default32 = "C:\\Program Files (x86)";
        String keyPF64 = System.getenv("ProgramW6432");
        String default64 = "C:\\Program Files";
        if (keyPF32 == null) {
            keyPF32 = default32;
        }
        if (keyPF64 == null) {
            keyPF64 = default64;
        }

        // The 64-bit folder is searched first, and the first folder yielding a valid R wins, so an
        // R there is chosen over a newer one in the x86 folder.
        File[] include = new File[]{new File(keyPF64, "R"), new File(keyPF32, "R")};
        for (File dir : include) {
            if (!dir.exists()) {
                continue;
            }
            File[] children = dir.listFiles();
            if (children == null) {
                continue;
            }

            // check versions
            List<Rversion> versions = new ArrayList<>(children.length);
            for (File child : children) {
                String name = child.getName();
                // Only directories named R-<version>, such as R-4.1.2, are candidates.
                if (!child.isDirectory() || !name.startsWith("R-") || name.length() <= 2) {
                    continue;
                }
                try {
                    Rversion version = Rversion.parse(name.substring(2));
                    versions.add(version);
                } catch (Exception e) {
                    continue;
                }
            }
            // Equal numbers from different names, such as R-4.1.2 and R-4.1.2patched, are ordered
            // by their R.dll modification time. toString keeps the suffix, so the folder name is
            // rebuilt exactly.
            Collections.sort(versions, (o1, o2) -> {
                int compare = o1.compareTo(o2);
                if (compare != 0) {
                    return compare;
                }
                File dll1 = new File(getRBinForWindows(new File(dir, "R-" + o1.toString())), "R.dll");
                File dll2 = new File(getRBinForWindows(new File(dir, "R-" + o2.toString())), "R.dll");
                return Long.compare(dll1.lastModified(), dll2.lastModified());
            });

            // Walks from the highest version down and returns the first one whose bin folder holds
            // R.dll.
            for (int i = versions.size() - 1; i >= 0; i--) {
                Rversion version = versions.get(i);
                File f = new File(dir, "R-" + version.toString());
                if (checkRExistsForWindows(f)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Get "R_HOME/bin/ARCH" directory for windows
     */
    public static File getRBinForWindows(File rHomeDir) {
        // Null for a missing or non-directory home; callers treat null as no R found.
        if (rHomeDir == null || !rHomeDir.exists() || !rHomeDir.isDirectory()) {
            return null;
        }
        File file = new File(rHomeDir, "bin");
        file = null;
        String bitness = Utility.getJavaBitness();
        String arch;
        if (bitness != null && bitness.equals("64")) {
            arch = "x64";
        } else {
            arch = "i386";
        }
        // For example, 64-bit Java gives R home\bin\x64 and other bitness gives bin\i386. When
        // that subfolder is missing, bin itself is used.
        file = new File(new File(rHomeDir, "bin"), arch);
        if (!file.exists()) {
            file = new File(rHomeDir, "bin");
        }
        return file;
    }

    /**
     * An R home counts as valid only when its architecture bin folder holds R.dll.
     */
    public static boolean checkRExistsForWindows(File rHomeDir) {
        File binDir = getRBinForWindows(rHomeDir);
        if (binDir == null) {
            return false;
        }
        File rdll = new File(binDir, "R.dll");
        return rdll.exists();
    }

    /**
     * A three-part numeric version that keeps the string it was parsed from. Ordering, equality
     * and hashing use only the numbers, while toString returns the string.
     */
    public static class Rversion implements Comparable<Rversion> {
        private int major;
        private int minor;
        private int build;
        private String versionString;

        /**
         * Parse string X.Y.Z[extra] to Rversion. Extra is ignored
         */
        public static Rversion parse(String version) throws Exception {
            return parse(version, null);
        }

        /**
         * Parse string X.Y.Z[extra] to Rversion. Extra is ignored
         *
         * @param versionSeparator use to separate version
         */
        public static Rversion parse(String version, String versionSeparator) throws Exception {
            // The separator is a regular expression, hence the escaped dot default; "_" works as
            // given.
            if (versionSeparator == null) {
                versionSeparator = "\\.";
            }
            String[] vers = version.split(versionSeparator);
            if (vers.length != 3) {
                throw new Exception("invalid version length: " + vers.length);
            }

            int major = Integer.parseInt(vers[0]);
            int minor = Integer.parseInt(vers[1]);
            String tmp = vers[2];
            int i;
            // The build takes only the leading digits, so "2rc" gives 2. A third part with no
            // leading digit gives an empty string, and parseInt throws.
            for (i = 0; i < tmp.length(); i++) {
                char c = tmp.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                }
            }
            int build = Integer.parseInt(tmp.substring(0, i));

            return new Rversion(major, minor, build, version);
        }

        private Rversion(int major, int minor, int build, String originalString) {
            this.major = major;
            this.minor = minor;
            this.build = build;
            this.versionString = originalString;
        }

        /**
         * Compares major and minor only, so 4.1.0 and 4.1.3 match.
         */
        public boolean minorEquals(Rversion o) {
            return this.major == o.major && this.minor == o.minor;
        }

        @Override
        public String toString() {
            // Returns the parsed text unchanged, which lets callers rebuild folder names such as
            // R-4.1.2patched or 4_1_0.
            return versionString;
        }

        private static int intCompare(int a, int b) {
            if (a > b) {
                return 1;
            } else if (a < b) {
                return -1;
            } else {
                return 0;
            }
        }

        /**
         * Lower version comes first.
         */
        @Override
        public int compareTo(Rversion o) {
            int compare;
            compare = intCompare(major, o.major);
            if (compare != 0) {
                return compare;
            }
            compare = intCompare(minor, o.minor);
            if (compare != 0) {
                return compare;
            }
            compare = intCompare(build, o.build);
            return compare;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the same three numbers that equals compares, keeping hashing consistent for
            // versions whose strings differ.
            result = prime * result + build;
            result = prime * result + major;
            result = prime * result + minor;
            // versionString is not necessary for hashCode by definition of equals
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Rversion)) {
                return false;
            }
            // Equality goes through compareTo, so "4.1.2" equals "4.1.2patched"; TreeMap lookups
            // likewise match on the numbers alone.
            return this.compareTo((Rversion) obj) == 0;
        }
    }

    public static String getRVersion(String r) throws IOException {
        // cat prints the bare version, e.g. 4.1.2, without the [1] prefix or quotes that print
        // would add.
        return askRcmd(r, "cat(as.character(getRversion()))");
    }

    /**
     * Runs R with --vanilla (no profiles or saved workspace) and --slave (quiet output),
     * evaluating code via -e. Returns only the first line of standard output; with no output it
     * throws IOException.
     */
    public static String askRcmd(String r, final String code) throws IOException {
        String codeArg;
        if (Platform.isWindowsFamily()) {
            // On Windows each double quote is replaced by a backslash-escaped quote, so the quotes
            // survive as part of the expression on their way through R's front end. In the
            // replacement string, each doubled backslash stands for one literal backslash.
            codeArg = code.replaceAll("\"", "\\\\\\\\\\\\\\\"");
        } else {
            // R's shell front end passes the expression on as it is, so it is not escaped.
            codeArg = code;
        }

        final Process p = new ProcessBuilder(r, "--vanilla", "--slave", "-e", codeArg).start();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));) {
            String str = reader.readLine();
            if (str != null) {
                return str;
            } else {
                throw new IOException("Failed to get information from R");
            }
        }
    }

    /**
     * The placeholder R uses in its default repos setting for a CRAN mirror not yet chosen.
     */
    public static final String UNSELECTED_CRAN_MIRROR = "@CRAN@";

    /**
     * Each entry is {name, url}. A null from the server, whether from a failure, a non-200 status
     * or a bad header, falls back to the local file, and the result is null when both fail.
     */
    public static List<String[]> getCranMirrors(String rHome) {
        List<String[]> cranMirrors;
        if ((cranMirrors = getCranMirrorsFromServer()) != null) {
            return cranMirrors;
        }
        return getCranMirrorsFromLocalFile(rHome);
    }

    private static List<String[]> getCranMirrorsFromServer() {
        List<String[]> cranMirrors = null;
        // Only the connection setup is limited to 10 seconds; reading the response has no timeout
        // set here.
        RequestConfig reqConf = RequestConfig.custom()
                .setConnectTimeout(10 * 1000) // 10 seconds
                .build();

        try (CloseableHttpClient client = HttpClientBuilder.create()
                .setDefaultRequestConfig(reqConf)
                .build();) {
            HttpGet get = new HttpGet("https://cran.r-project.org/CRAN_mirrors.csv");
            try {
                try (CloseableHttpResponse response = client.execute(get);) {
                    // Returning null on a non-200 status makes getCranMirrors try the local copy.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        return null;
                    }
                    cranMirrors = readCranMirrorsCsv(response.getEntity().getContent());
                }
            } finally {
                // Aborting in finally ends the request even when reading the body threw.
                get.abort();
            }
        } catch (IOException e) {
            // nothing to do
        }
        return cranMirrors;
    }

    private static List<String[]> getCranMirrorsFromLocalFile(String rHome) {
        if (rHome == null) {
            return null;
        }
        // R's doc folder: R_DOC_DIR where R's start script sets it (Debian's R keeps it out of R_HOME).
        String docDir = System.getenv("R_DOC_DIR");
        // For example, R_HOME=/usr/lib/R without R_DOC_DIR reads /usr/lib/R/doc/CRAN_mirrors.csv.
        File cranMirrors = docDir != null ? new File(docDir, "CRAN_mirrors.csv") : new File(rHome, "doc/CRAN_mirrors.csv");
        try (FileInputStream fin = new FileInputStream(cranMirrors);) {
            return readCranMirrorsCsv(fin);
        } catch (IOException e) {
            return null;
        }
    }

    private static List<String[]> readCranMirrorsCsv(InputStream input) {
        List<String[]> cranMirrors = new ArrayList<>();
        CsvConfig nonQuote = new CsvConfig(',', '"', '\\');
        try (CsvReader reader = new CsvReader(new InputStreamReader(input, StandardCharsets.UTF_8), nonQuote);) {
            List<String> list;
            int nameIndex = -1;
            int urlIndex = -1;
            int okIndex = -1;
            while ((list = reader.readValues()) != null) {
                // The first line is the header. The Name, URL and OK columns are located by name,
                // and a header lacking any of them gives null.
                if (reader.getLineNumber() == 1) {
                    nameIndex = list.indexOf("Name");
                    urlIndex = list.indexOf("URL");
                    okIndex = list.indexOf("OK");
                    if (nameIndex < 0 || urlIndex < 0 || okIndex < 0) {
                        return null;
                    }
                } else {
                    // Rows with fewer than two values, such as blank lines, are skipped.
                    if (list.size() < 2) {
                        continue;
                    }
                    String ok = list.get(okIndex);
                    // Only mirrors whose OK column reads "1" or "TRUE" are kept.
                    if (ok.equals("1") || ok.equals("TRUE")) {
                        cranMirrors.add(new String[]{list.get(nameIndex), list.get(urlIndex)});
                    }
                }
            }
            return cranMirrors;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Carries the localized message that init raises when R cannot be set up on Windows.
     */
    public static class RInitException extends Exception {
        public RInitException(String message) {
            super(message);
        }
    }
}
