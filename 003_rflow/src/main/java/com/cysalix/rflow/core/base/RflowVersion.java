/*
 * Reads the application version from a bundled resource once and caches it for every later call.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.util.Version;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class RflowVersion {

    private static Version version;

    public static Version get() {
        if (version == null) {
            try {
                InputStream inputStream = RflowVersion.class
                        .getResourceAsStream("/com/cysalix/rflow/VERSION");
                try {
                    String versionString = IOUtils.toString(inputStream,
                            "UTF-8");
                    version = Version.parse(versionString);
                } finally {
                    inputStream.close();
                }
            } catch (Exception exception) {
                version = new Version(0, 0, 0, "", "");
            }
        }
        return version;
    }
}
