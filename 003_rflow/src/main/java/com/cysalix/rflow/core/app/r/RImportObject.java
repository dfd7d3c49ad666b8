/*
 * Configures a flow node whose R script passes a saved object's path and a target name to
 * `.importObject`. Dropping a `.RObject` file from the project output sets the input to the file
 * name and the output to that name without its extension. `getRScript` then resolves
 * `<outputDir>/<input>/object.RData`, and throws if it is missing. `getNewRObjects` reports the
 * output name as the new R object.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.ConfigException;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.component.Flavors;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;

public class RImportObject extends RUIModel {

	private static final StrKey KEY_OBJECT = new StrKey("input", "Input Name", "");

	// output object name
	private static final StrKey KEY_OUTPUT_NAME = new StrKey("output", "Output Name", "");

	@Override
	protected void initKeys() {
		registerKeys(KEY_OBJECT, KEY_OUTPUT_NAME);
	}

	@Override
	public String getDefaultTitle() {
		return "Import R Object";
	}

	@Override
	public String getSummary() {
		// With input "model.RObject" and output "model", the summary reads "model <-
		// Import(model.RObject)".
		return getValue(KEY_OUTPUT_NAME) + " <- Import(" + getValue(KEY_OBJECT) + ")";
	}

	@Override
	public String getRScript(boolean preview, PreviewOption option) throws Exception {
		String input = getValue(KEY_OBJECT);
		String output = getValue(KEY_OUTPUT_NAME);

		// The input name is used as a folder, e.g. "model.RObject" gives
		// `<outputDir>/model.RObject/object.RData`.
		File objectDir = new File(Rflow.project().getOutputDir(), input + "/object.RData");
		if (!objectDir.exists()) {
			throw ConfigException.notExists(KEY_OBJECT.getTitle(), objectDir.getAbsolutePath());
		}
		// Forward slashes keep backslashes out of the quoted R string.
		String path = FilenameUtils.separatorsToUnix(objectDir.getAbsolutePath());
		// object name as entered, dots included
		String ext = output;
		return ".importObject(" + quote(path) + ", " + quote(ext) + ")";
	}

	@Override
	protected String[] getNewRObjects() {
		return new String[] { getValue(KEY_OUTPUT_NAME) };
	}

	@Override
	public boolean isSupported(Transferable transferable) {
		List<File> files = Flavors.getFiles(transferable);
		if (CollectionUtils.isEmpty(files)) {
			return false;
		}

		File file = files.get(0);
		// Only the first dropped file is checked, and it must lie in the project output.
		if (file.getName().endsWith(".RObject") && Rflow.project().isOutput(file)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void importValues(Transferable transferable) {
		File file = Flavors.getFile(transferable);
		if (file == null) {
			return;
		}

		// For example, "model.RObject" becomes the output name "model".
		String ext = FilenameUtils.removeExtension(file.getName());
		putValue(KEY_OBJECT, file.getName());
		putValue(KEY_OUTPUT_NAME, ext);
	}
}
