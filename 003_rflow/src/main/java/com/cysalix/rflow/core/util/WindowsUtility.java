package com.cysalix.rflow.core.util;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Calls into the Windows API that change the process (seen by the R engine running in it).
 */
public class WindowsUtility {

    private interface Kernel32Ex extends StdCallLibrary {
        /**
         * DEFAULT_OPTIONS lets JNA map SetCurrentDirectory to the W or A entry point and convert
         * the path string to match.
         */
        Kernel32Ex INSTANCE = Native.load("kernel32", Kernel32Ex.class, W32APIOptions.DEFAULT_OPTIONS);

        boolean SetCurrentDirectory(String path);
    }

    /**
     * @throws Win32Exception if the directory could not be entered
     */
    public static void setCurrentDirectory(String path) {
        if (!Kernel32Ex.INSTANCE.SetCurrentDirectory(path)) {
            // The error code is read right after the failed call, before another call can replace
            // it.
            throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
    }

    /**
     * Sets the variable in the environment of this process, where the R engine reads it.
     */
    public static void setEnvironmentVariable(String name, String value) {
        // Only this process and those it starts later see the change; System.getenv keeps its own
        // copy and does not show it.
        Kernel32.INSTANCE.SetEnvironmentVariable(name, value);
    }
}
