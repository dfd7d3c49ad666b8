/*
 * Builds an R write.table call that writes a data frame to a text file, taking each argument from
 * its own key, with extra arguments from the Advanced table. The output file name follows the data
 * name and the separator through the auto-value link until the user edits it. The keys are laid
 * out across three tabs, and a file preview view is used for the preview pane.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.base.App;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RFileKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RFilePreviewView;
import com.cysalix.rflow.ui.common.item.ItemName;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class RWriteTable extends ROperation {
	private static final RChoiceKey OBJECT = RChoiceKey.builder("x", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true).setPreviewFunction(DATA_PREVIEW).build();
	/**
	 * Values are single-quoted R strings; the default is a tab.
	 */
	private static final RChoiceKey SEP = RChoiceKey.builder("sep", "Separator")
			.setDefaultValue(sQuote("\\t"))
			.setValuesAndLabels(
					"", "",
					sQuote(","), "Comma",
					sQuote("\\t"), "Tab",
					sQuote(" "), "Space",
					sQuote(";"), "Semicolon")
			.build();
	/**
	 * Linked to both OBJECT and SEP, so changing either one recomputes the name from getAutoValue.
	 */
	private static final RFileKey FILE = RFileKey.builder("file", "Output File")
			.setAutoValueLink(OBJECT, SEP).build();
	private static final RChoiceKey NA = RChoiceKey.builder("na", "Missing Value")
			.setDefaultValue(quote(""))
			.setValuesAndLabels(
					quote(""), "Empty",
					quote("NA"), "")
			.build();
	private static final RChoiceKey FILE_ENCODING = RChoiceKey.builder("fileEncoding", "Encoding")
			.setValuesAndLabels(RChoiceKey.ENCODINGS).build();
	private static final RChoiceKey APPEND = logicalKey("append", "Append", "");
	private static final RChoiceKey QUOTE = logicalKey("quote", "Quote", "");
	/**
	 * Defaults to FALSE, so row names are left out unless they are turned on.
	 */
	private static final RChoiceKey ROWNAMES = logicalKey("row.names", "Row Names", "FALSE");
	private static final RChoiceKey COLNAMES = logicalKey("col.names", "Column Names",
			"TRUE", "Include Header", "Exclude Header");
	/**
	 * Extra write.table arguments; getArgs puts them before the named ones in getRScript.
	 */
	private static final RTableKey ADVANCED = argsKey("write.table");

	@Override
	public Version getVersion() {
		return new Version(0, 3, 0);
	}

	@Override
	public void updateVersion(Version oldVersion) {
		// Files older than 0.1 that have no path get the computed default; an existing path is
		// kept by turning off the auto-link.
		if (oldVersion.isOlderThan("0.1")) {
			String fileValue = getValue(FILE);
			if (StringUtils.isEmpty(fileValue)) {
				putValue(FILE, getDynamicDefaultValue(FILE));
			} else {
				putValue(FILE.getAutoValueLinkKey(), false);
			}
		}
		// getAutoValue now gives ".csv" for a comma separator, so auto-linked comma files turn off
		// the link to keep their stored name instead of having it recomputed.
		if (oldVersion.isOlderThan("0.2")) {
			if (getValue(FILE.getAutoValueLinkKey())) {
				if (getValue(SEP).equals(sQuote(","))) {
					putValue(FILE.getAutoValueLinkKey(), false);
				}
			}
		}
	}

	@Override
	public void initialize(boolean defaultAutoValue) {
		super.initialize(defaultAutoValue);
		// Runs after super.initialize, so a default encoding, when one exists, replaces whatever
		// initialization set.
		getDefaultEncoding().ifPresent(encoding -> {
			String prev = putValue(FILE_ENCODING, quote(encoding));
		});
	}

	@Override
	protected void initKeys() {
		registerKeys(OBJECT, FILE, SEP, COLNAMES, FILE_ENCODING, NA, APPEND, QUOTE, ROWNAMES, ADVANCED);
	}

	@Override
	public String getDefaultTitle() {
		return "Write Text File";
	}

	@Override
	public String getOpClass() {
		return "output";
	}

	@Override
	public String getRScript(boolean preview, boolean export, PreviewOption previewOption) throws Exception {
		return RUtility.function("write.table", getArgs(ADVANCED),
				"x", getValue(OBJECT),
				"file", getValue(FILE),
				"sep", getValue(SEP),
				"na", getValue(NA),
				"fileEncoding", getValue(FILE_ENCODING),
				"append", getValue(APPEND),
				"quote", getValue(QUOTE),
				"row.names", getValue(ROWNAMES),
				"col.names", getValue(COLNAMES));
	}

	@Override
	public ItemName[] getNewItemNames() {
		// getValueOrDefault gives an item name even when FILE is empty.
		return new ItemName[] { fileItemName(new File(unquote(getValueOrDefault(FILE)))) };
	}

	@Override
	public boolean isSupported(App app) {
		return (app == Apps.R) || (app == Apps.FILE);
	}

	@Override
	public Object getDynamicDefaultValue(Key<?> key) {
		// Unlike getAutoValue, this default always ends in ".txt", whatever the separator.
		if (key == FILE) {
			String x = getValue(OBJECT);
			return RUtility.quote(x + ".txt");
		}
		return super.getDynamicDefaultValue(key);
	}

	@Override
	public Object getAutoValue(Key<?> key) {
		if (key == FILE) {
			// With data df, the separator ',' gives "df.csv" and any other separator gives
			// "df.txt".
			String extension = ".txt";
			if (getValue(SEP).equals(sQuote(","))) {
				extension = ".csv";
			}
			return quote(FileUtility.toLegalFileName(getValue(OBJECT)) + extension);
		}
		return super.getAutoValue(key);
	}

	@Override
	public String getSubtitle(Key<?> key) {
		// The Advanced table has no subtitle; every other key shows its id, which is its R
		// argument name.
		if (key == ADVANCED) {
			return null;
		}
		return key.getId();
	}

	@Override
	protected StrKey getRObjectImportKey() {
		return OBJECT;
	}

	@Override
	public WidgetNode getContentWidgetNode(ViewOptions options) {
		return new TabPaneWidgetNode()
				.addTabWithKeys("Main", OBJECT, SEP, FILE, COLNAMES, FILE_ENCODING)
				.addTabWithKeys("Options", NA, APPEND, QUOTE, ROWNAMES)
				.addTabWithKeys("Advanced", ADVANCED);
	}

	@Override
	public WidgetNode getPreviewWidgetNode() {
		return new ViewWidgetNode(RFilePreviewView.class);
	}

	@Override
	public StrKey getFileExportKey() {
		return FILE;
	}
}
