/*
 * Writes an operation's keys to a YAML file as a map from each key id to that key's YAML form,
 * keeping key order; main does this for RReadTable in the working directory.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.app.r.RReadTable;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.util.YamlEx;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class OpUtility {

	public static void main(String[] args) {
		Locale.setDefault(Locale.ENGLISH);

		try {
			writeResouceFile(new RReadTable(), new File("RReadTable.yaml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final void writeResouceFile(Operation op, File file) throws IOException {
		Map<String, Object> data = new LinkedHashMap<>();
		// A repeated id replaces the earlier value but keeps its first position.
		for (Key<?> key : op.keys())
			data.put(key.getId(), key.toYaml());

		new YamlEx().dump(file, data);
	}
}
