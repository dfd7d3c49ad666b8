package com.cysalix.rflow.ui.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtility {

	/**
	 * Reads a properties file into the given properties; keys already there and not in the file
	 * keep their values.
	 */
	public static void load(Properties properties, File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
	}
}
