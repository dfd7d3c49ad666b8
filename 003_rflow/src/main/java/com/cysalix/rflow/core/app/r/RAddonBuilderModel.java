/*
 * Holds the editable definition of an R add-on as a key/value form, and saves it to and loads it
 * from a YAML file. Every change event reaches this model through handleChanged, which marks it
 * dirty. Loading and saving clear that flag again. getModelData turns the current values into an
 * RAddonOpData. That data has an optional output key, one key per argument entry, and either a
 * package-qualified function name or a custom function body. The widget tree puts the settings
 * tabs beside a live preview pane.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.base.KeyModel;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.base.FileEdit;
import com.cysalix.rflow.core.base.FileEditBackups;
import com.cysalix.rflow.core.base.FileEditSupport;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ListAndDetailsKey;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TabWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.UIValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.Validator;
import com.cysalix.rflow.core.common.keyvalue.ValueErrors;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.ui.RAddonOpData;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RAddonBuilderPreview;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.keyvalue.RArgEntryWidget;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RAddonBuilderModel extends UIValueMap implements FileEdit, ChangeEventHandler {
	public static final String TYPE_NAME = "r-default";
	private File file;
	private FileEditSupport fileSupport = new FileEditSupport(this);
	private final static StrKey VERSION = StrKey.builder("version", "Version").build();
	/**
	 * The two TYPE values decide which keys matter. With "default", FUNCTION and PACKAGE name an
	 * existing R function; with "custom", FUNCTION_DEFINITION holds the function source.
	 */
	private final static String TYPE_DEFAULT = "default";
	private final static String TYPE_CUSTOM_FUCTION = "custom";
	public final static RadioButtonKey TYPE = RadioButtonKey.builder("type", "Type")
			.setValuesAndLabels(TYPE_DEFAULT, "Default", TYPE_CUSTOM_FUCTION, "User Defined Function")
			.setLabelPosition("none")
			.build();
	private final static StrKey FUNCTION = StrKey.builder("function", "Function")
			.setRequired(true)
			.addVisibleKeyLink(TYPE, TYPE_DEFAULT)
			.build();
	private final static RChoiceKey PACKAGE = RChoiceKey.builder("package", "Package")
			.addVisibleKeyLink(TYPE, TYPE_DEFAULT)
			.setCompletionSupport(RChoiceProvider.packages())
			.build();
	/**
	 * Has a dynamic default, so when it is left empty the title comes from getDynamicDefaultValue.
	 */
	private final static StrKey TITLE = StrKey.builder("title", "Title")
			.setDynamicDefault(true)
			.build();
	private static final BoolKey OUTPUT = BoolKey.builder("output", "Output to Object")
			.setDefaultValue(true)
			.setLabelPosition("none")
			.build();
	/**
	 * OUTPUT_REQUIRED and OUTPUT_DEFAULT are shown only while OUTPUT is true, and they feed the
	 * generated "_output" key in getModelData.
	 */
	private static final BoolKey OUTPUT_REQUIRED = BoolKey.builder("output_required", Messages.getString("Node.builder.key.required"))
			.setDefaultValue(true)
			.setLabelPosition("none")
			.addVisibleKeyLink(OUTPUT, true)
			.build();
	private static final RStrKey OUTPUT_DEFAULT = RStrKey.builder("output_default", Messages.getString("Node.builder.key.default"))
			.addVisibleKeyLink(OUTPUT, true)
			.build();
	private static final BoolKey PREVIEW = BoolKey.builder("preview", "Enable preview")
			.setDefaultValue(true)
			.setLabelPosition("none")
			.build();
	/**
	 * Each argument row is an RArgKeyEntry, which pairs an argument name with the key model that
	 * builds its input.
	 */
	private static final ValueMapKey ARGS_ARG = ValueMapKey.builder("arg", "Arg", new RArgKeyEntry())
			.build();
	public static final ListAndDetailsKey ARGS = ListAndDetailsKey.builderForCatalog("args", "Arguments", ARGS_ARG)
			.setUnboundTableArea(true)
			.build();
	private static final RTextKey FUNCTION_DEFINITION = RTextKey.builder("function-definition", "Function Definition")
			.setDefaultValue("function(){\n\t\n}")
			.setLabelPosition("top")
			.build();
	
	/**
	 * A new model starts at version "0.1", so loaded() will not treat it as old settings the way
	 * it treats a loaded file that has no version.
	 */
	public RAddonBuilderModel(File file) {
		loadResource();
		this.file = file;
		addChangeEventHandler(this);
		putValueQuietly(VERSION, "0.1");
	}

	@Override
	protected void initKeys() {
		registerKeys(VERSION, TYPE, TITLE, FUNCTION, PACKAGE, OUTPUT, OUTPUT_REQUIRED, OUTPUT_DEFAULT, PREVIEW, ARGS, FUNCTION_DEFINITION);
	}
	
	public String getTitle() {
		return getValueOrDefault(TITLE);
	}

	@Override
	public boolean isValidationEnabled() {
		return true;
	}
	
	@Override
	protected void configureValidationContext(ValidationContext context) {
		super.configureValidationContext(context);
		// Checks the title through getValueOrDefault, so an empty title passes when a default is
		// derived. For example, type "default" with function "mean" yields the title "mean".
		context.addValidator(TITLE, new Validator() {
			@Override
			public void validate(Key<?> key, Object value, ValidationContext context) {
				String title = getValueOrDefault(TITLE);
				if(title == null || title.isEmpty()) {
					context.addError(this, ValueErrors.required(TITLE));
				}
			}
		});
	}
	
	@Override
	public Object getDynamicDefaultValue(Key<?> key) {
		// A derived title exists only for the default type; the custom type falls through to the
		// superclass.
		if(key == TITLE && getValue(TYPE).equals(TYPE_DEFAULT)) {
			return getValue(FUNCTION);
		}
		return super.getDynamicDefaultValue(key);
	}

	/**
	 * Builds the operation data from the current values. Argument entries with an empty id get
	 * generated ids in order: ids "", "x", "" become "_empty00", "x", "_empty01", because the
	 * counter grows only on empty ids.
	 */
	public RAddonOpData getModelData(String id) {
		List<Key<?>> keys = new ArrayList<>();
		if(getValue(OUTPUT)) {
			keys.add(RStrKey.builder("_output", "Output Object")
					.setRequired(getValue(OUTPUT_REQUIRED))
					.setDefaultValue(getValue(OUTPUT_DEFAULT))
					.build());
		}
		int i = 0;
		DecimalFormat dformat  = new DecimalFormat("00");
		for(ValueMap v : getValue(ARGS).getValues(ARGS_ARG)) {
			KeyModel model = ((RArgKeyEntry) v).getKeyModel();
			if(((String) model.getValue("id")).isEmpty()) {
				String emptyId = "_empty" + dformat.format(i++);
				// Renames a copy so the stored entry keeps its empty id.
				model = (KeyModel) model.copy();
				model.putValue((StrKey) model.getKey("id"), emptyId);
			}
			keys.add(model.getKey());
		}
		RPackage[] rps = {};
		
		String rfunction = null;
		String rfunctionId = "";
		// For a custom function, rfunctionId stays "" and the definition text is passed instead.
		// Otherwise the package qualifies the name, so "stats" and "sd" give "stats::sd".
		if(getValue(TYPE).equals(TYPE_CUSTOM_FUCTION)) {
			rfunction = getValue(FUNCTION_DEFINITION);
		} else {
			rfunctionId = getValue(FUNCTION);
			if(!getValue(PACKAGE).isEmpty()) {
				rfunctionId = getValue(PACKAGE) + "::" + rfunctionId;
			}
		}
		
		return RAddonOpData.function(this, id, getValueOrDefault(TITLE), rfunctionId, rfunction, keys, rps, getValue(PREVIEW));
	}
	
	@Override
	public WidgetNode getWidgetNode(ViewOptions viewOptions) {
		// Shows the "Function" tab only for the custom type. The indented output panel is shown
		// only while OUTPUT is true.
		TabPaneWidgetNode baseNode = new TabPaneWidgetNode()
				.addTabWithElements("Main",
						TYPE,
						FUNCTION,
						PACKAGE,
						OUTPUT,
						new PanelWidgetNode()
							.setIndent(true)
							.addVisibleKeyLink(OUTPUT, true)
							.addElements(
									OUTPUT_REQUIRED,
									OUTPUT_DEFAULT
							),
						TITLE,
						PREVIEW
						)
				.addTab("Parameters", new ViewWidgetNode(RArgEntryWidget.class)
								.setGrowY(true))
				.addTab((TabWidgetNode) new TabWidgetNode("Function")
						.add(new PanelWidgetNode().addElements(
								FUNCTION_DEFINITION
								))
						.addVisibleKeyLink(TYPE, TYPE_CUSTOM_FUCTION));
		
		WidgetNode previewNode = new TabPaneWidgetNode()
				.add(new ViewWidgetNode(RAddonBuilderPreview.class));
		
		// Gives 0.6 of the split to the settings and the rest to the preview.
		return new SplitPaneWidgetNode(true, 0.6f)
				.add(baseNode)
				.add(previewNode);
		
	}

	/**
	 * Returns the qualified function name for the default type and "" for the custom type.
	 */
	public String getFunction() {
		String function = "";
		if(getValue(TYPE).equals(TYPE_DEFAULT)) {
			function = getValue(FUNCTION);
			if(!getValue(PACKAGE).isEmpty()) {
				function = getValue(PACKAGE) + "::" + function;
			}
		}
		return function;
	}

	public boolean isTypeDefault() {
		return getValue(TYPE).equals(TYPE_DEFAULT);
	}
	
	/**
	 * Passes RChoiceProvider.args the qualified function name for the default type, or the raw
	 * definition text for the custom type, to offer argument choices.
	 */
	public List<Choice> getArgChoices() {
		if(isTypeDefault()) {
			String function = getValue(FUNCTION);
			if(!getValue(PACKAGE).isEmpty()) {
				function = getValue(PACKAGE) + "::" + function;
			}
			return RChoiceProvider.args(function, false, null).getChoices(this);
		} else {
			return RChoiceProvider.args(getValue(FUNCTION_DEFINITION), false, null).getChoices(this);
		}
	}
	
	/**
	 * Returns one Choice per argument entry, in list order, labelled with its argument name.
	 */
	public List<Choice> getArguments() {
		List<ValueMap> values = getValue(ARGS).getValues(ARGS_ARG);
		List<Choice> choices = new ArrayList<>(values.size());
		for(ValueMap v : values) {
			RArgKeyEntry entry = (RArgKeyEntry) v;
			choices.add(new Choice(entry.getArgument()));
		}
		return choices;
	}
	
	public void load() throws IOException {
		// VERSION is cleared before reading, so a file without a version key leaves it empty and
		// loaded() can spot old settings.
		putValueQuietly(VERSION, null);
		YamlEx yamlEx = new YamlEx();
		Object yamlValue = yamlEx.load(file);
		loadYamlValue(yamlEx, YamlEx.valueInYamlValue(yamlValue));
		loaded();
	}

	public void load(Object yamlValue) {
		putValueQuietly(VERSION, null);
		loadYamlValue(new YamlEx(), YamlEx.valueInYamlValue(yamlValue));
		loaded();
	}
	
	private void loaded() {
		// Clears the dirty flag so a freshly loaded model starts unmodified.
		setDirty(false);
		// Files saved before versioning get OUTPUT_REQUIRED false, overriding its default of true.
		if(getValue(VERSION).isEmpty()) {
			// old settings
			putValueQuietly(OUTPUT_REQUIRED, false);
		}
	}
	
	public boolean isNew() {
		return file == null;
	}
	
	@Override
	public String getFileEditName() {
		return file == null ? Messages.getString("Node.builder.new_title") : file.getName();
	}

	@Override
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
	
	@Override
	public void save(Path path) throws IOException {
		// A full save clears the dirty flag and then drops this model's backup.
		saveInternal(path);
		setDirty(false);
		FileEditBackups.getInstance().removeBackup(this);
	}
	
	@Override
	public void saveBackup(Path path) throws IOException {
		// A backup write clears only the backup-dirty flag, so the model still counts as unsaved.
		saveInternal(path);
		setDirtyForBackup(false);
	}
	
	private void saveInternal(Path path) throws IOException {
		// Creates any missing parent directories first. The YAML is then tagged with TYPE_NAME.
		Files.createDirectories(path.getParent());
		YamlEx yamlEx = new YamlEx();
		yamlEx.dump(path.toFile(), YamlEx.yamlValueWithType(TYPE_NAME, this));
	}
	
	@Override
	public boolean canBackup() {
		return false;
	}
	
	@Override
	public void clearEdit() {
		
	}
	
	@Override
	public FileEditSupport getFileEditSupport() {
		return fileSupport;
	}

	@Override
	public void handleChanged(ChangeEvent event) {
		setDirty(true);
	}
}
