package com.cysalix.rflow.core.util;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Calls into the C library of Linux and macOS.
 */
public class LibCUtility {

    private interface LibC extends Library {
        /**
         * The C library is loaded on the first use of LibC.
         */
        LibC INSTANCE = Native.load("c", LibC.class);

        /**
         * Declaring LastErrorException makes JNA throw it with errno when the call reports a
         * failure.
         */
        int chdir(String path) throws LastErrorException;
    }

    /**
     * Changes the working directory of the process (and so of the R engine running in it).
     *
     * @throws LastErrorException if the directory could not be entered
     */
    public static void chdir(String path) {
        LibC.INSTANCE.chdir(path);
    }
}
