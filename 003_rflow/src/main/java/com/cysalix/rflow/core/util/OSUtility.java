/*
 * Sets the process working directory and shortens Windows paths, picking a Windows or C-library
 * route by platform; failures are logged, never thrown, and path conversion falls back to the
 * input.
 */
package com.cysalix.rflow.core.util;

import com.sun.jna.platform.win32.Kernel32;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSUtility {

    private static final Logger LOGGER = Logger.getLogger(OSUtility.class.getName());


    /**
     * Catching Throwable also covers native-library load errors, so callers get no signal that the
     * directory stayed unchanged.
     */
    public static void setCurrentDirectory(String path) {
        try {
            if(Platform.isWindowsFamily()) {
                WindowsUtility.setCurrentDirectory(path);
            } else {
                LibCUtility.chdir(path);
            }
        } catch(Throwable e) {
            LOGGER.log(Level.SEVERE, "Failed to set current directory.", e);
        }
    }

    public static String getShortPathNameForWindows(String path) {
        if(Platform.isWindowsFamily()) {
            try {
                // Twice the input length, so a 10-character path gets a 20-char buffer.
                char[] buffer = new char[path.length() * 2];
                int result = Kernel32.INSTANCE.GetShortPathName(path, buffer, buffer.length);
                // GetShortPathName returns 0 on failure, otherwise the count of chars written
                // excluding the terminator.
                if(result == 0) {
                    LOGGER.warning("Failed to convert to short path name.");
                    return path;
                } else if(result == buffer.length) {
                    LOGGER.warning("Failed to convert to short path name. Buffer too small.");
                    return path;
                } else {
                    // Copies just the result chars, dropping the trailing null.
                    return new String(buffer, 0, result);
                }

            } catch(Throwable e) {
                LOGGER.log(Level.WARNING, "Failed to convert to short path name.", e);
                return path;
            }
        }
        return path;
    }

}
