/*
 * Base class for operations that build R scripts from their keys and run them in the shared R
 * session. A run takes the command from getRCommand and sets its error, recovery and
 * output-capture flags from either the preview option or the flow options. It then hands the
 * command to the R receiver and polls until it finishes, keeps the console entries and throws R's
 * error text on failure. Drag-and-drop import, overwrite checks against the global environment and
 * the widget layout (script tab, wizard split pane) are also built here. Subclasses switch
 * features on by overriding the null-returning key hooks.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.base.App;
import com.cysalix.rflow.core.app.base.Apps;
import com.cysalix.rflow.core.app.file.FileInfo;
import com.cysalix.rflow.core.app.file.FileInfos;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RClient;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.console.BasicCommand;
import com.cysalix.rflow.core.app.r.console.Command;
import com.cysalix.rflow.core.app.r.console.ConsoleEntry;
import com.cysalix.rflow.core.app.r.keyvalue.RArgsKey;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.base.WorkingDirectory;
import com.cysalix.rflow.core.common.keyvalue.AutoValueLink;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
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
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.node.ui.PreviewFunction;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RConsoleResultView;
import com.cysalix.rflow.ui.app.r.RObjectPreviewView;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;
import com.cysalix.rflow.ui.common.component.Flavors;
import com.cysalix.rflow.ui.common.item.ItemManager;
import com.cysalix.rflow.ui.common.item.ItemManagers;
import com.cysalix.rflow.ui.common.item.ItemName;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ROperation extends Operation {
public static final String VALUE_LINK_INPUT = "r.input";
public static final String PREVIEW_PROPERTY_ENV = "PREVIEW_PROPERTY_ENV";

/**
 * Passes the key's text through data(), ignoring the value map, so preview scripts read only the
 * first rows.
 */
public static final PreviewFunction<String> DATA_PREVIEW = new PreviewFunction<String>() {
	@Override
	public String apply(String key, ValueMap value, PreviewOption option) {
		return data(key, option);
	}
};

/**
 * Passes the key's text through rowNumber(), so preview row counts are capped.
 */
public static final PreviewFunction<String> ROW_NUMBER_PREVIEW = new PreviewFunction<String>() {
	@Override
	public String apply(String key, ValueMap value, PreviewOption option) {
		return rowNumber(key, option);
	}
};

/**
 * Replaced after each run, before the error check, so a failed run's output stays readable; null
 * before the first run.
 */
private List<ConsoleEntry> consoleEntries;

public ROperation() {
}

protected ROperation(ROperation operation) {
	super(operation);
}

/**
 * The empty first value gives a blank choice ahead of TRUE and FALSE; appendArgs drops empty
 * values, so a blank there omits the argument.
 */
public static RChoiceKey logicalKey(String key, String label, String defaultValue) {
	RChoiceKey.Builder builder = RChoiceKey.builder(key, label);
	builder.setDefaultValue(defaultValue);
	builder.setValues("", "TRUE", "FALSE");
	return builder.build();
}

/**
 * Values and labels alternate, so the blank choice keeps an empty label while TRUE and FALSE show
 * the given labels.
 */
public static RChoiceKey logicalKey(String key, String label, String defaultValue, String trueLabel, String falseLabel) {
	RChoiceKey.Builder builder = RChoiceKey.builder(key, label);
	builder.setDefaultValue(defaultValue);
	builder.setValuesAndLabels("", "", "TRUE", trueLabel, "FALSE", falseLabel);
	return builder.build();
}

/**
 * The label is hidden, and the auto-value link is set only when one is given.
 */
public static ChoiceKey argsSwitchKey(String key, AutoValueLink link, String... values) {
	ChoiceKey.Builder builder = ChoiceKey.builder(key, "");
	builder.setValues(values);
	builder.setLabelPosition("none");
	if (link != null)
		builder.setAutoValueLink(link);
	return builder.build();
}

/**
 * A null label falls back to the function name. That name is used in the title, the function label
 * and as the value through which switchKey controls visibility.
 */
public static RArgsKey argsKey(String key, String function, String label, ChoiceKey switchKey, String... skip) {
	if (label == null)
		label = function;
	String title = Messages.format("Widget.R.parameters", label);
	RArgsKey.Builder builder = RArgsKey.builder(key, title, function, skip);
	builder.setFunctionLabel(label);
	if (switchKey != null)
		builder.addVisibleKeyLink(switchKey, label);
	builder.setDefaultRowPredicate();
	return builder.build();
}

