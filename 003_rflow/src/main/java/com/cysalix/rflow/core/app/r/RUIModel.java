/*
 * Base for node models that build and run R code: static factories create the keys subclasses
 * place on their forms, and helpers wrap R expressions so a preview touches only a limited number
 * of rows. run obtains a Command from getRCommand, sets its error and recovery flags, hands it to
 * the R receiver, blocks until it finishes and keeps its console entries. Dropped R objects or
 * files become key values, and new R object names are reported from the output key or by scanning
 * the generated script. Subclasses opt in by overriding the hook methods that return null here.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.App;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.ConsoleEntry;
import com.cysalix.rflow.core.app.r.keyvalue.RArgsKey;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.AutoValueLink;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.util.ScriptBuilder;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.node.ui.UIModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RConsoleResultView;
import com.cysalix.rflow.ui.app.r.RObjectPreviewView;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;
import com.cysalix.rflow.ui.common.item.ItemManager;
import com.cysalix.rflow.ui.common.item.ItemManagers;
import com.cysalix.rflow.ui.common.item.ItemName;
import com.cysalix.rflow.ui.component.Flavors;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class RUIModel extends UIModel {

	public static final String PREVIEW_PROPERTY_ENV = "PREVIEW_PROPERTY_ENV";

	public static final String VALUE_LINK_INPUT = "r.input";

	/**
	 * Filled by run once the command has finished; it stays null until the first run.
	 */
	private List<ConsoleEntry> consoleEntries;

	public RUIModel() {
	}

	protected RUIModel(RUIModel original) {
		super(original);
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	/**
	 * The empty value comes first, before the R literals TRUE and FALSE, so an unset choice stays
	 * an empty string, which appendArgs then leaves out of the argument list.
	 */
	public static RChoiceKey logicalKey(String id, String label, String defaultValue) {
		RChoiceKey.Builder builder = RChoiceKey.builder(id, label);
		builder.setDefaultValue(defaultValue);
		builder.setValues("", "TRUE", "FALSE");
		return builder.build();
	}

	public static RChoiceKey logicalKey(String id, String label, String defaultValue, String labelTrue, String labelFalse) {
		RChoiceKey.Builder builder = RChoiceKey.builder(id, label);
		builder.setDefaultValue(defaultValue);
		// Values and labels alternate in pairs, so the empty value is shown with an empty label
		// and TRUE and FALSE carry the given captions.
		builder.setValuesAndLabels("", "", "TRUE", labelTrue, "FALSE", labelFalse);
		return builder.build();
	}

	/**
	 * The key has no visible label, and its values are the titles that argsKey links against with
	 * VISIBLE_ON, so each linked argument table's title must match one of these values.
	 */
	public static ChoiceKey argsSwitchKey(String id, AutoValueLink autoValueLink, String... values) {
		ChoiceKey.Builder builder = ChoiceKey.builder(id, "");
		builder.setValues(values);
		builder.setLabelPosition("none");
		if (autoValueLink != null) {
			builder.setAutoValueLink(autoValueLink);
		}
		return builder.build();
	}

	public static RArgsKey argsKey(String id, String function, String label, ChoiceKey parentKey, String... icons) {
		// the function name doubles as the label when none is given
		String title = label != null ? label : function;
		RArgsKey.Builder builder = RArgsKey.builder(id, MessageFormat.format(Messages.getString("Widget.R.parameters"), title), function, icons);
		builder.setFunctionLabel(title);
		if (parentKey != null) {
			builder.setKeyLink(parentKey, "VISIBLE_ON", new String[] { title });
		}
		builder.setDefaultRowPredicate();
		return builder.build();
	}

	public static RArgsKey argsKey(String function) {
		return argsKey(function, null);
	}

	public static RArgsKey argsKey(String function, String label, String... icons) {
		return argsKey("advanced", function, label, null, icons);
	}

	/**
	 * Flattens each valid row into its column 0 then column 1, so rows (na.rm, TRUE) and (digits,
	 * 3) give [na.rm, TRUE, digits, 3], the alternating layout appendArgs(Collection, String...)
	 * reads.
	 */
	protected List<String> getArgs(RTableKey key) {
		List<String> list = new ArrayList<String>();
		for (KeysTableRow row : getValue(key).validRows()) {
			list.add((String) row.getValue(0));
			list.add((String) row.getValue(1));
		}
		return list;
	}

	protected static String quote(String value) {
		return RUtility.quote(value);
	}

	protected static String unquote(String value) {
		return RUtility.unquote(value);
	}

	/**
	 * Wraps in double quotes without escaping anything, unlike quote, which delegates to RUtility.
	 */
	protected static String sQuote(String value) {
		return "\"" + value + "\"";
	}

	protected static String makeName(String value) {
		return RUtility.makeName(value);
	}

	/**
	 * Before the option is passed up, each output RStrKey's value is normalised through makeName
	 * and written with putValueQuietly instead of putValue.
	 */
	@Override
	public void setPreviewOption(PreviewOption previewOption) {
		for (Key key : keySet()) {
			if (key instanceof RStrKey) {
				RStrKey rKey = (RStrKey) key;
				if (rKey.isOutput()) {
					putValueQuietly(rKey, makeName(getValue(rKey)));
				}
			}
		}
		super.setPreviewOption(previewOption);
	}

	protected void setPreviewData(StrKey key, PreviewOption previewOption) {
		putValue(key, data(getValue(key), previewOption));
	}

	protected void setPreviewRowNumber(StrKey key, PreviewOption previewOption) {
		putValue(key, rowNumber(getValue(key), previewOption));
	}

	/**
	 * Only an enabled preview limited to a row count changes the expression: "df" with 100 rows
	 * becomes "head(df, n = 100)", while an empty expression is returned unchanged.
	 */
	public static String data(String data, PreviewOption previewOption) {
		if (previewOption.isEnabled()) {
			if (!previewOption.useAllRows()) {
				if (StringUtils.isEmpty(data)) {
					return data;
				} else {
					return "head(" + data + ", n = " + previewOption.getNumber() + ")";
				}
			}
		}
		return data;
	}

	/**
	 * With an enabled, row-limited preview of 100, an empty value becomes "100" and "n" becomes
	 * "if(n > 0) min(n, 100) else 100", so in R a positive count is capped and any other count
	 * falls back to the limit.
	 */
	protected static String rowNumber(String value, PreviewOption previewOption) {
		if (previewOption.isEnabled()) {
			if (!previewOption.useAllRows()) {
				long number = previewOption.getNumber();
				if (StringUtils.isEmpty(value)) {
					return String.valueOf(number);
				} else {
					return "if(" + value + " > 0) min(" + value + ", " + number + ") else " + number;
				}
			}
		}
		return value;
	}

	public static RStrKey createOutputKey(boolean overwrite) {
		return createOutputKey("output", "Output", overwrite);
	}

	public static RStrKey createOutputKey(String id, String label, boolean overwrite) {
		RStrKey.Builder builder = RStrKey.builder(id, label);
		// With overwrite, a blank output name shows "(overwrite)" as its empty message.
		if (overwrite) {
			builder.setEmptyMessage("(overwrite)");
		}
		return builder.build();
	}

	protected static RChoiceKey createDataFrameChoiceKey() {
		return createDataFrameChoiceKey(true);
	}

	/**
	 * Completion offers the data frames of R's global environment.
	 */
	protected static RChoiceKey createDataFrameChoiceKey(boolean required) {
		return RChoiceKey.builder("data", "Data")
				.setCompletionSupport(RChoiceProvider.globalDataFrames())
				.setRequired(required)
				.build();
	}

	protected static ScriptBuilder scriptBuilder() {
		return new ScriptBuilder("\n");
	}

	/**
	 * Null by default; subclasses override this to declare the R packages they rely on.
	 */
	public RPackage[] getRPackages() {
		return null;
	}

	public List<ConsoleEntry> getConsoleEntries() {
		return consoleEntries;
	}

	// using R Console

	@Override
	public void run(Task task, boolean preview) throws Exception {
		FlowRunOption runOption = task.getOption();
		Command command = getRCommand(preview, task.getPreviewOption());
		if (task.getPreviewOption().isEnabled()) {
			command.setCheckError(true);
			command.setNoRecover(true);
			if (!Rflow.isDevel() || !Rflow.getInstance().getDevelSettings().isOutputPreviewCode()) {
				command.setCaptureOutput(true);
			}
		} else {
			if (runOption.isCheckError()) {
				command.setCheckError(true);
			}
			if (runOption.isNoRecover()) {
				command.setNoRecover(true);
			}
		}
		R.receiver().passCommand(command);

		waitForCommand(command);

		// The console entries are stored before the error check, so they stay available to views
		// even when the exception below is thrown.
		consoleEntries = command.getConsoleEntries();

		if (command.isError()) {
			throw new Exception(ConsoleEntry.getError(consoleEntries, "Error occurred while running R."));
		}
	}

	@Override
	public ItemManager getItemManager() {
		return ItemManagers.getInstance().get(Apps.R.getId());
	}

	@Override
	public ItemName[] getNewItemNames() {
		// An empty or null name list yields null rather than an empty array; otherwise each name
		// becomes an ItemName under the R app id.
		String[] rObjectNames = getNewRObjects();
		if (ArrayUtils.isEmpty(rObjectNames)) {
			return null;
		}
		ItemName[] itemNames = new ItemName[rObjectNames.length];
		for (int i = 0; i < itemNames.length; i++) {
			itemNames[i] = new ItemName(Apps.R.getId(), rObjectNames[i]);
		}
		return itemNames;
	}

	@Override
	public boolean isSupported(App app) {
		return app == Apps.R;
	}

	@Override
	public boolean isSupported(Transferable transferable) {
		return RObjectFlavor.isSupported(transferable);
	}

	@Override
	protected void importValues(Transferable transferable) {
		// R objects are imported only when a subclass supplies one of the two keys and the
		// transferable carries the R object flavour; the table key wins when both exist.
		if ((getRObjectsImportKey() != null || getRObjectImportKey() != null) && RObjectFlavor.isSupported(transferable)) {
			@SuppressWarnings("unchecked")
			List<RObject> rObjects = RObjectFlavor.get(transferable);
			if (rObjects != null && !rObjects.isEmpty()) {
				if (getRObjectsImportKey() != null) {
					// R Objects table model
					KeysTableModel importKey = getValue(getRObjectsImportKey());
					// The rows are added as one batch; the finally block always ends the change,
					// even if adding a row throws.
					importKey.beginValueChange();
					try {
						for (RObject rObject : rObjects) {
							KeysTableRow row = importKey.getDefaultRow();
							row.setValue(rObject.getFullName(true), 0);
							importKey.addRow(row);
						}
					} finally {
						importKey.endValueChange();
					}
				} else {
					// R Object property
					putValue(getRObjectImportKey(), rObjects.get(0).getFullName(true));
				}
			}
		}
		// Files are checked separately from R objects, so one transferable can fill both kinds of
		// key.
		if (getFileImportKey() != null) {
			if (Flavors.isFileFlavorSupported(transferable)) {
				File file = Flavors.getFile(transferable);
				if (file != null) {
					// The file is passed through makeAbstractPath against the working directory,
					// converted with RUtility.path and quoted as an R string before it is stored.
					file = FileUtility.makeAbstractPath(Rflow.getInstance().getWorkingDirectory(), file);
					putValue(getFileImportKey(), RUtility.quote(RUtility.path(file.getPath())));
				}
			}
		}
	}

	protected StrKey getRObjectImportKey() {
		return null;
	}

	protected TableKey getRObjectsImportKey() {
		return null;
	}

	protected StrKey getFileImportKey() {
		return null;
	}

	public StrKey getFileExportKey() {
		return null;
	}

	protected StrKey getOutputKey() {
		return null;
	}

	/**
	 * Without an output key, the full non-preview script is generated and scanned by the R client
	 * for variables it creates; any failure while generating the script is swallowed and gives an
	 * empty array.
	 */
	protected String[] getNewRObjects() {
		if (getOutputKey() != null) {
			return new String[] { getValue(getOutputKey()) };
		} else {
			String script = null;
			try {
				script = getRScript(false, PreviewOption.OFF);
			} catch (Exception e) {
			}
			if (script == null) {
				return ArrayUtils.EMPTY_STRING_ARRAY;
			}
			return R.client().findNewVariables(script);
		}
	}

	/**
	 * Polls every 50 ms; on interrupt it stops a busy console and leaves the loop, so the command
	 * may still be unfinished when run reads its entries.
	 */
	protected void waitForCommand(Command command) {
		while (!command.isDone()) {
			try {
				command.waitForCommand(50);
			} catch (InterruptedException e) {
				Rflow.getInstance().getConsole().stopIfBusy();
				break;
			}
		}
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions viewOptions) {
		WidgetNode contentNode = getContentWidgetNode(viewOptions);
		// Outside the wizard, the content gets a script tab; in the wizard, the content is on the
		// left of a split pane and tabs are on the right.
		if (!viewOptions.isWizard()) {
			return createTabPaneWithScript(contentNode);
		} else {
			// Wizard View
			WidgetNode wizardRightNode = new TabPaneWidgetNode();
			WidgetNode previewNode = getPreviewWidgetNode();
			// The preview and console result tabs appear only when a preview node exists; this
			// class always supplies one, but overrides may return null, leaving only the script
			// tab.
			if (previewNode != null) {
				wizardRightNode.add(previewNode);
				wizardRightNode.add(new ViewWidgetNode(RConsoleResultView.class));
			}
			wizardRightNode.add(new ViewWidgetNode(OpRScriptView.class));
			return new SplitPaneWidgetNode(true, getSplitRatio()).addElements(contentNode, wizardRightNode);
		}
	}

	@Override
	public WidgetNode getPreviewWidgetNode() {
		return new ViewWidgetNode(RObjectPreviewView.class);
	}

	protected float getSplitRatio() {
		return 0.5f;
	}

	protected WidgetNode getContentWidgetNode(ViewOptions viewOptions) {
		return super.getWidgetNode(viewOptions);
	}

	/**
	 * An existing tab pane is modified in place by appending the script tab; any other node is
	 * wrapped as a "Main" tab first.
	 */
	protected TabPaneWidgetNode createTabPaneWithScript(WidgetNode widgetNode) {
		if (widgetNode instanceof TabPaneWidgetNode) {
			TabPaneWidgetNode commonNode = (TabPaneWidgetNode) widgetNode;
			commonNode.add(new ViewWidgetNode(OpRScriptView.class));
			return commonNode;
		} else {
			TabPaneWidgetNode tabNode = new TabPaneWidgetNode();
			tabNode.addTab("Main", widgetNode);
			tabNode.add(new ViewWidgetNode(OpRScriptView.class));
			return tabNode;
		}
	}

	/**
	 * keyValues must alternate name and value, and an odd length throws
	 * ArrayIndexOutOfBoundsException; ("na.rm", "", "digits", "3") adds only digits and 3.
	 */
	protected void appendArgs(Collection<String> args, String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2) {
			String key = keyValues[i];
			String value = keyValues[i + 1];
			if (!StringUtils.isEmpty(value)) {
				args.add(key);
				args.add(value);
			}
		}
	}

	/**
	 * Each key's id is used as the R argument name, and keys with empty values are skipped.
	 */
	protected void appendArgs(Collection<String> args, StrKey... keys) {
		for (StrKey key : keys) {
			final String value = getValue(key);
			if (!StringUtils.isEmpty(value)) {
				args.add(key.getId());
				args.add(value);
			}
		}
	}
}
