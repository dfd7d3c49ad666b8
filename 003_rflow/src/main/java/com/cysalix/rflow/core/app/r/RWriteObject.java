/*
 * Writes R objects to disk, either one object with saveRDS or several with save, or the whole
 * workspace with save.image when no objects are listed. TYPE decides which keys are visible and
 * which branch getRScript, the file defaults and getNewItemNames take. In rds mode the file name
 * follows the object name through the auto-value link until it is edited. Dropped objects choose
 * the mode by their count.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RFileKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;
import com.cysalix.rflow.ui.common.item.ItemName;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RWriteObject extends ROperation {
	private static final String RDS = "rds";
	private static final String RDATA = "RData";

	private static final RadioButtonKey TYPE = RadioButtonKey.builder("type", "File Format")
			.setValues(RDS, RDATA).setLabels("Single Object (.rds)", "Multiple Objects (.RData)").build();
	
	/**
	 * Shown only in rds mode; TYPE's other value shows the OBJECTS table instead.
	 */
	private static final RChoiceKey OBJECT = RChoiceKey.builder("object", "Object").addVisibleKeyLink(TYPE, RDS)
			.setCompletionSupport(RChoiceProvider.globalObjects()).setRequired(true).build();
	private static final RChoiceKey COL_OBJECT = RChoiceKey.builder("col_object", "Object")
			.setCompletionSupport(RChoiceProvider.globalObjects()).build();
	private static final RTableKey OBJECTS = RTableKey.builder("objects", "Objects", COL_OBJECT)
			.addVisibleKeyLink(TYPE, RDATA)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.setDefaultMessage("Whole Workspace")	
			.build();
	/**
	 * Auto-linked to OBJECT, so an object df yields a quoted "df.rds".
	 */
	private static final RFileKey FILE = RFileKey.builder("file", "Output File")
			.setAutoValueLink(OBJECT).setRequired(true).addVisibleKeyLink(TYPE, RDS).build();
	private static final RFileKey RDATA_FILE = RFileKey.builder("rdata_file", "Output File")
			.setRequired(true).addVisibleKeyLink(TYPE, RDATA).setDefaultValue(quote("save.RData")).build();

	@Override
	public Version getVersion() {
		return new Version(0, 2, 0);
	}

	@Override
	public void updateVersion(Version oldVersion) {
		// Files older than 0.1 that have no path get the computed default; a path they already
		// hold is kept by turning off its auto-link.
		if (oldVersion.isOlderThan("0.1")) {
			String fileValue = getValue(FILE);
			if (StringUtils.isEmpty(fileValue)) {
				putValue(FILE, getDynamicDefaultValue(FILE));
			} else {
				putValue(FILE.getAutoValueLinkKey(), false);
			}
		}
		// Before 0.2 the RData mode also stored its path in FILE, so that value moves to
		// RDATA_FILE.
		if (oldVersion.isOlderThan("0.2")) {
			if (getValue(TYPE).equals(RDATA)) {
				putValue(RDATA_FILE, getValue(FILE));
			}
		}
	}

	@Override
	protected void initKeys() {
		registerKeys(TYPE, OBJECT, FILE, RDATA_FILE, OBJECTS);
	}

	@Override
	public String getDefaultTitle() {
		return "Save R Object";
	}

	@Override
	public String getOpClass() {
		return "output";
	}

	@Override
	public Object getDynamicDefaultValue(Key<?> key) {
		if (key == FILE) {
			if (getValue(TYPE).equals(RDS)) {
				String object = FileUtility.toLegalFileName(getValue(OBJECT));
				return RUtility.quote(object + "." + RDS);
			} else {
				// In RData mode the name comes from the first listed object; an empty table gives
				// just ".RData".
				List<String> objects = getValue(OBJECTS).getValues(COL_OBJECT);
				String object = "";
				if (!objects.isEmpty()) {
					object = FileUtility.toLegalFileName(objects.get(0));
				}
				return RUtility.quote(object + "." + RDATA);
			}
		}
		return super.getDynamicDefaultValue(key);
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		// The auto value only applies in rds mode; in RData mode it falls through to the
		// superclass.
		if (FILE.equals(key) && getValue(TYPE).equals(RDS)) {
			String object = FileUtility.toLegalFileName(getValue(OBJECT));
			return quote(object + "." + RDS);
		}
		return super.getAutoValue(key);
	}

	@Override
	public String getRScript(boolean preview, boolean export, PreviewOption previewOption) throws Exception {
		if (getValue(TYPE).equals(RDS)) {
			return RUtility.function("saveRDS",
					"object", getValue(OBJECT),
					"file", getValueOrDefault(FILE));
		} else {
			List<String> objects = getValue(OBJECTS).getValues(COL_OBJECT);
			// An empty table matches the "Whole Workspace" message and saves everything through
			// save.image.
			if (objects.isEmpty()) {
				return RUtility.function("save.image",
						"file", getValue(RDATA_FILE));
			} else {
				// Object names are joined into one argument, so a and b become "a, b" ahead of the
				// file argument.
				return RUtility.function("save", "",
						StringUtils.join(objects, ", "),
						"file", getValue(RDATA_FILE));
			}
		}
	}

	@Override
	public ItemName[] getNewItemNames() {
		// Takes the path key of the active mode and strips its R quoting before building the File.
		String file = getValue(TYPE).equals(RDS) ? getValueOrDefault(FILE) : getValue(RDATA_FILE);
		return new ItemName[] { fileItemName(new File(unquote(file))) };
	}

	@Override
	public boolean canImport(Transferable t) {
		return RObjectFlavor.isSupported(t);
	}

	@Override
	protected void importValues(Transferable t) {
		List<RObject> objects = RObjectFlavor.get(t);
		if (objects == null || objects.isEmpty()) {
			return;
		}
		// One dropped object selects rds mode; several select RData mode and fill column 0 of the
		// table.
		if (objects.size() == 1) {
			putValue(TYPE, RDS);
			RObject object = objects.get(0);
			putValue(OBJECT, object.getFullName(true));
		} else {
			putValue(TYPE, RDATA);
			importToTableFullName(OBJECTS, 0, objects);
		}
	}

	@Override
	public WidgetNode getPreviewWidgetNode() {
		return null;
	}
}