/**
 * Chains to the three-argument form with a null label and no skipped arguments, so the key id is
 * "advanced".
 */
public static RArgsKey argsKey(String function) {
	return argsKey(function, null);
}

public static RArgsKey argsKey(String function, String label, String... skip) {
	return argsKey("advanced", function, label, null, skip);
}

/**
 * Flattens each valid row into name then value, with columns 0 and 1 cast to String; rows (sep,
 * ",") and (dec, ".") give [sep, ",", dec, "."].
 */
protected List<String> getArgs(RTableKey key) {
	List<String> args = new ArrayList<String>();
	KeysTableModel model = getValue(key);
	for (KeysTableRow row: model.validRows()) {
		args.add((String) row.getValue(0));
		args.add((String) row.getValue(1));
	}
	return args;
}

protected static String quote(String s) {
	return RUtility.quote(s);
}

protected static String unquote(String s) {
	return RUtility.unquote(s);
}

/**
 * Adds double quotes without escaping, so the text must already be valid inside an R string
 * literal, as in getDefaultNewline.
 */
protected static String sQuote(String s) {
	StringBuilder sb = new StringBuilder(s.length() + 2);
	sb.append('"').append(s).append('"');
	return sb.toString();
}

protected static String makeName(String name) {
	return RUtility.makeName(name);
}

/**
 * A backquoted name keeps its closing backquote last: "`my data`" with ".1" gives "`my data.1`",
 * while "df" gives "df.1" and an empty name gives just the suffix.
 */
protected static String suffix(String name, String suffix) {
	if (name.isEmpty())
		return suffix;
	if (name.length() > 1 && name.charAt(name.length() - 1) == '`')
		return name.substring(0, name.length() - 1) + suffix + '`';
	else
		return name + suffix;
}

@Override
public void setPreviewOption(PreviewOption option) {
	// TODO Preview enabledでないときもmakeName()で結果が変わる
	for (Key<?> key: keySet()) {
		if (key instanceof RStrKey) {
			RStrKey rKey = (RStrKey) key;
			if (rKey.isOutput()) {
				String script = getValue(rKey);
				if (!script.isEmpty())
					putValueQuietly(rKey, makeName(script));
			}
		}
	}
	super.setPreviewOption(option);
}

/**
 * Overwrites the key's stored value with its preview form, so calling it twice would wrap it
 * twice.
 */
protected void setPreviewData(StrKey key, PreviewOption option) {
	putValue(key, data(getValue(key), option));
}

/**
 * Returns the input unchanged when preview is off, all rows are wanted, or the text is empty or
 * null. Otherwise, with a limit of 100, "df" becomes "head(df, n = 100)".
 */
public static String data(String data, PreviewOption option) {
	if (!option.isEnabled() || option.useAllRows())
		return data;
	if (StringUtils.isEmpty(data))
		return data;
	else
		return "head(" + data + ", n = " + option.getNumber() + ")";
}

/**
 * An empty count becomes the limit itself. Otherwise, with a limit of 100, "n" becomes "if(n > 0)
 * min(n, 100) else 100", so zero or negative counts also fall back to the limit.
 */
protected static String rowNumber(String number, PreviewOption option) {
	if (!option.isEnabled() || option.useAllRows())
		return number;
	long maxNum = option.getNumber();
	if (StringUtils.isEmpty(number))
		return String.valueOf(maxNum);
	return "if(" + number + " > 0) min(" + number + ", " + maxNum + ") else " + maxNum;
}

protected static ScriptBuilder scriptBuilder() {
	return new ScriptBuilder("\n");
}

public RPackage[] getRPackages() {
	return null;
}

public List<ConsoleEntry> getConsoleEntries() {
	return consoleEntries;
}

