/*
 * Contract for content that can write itself to a given file, reporting failures as IOException.
 */
package com.cysalix.rflow.ui.component;

import java.io.File;
import java.io.IOException;

public interface SaveToFile {
	public void save(File file) throws IOException;
}
