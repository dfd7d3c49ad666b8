/*
 * Callback that writes content to the given path, reporting failures as IOException.
 */
package com.cysalix.rflow.ui.common.component;

import java.io.IOException;
import java.nio.file.Path;

@FunctionalInterface
public interface SaveToFile {

    public void save(Path file) throws IOException;

}