private void run(Task task, boolean preview, Command command) throws Exception {
	FlowRunOption option = task.getOption();
	// Preview runs always check errors and skip recovery; their output is captured except in
	// development mode with preview-code output turned on.
	if (task.getPreviewOption().isEnabled()) {
		command.setCheckError(true);
		command.setNoRecover(true);
		if (!Rflow.isDevel() || !Rflow.develSettings().isOutputPreviewCode()) {
			command.setCaptureOutput(true);
		}
	} else {
		if (option.isCheckError()) {
			command.setCheckError(true);
		}
		if (option.isNoRecover())
			command.setNoRecover(true);
	}
	// Blocks here until the command is done or the waiting thread is interrupted.
	R.receiver().passCommand(command);
	waitForCommand(command);
	// waitForCommand leaves the loop on interrupt with the command unfinished, which is reported
	// here as an interruption rather than an R error.
	if (!command.isDone())
		throw new InterruptedException("Interrupted while running R.");
	consoleEntries = command.getConsoleEntries();
	if (command.isError()) {
		// Notifies listeners that the R item structure changed, then throws the error from the
		// console entries, or the fixed text when none is found.
		R.client().fireItemStructureChanged();
		String message = ConsoleEntry.getError(consoleEntries, "Error occurred while running R.");
		throw new Exception(message);
	}
}

@Override
public void run(Task task, boolean preview) throws Exception {
	Command command = getRCommand(preview, task.getOption().dontSplitCommand(),
			true, task.getPreviewOption());
	run(task, preview, command);
}

/**
 * Runs stored script text as given, but still applies the task's error and recovery options.
 */
@Override
public void runSavedCommand(Task task, String savedCommand) throws Exception {
	Command command = new BasicCommand(savedCommand);
	run(task, false, command);
}

@Override
public ItemManager getItemManager() {
	return ItemManagers.getInstance().get(Apps.R.getId());
}

/**
 * Returns null when there are no new objects; otherwise each name is tagged with the R app id in
 * the same order.
 */
@Override
public ItemName[] getNewItemNames() {
	String[] rObjects = getNewRObjects();
	if (ArrayUtils.isEmpty(rObjects))
		return null;
	ItemName[] itemNames = new ItemName[rObjects.length];
	for (int i = 0; i < itemNames.length; i++)
		itemNames[i] = new ItemName(Apps.R.getId(), rObjects[i]);
	return itemNames;
}

@Override
public List<ItemName> checkOverwrite() {
	// Evaluates the combined names with %in% against ls() of the global environment. The boolean
	// result is matched to newNames by index, so only names already defined are returned. Returns
	// null when there are no names or the result cannot be read as booleans.
	ItemName[] newNames = getNewItemNames();
	if (ArrayUtils.isEmpty(newNames))
		return null;
	List<String> names = Arrays.stream(newNames).map((name) -> name.getName())
			.collect(Collectors.toList());
	String concatenated = RUtility.combineCharacters(names);
	boolean[] existing = RClient.rexpToBooleans(
			R.client().silentIdleEvalGet(concatenated + " %in% ls(envir = globalenv())"), null);
	if (existing == null)
		return null;
	List<ItemName> ret = new ArrayList<ItemName>(newNames.length);
	for (int i = 0; i < existing.length; i++) {
		if (existing[i])
			ret.add(newNames[i]);
	}
	return ret;
}

@Override
public boolean isSupported(App app) {
	return app == Apps.R;
}

@Override
public boolean canImport(Transferable tr) {
	// Uses the file path when no R object import key exists or the transfer carries no R objects;
	// that path needs a file import key and a file accepted by canImportFile.
	if (getRObjectImportKey() == null || !RObjectFlavor.isSupported(tr)) {
		if (getFileImportKey() == null)
			return false;
		File file = Flavors.getOnlyFile(tr);
		return canImportFile(FileInfos.getInstance().getFileInfo(file));
	} else {
		// Only an RChoiceKey with a completion filter can refuse a transfer, and then exactly one
		// object must be present and pass the filter.
		if (getRObjectImportKey() instanceof RChoiceKey) {
			RChoiceKey key = (RChoiceKey) getRObjectImportKey();
			Predicate<RObject> predicate = key.getCompletionSupport().getFilter();
			if (predicate != null) {
				RObject object = RObjectFlavor.getOnlyObject(tr);
				if (object == null)
					return false;
				return predicate.test(object);
			}
		}
		return true;
	}
}

