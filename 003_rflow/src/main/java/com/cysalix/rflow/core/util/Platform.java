/*
 * Detects the host operating system from the "os.name" and "os.version" system properties and maps
 * it to platform-specific values, such as an installer folder name and the user's documents
 * directory. Detection runs on the first getPlatform call and is cached in a static field, and
 * every helper goes through getPlatform.
 */
package com.cysalix.rflow.core.util;

import java.io.File;

/**
 * Enum to represent platform.
 */
public enum Platform {
    LINUX, MAC, WINDOWS, WINDOWS6, OTHER;
    /**
     * Null until the first getPlatform call, then holds the detected value for the rest of the
     * run.
     */
    private static Platform platform;
    public static Platform getPlatform() {
        if (platform == null) {
            final String osname = System.getProperty("os.name");
            if (osname == null) {
                platform = OTHER;
            } else if (osname.startsWith("Windows")) {
                 platform = WINDOWS;
                 final String version = System.getProperty("os.version");
                 if(version != null) {
                     final String[] versions = version.split("\\.", 2);
                     try {
                         // Only the part before the first dot is parsed, so "10.0" gives 10 and
                         // becomes WINDOWS6, while "5.1" stays WINDOWS. A parse failure keeps
                         // WINDOWS.
                         final int major = Integer.parseInt(versions[0]);
                         if(major >= 6) {
                             platform = WINDOWS6;
                         }
                     } catch(Exception ignore) {
                         // Do nothing
                     }
                 }
            } else if (osname.contains("Linux")) {
                platform = LINUX;
            } else if (osname.contains("Mac")) {
                platform = MAC;
            } else {
                platform = OTHER;
            }
        }
        return platform;
    }

    public static boolean isWindowsFamily() {
        return (getPlatform() == WINDOWS6 || getPlatform() == WINDOWS);
    }

    public static boolean isMac() {
        return (getPlatform() == MAC);
    }

    public static boolean isLinux() {
        return (getPlatform() == LINUX);
    }

    /**
     * Name of the platform's folder under the program's "installer" folder.
     */
    public static String getInstallFolder() {
        if (isWindowsFamily()) {
            return "windows";
        } else if (isMac()) {
            return "mac";
        }
        // LINUX and OTHER both land here.
        return "linux";
    }

    /**
     * ユーザートドキュメントディレクトリのFileオブジェクトを取得する
     *
     * @return ユーザートドキュメントディレクトリ のFileオブジェクト
     */
    public static File getUserDocumentDir() {
        File userHome = new File(System.getProperty("user.home"));
        switch (Platform.getPlatform()) {
            // Pre-6 Windows uses "My Documents". LINUX and OTHER fall through to the home
            // directory itself.
            case WINDOWS:
                return new File(userHome, "My Documents");
            case MAC:
            case WINDOWS6:
                return new File(userHome, "Documents");
            default:
                return userHome;
        }
    }
}