@Override
protected void importValues(Transferable tr) {
	// Only the first dropped object is used, stored by its full name. A dropped file is converted
	// to its working-directory form and stored as a quoted R path.
	if (getRObjectImportKey() != null && RObjectFlavor.isSupported(tr)) {
		List<RObject> objects = RObjectFlavor.get(tr);
		if (objects != null && !objects.isEmpty()) {
			RObject object = objects.get(0);
			putValue(getRObjectImportKey(), object.getFullName(true));
		}
	}
	if (getFileImportKey() != null && Flavors.isFileFlavorSupported(tr)) {
		File file = Flavors.getFile(tr);
		if (file != null) {
			file = WorkingDirectory.toAbstractPath(file);
			putValue(getFileImportKey(), RUtility.quotedPath(file.getPath()));
		}
	}
}

protected void importToTable(TableKey key, int column, List<RObject> objects, boolean useShortName) {
	KeysTableModel model = getValue(key);
	// endValueChange in finally closes the change batch even if adding a row throws; each object
	// appends a default row with its name in the given column.
	model.beginValueChange();
	try {
		for (RObject object: objects) {
			KeysTableRow row = model.getDefaultRow();
			row.setValue(object.getName(useShortName), column);
			model.addRow(row);
		}
	} finally {
		model.endValueChange();
	}
}

protected void importToTableFullName(TableKey key, int column, List<RObject> objects) {
	KeysTableModel model = getValue(key);
	model.beginValueChange();
	try {
		for (RObject object: objects) {
			KeysTableRow row = model.getDefaultRow();
			row.setValue(object.getFullName(true), column);
			model.addRow(row);
		}
	} finally {
		model.endValueChange();
	}
}

/**
 * With no filter, every object is accepted.
 */
protected boolean test(RChoiceKey key, RObject object) {
	Predicate<RObject> filter = key.getCompletionSupport().getFilter();
	if (filter != null)
		return filter.test(object);
	else
		return true;
}

/**
 * Accepts a single object that passes the key's filter, or any number whose first object fails but
 * whose parent passes. For example, two columns of a data frame, where the frame passes, are
 * accepted; objects without a parent must be alone and pass.
 */
protected boolean isDataOrColumns(Transferable tr, RChoiceKey key) {
	List<RObject> objects = RObjectFlavor.get(tr);
	if (CollectionUtils.isEmpty(objects))
		return false;
	RObject first = objects.get(0);
	RObject parent = first.getParent();
	if (parent == null) {
		if (test(key, first)) {
			return objects.size() == 1;
		} else
			return false;
	}
	if (test(key, first))
		return objects.size() == 1;
	else
		return test(key, parent);
}

protected void importDataOrColumns(Transferable tr, RChoiceKey key,
		TableKey tableKey, int column, boolean useShortName) {
	importDataOrColumns(tr, key, (objects) -> {
		importToTable(tableKey, column, objects, useShortName);
	});
}

protected void importDataOrColumns(Transferable tr, RChoiceKey key, Consumer<List<RObject>> importToTable) {
	List<RObject> objects = RObjectFlavor.get(tr);
	if (CollectionUtils.isEmpty(objects))
		return;
	RObject first = objects.get(0);
	RObject parent = first.getParent();
	// When the first object fails the filter, its parent fills the key and all objects go to the
	// consumer; otherwise only the key is set and the consumer is not called.
	if (parent != null && !test(key, first)) {
		putValue(key, parent.getFullName(false));
		importToTable.accept(objects);
	} else
		putValue(key, first.getFullName(false));
}

protected StrKey getRObjectImportKey() {
	return null;
}

protected StrKey getFileImportKey() {
	return null;
}

protected boolean canImportFile(FileInfo info) {
	return false;
}

public StrKey getFileExportKey() {
	return null;
}

protected StrKey getOutputKey() {
	return null;
}

/**
 * With an output key its value is the only name, even when empty. Otherwise the non-preview script
 * is scanned for assigned variables, and any failure building the script gives an empty array.
 */
protected String[] getNewRObjects() {
	StrKey outputKey = getOutputKey();
	if (outputKey != null) {
		String key = getValue(outputKey);
		return new String[]{key};
	}
	String script = null;
	try {
		script = getRScript(false, false, PreviewOption.OFF);
	} catch (Exception e) {}
	if (script == null)
		return ArrayUtils.EMPTY_STRING_ARRAY;
	return R.client().findNewVariables(script);
}

public boolean showPreviewInBrowser() {
	return false;
}

/**
 * Polls every 50 ms. On interrupt it stops the console if busy and restores the interrupt flag so
 * the caller still sees it.
 */
protected void waitForCommand(Command command) {
	while (!command.isDone()) {
		try {
			command.waitForCommand(50);
		} catch (InterruptedException e) {
			Rflow.getInstance().getConsole().stopIfBusy();
			Thread.currentThread().interrupt();
			break;
		}
	}
}

@Override
public WidgetNode getWidgetNode(ViewOptions options) {
	WidgetNode mainNode = getContentWidgetNode(options);
	// Outside wizard mode the script view is just another tab; in wizard mode the R pane sits
	// beside the content in a split pane.
	if (!options.isWizard())
		return createTabPaneWithScript(mainNode);
	TabPaneWidgetNode rPane = new TabPaneWidgetNode();
	WidgetNode preview = getPreviewWidgetNode();
	// The console result tab is added only with a preview tab.
	if (preview != null) {
		rPane.add(preview);
		rPane.add(new ViewWidgetNode(RConsoleResultView.class));
	}
	rPane.add(new ViewWidgetNode(OpRScriptView.class));
	// Wraps non-tab content in a single "Main" tab so both sides of the split are tab panes.
	if (!(mainNode instanceof TabPaneWidgetNode)) {
		TabPaneWidgetNode n = new TabPaneWidgetNode();
		n.addTab("Main", mainNode);
		mainNode = n;
	}
	return createSplitPaneWidgetNode().addElements(mainNode, rPane);
}

protected SplitPaneWidgetNode createSplitPaneWidgetNode() {
	return new SplitPaneWidgetNode(true, getSplitHeight());
}

/**
 * Default split size passed to SplitPaneWidgetNode; subclasses may override it.
 */
protected int getSplitHeight() {
	return 300;
}

@Override
public WidgetNode getPreviewWidgetNode() {
	return new ViewWidgetNode(RObjectPreviewView.class);
}

protected WidgetNode getContentWidgetNode(ViewOptions options) {
	return super.getWidgetNode(options);
}

protected TabPaneWidgetNode createTabPaneWithScript(WidgetNode mainNode) {
	// Adds the script tab to the given tab pane itself rather than to a copy.
	if (mainNode instanceof TabPaneWidgetNode) {
		TabPaneWidgetNode n = (TabPaneWidgetNode) mainNode;
		n.add(new ViewWidgetNode(OpRScriptView.class));
		return n;
	} else {
		TabPaneWidgetNode n = new TabPaneWidgetNode();
		n.addTab("Main", mainNode);
		n.add(new ViewWidgetNode(OpRScriptView.class));
		return n;
	}
}

protected void appendArgs(Collection<String> args, String... values) {
	// Values alternate name and value, and pairs with an empty value are dropped: ("sep", ",",
	// "dec", "") adds only sep and ",".
	for (int i = 0; i < values.length;) {
		String key = values[i++];
		String value = values[i++];
		if (!StringUtils.isEmpty(value)) {
			args.add(key);
			args.add(value);
		}
	}
}

/**
 * Uses each key's id as the argument name and skips keys with empty values.
 */
protected void appendArgs(Collection<String> args, StrKey... keys) {
	for (StrKey key: keys) {
		String value = getValue(key);
		if (!StringUtils.isEmpty(value)) {
			args.add(key.getId());
			args.add(value);
		}
	}
}

protected Optional<String> getDefaultEncoding() {
	// The project charset falls back to the JVM default, and R's native encoding counts as empty
	// when no client exists. An empty mapping result yields no encoding argument.
	Charset charset = Rflow.project().getCharset(Charset.defaultCharset());
	String ru = R.client() != null ? R.client().getNativeEncoding() : null;
	if (ru == null)
		ru = "";
	String rCharset = RUtility.toREncoding(charset, ru);
	return StringUtils.isEmpty(rCharset)
		? Optional.empty() : Optional.of(rCharset);
}

protected Optional<String> getDefaultNewline() {
	// Returns an R string literal for LF or CRLF, such as "\n", and nothing for any other newline
	// setting.
	switch (Rflow.project().getNewline()) {
	case "LF":
		return Optional.of(sQuote("\\n"));
	case "CRLF":
		return Optional.of(sQuote("\\r\\n"));
	default:
		return Optional.empty();
	}
}
}
