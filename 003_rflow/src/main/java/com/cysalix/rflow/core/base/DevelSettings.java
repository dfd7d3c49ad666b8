/*
 * Holds developer preferences as typed keys in a ValueMap, persists them to a YAML file named
 * devel.settings in the user folder, and describes how they are laid out in a settings form. The
 * constructor registers the keys, load reads the file only when it exists, and store writes it
 * back. getWidgetNode arranges the keys into titled panels across two columns, and helper methods
 * turn stored choice strings into booleans or a ViewOpenType. dispatchEvent is the only method
 * here that fires the change support, so listeners hear nothing unless a caller invokes it.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;
import com.cysalix.rflow.ui.common.view.ViewOpenType;

import java.io.File;
import java.io.IOException;

public class DevelSettings extends ValueMap {
	/**
	 * The path is resolved once per instance, when the field is initialised, and both load and
	 * store use that same file.
	 */
	private File develSettingsFile = UserFolder.getUserDirFile("devel.settings");

	/**
	 * These strings are the stored values for the tab open keys, so changing their text would stop
	 * previously stored choices from equalling them in getViewOpenType.
	 */
	private static final String OPEN_IN_TAB = "current tab";
	private static final String OPEN_NEW_TAB = "new tab";

	private static final String OPEN_NORMAL = "normal";
	private static final String OPEN_PREVIEW = "preview";
	/**
	 * Second choice for KEY_ADDRESSBAR_OPEN; isAddressBarOpenOrMove only tests for "not normal",
	 * so any value other than OPEN_NORMAL counts as this mode.
	 */
	private static final String OPEN_OR_MOVE = "move_if_opening";

	/**
	 * Public so other code can compare the value of KEY_TAB_TITLE against them.
	 */
	public static final String TAB_TITLE_NODE = "node";
	public static final String TAB_TITLE_FILE = "file";

	/**
	 * Choices for UINODE_WINDOW, which defaults to WINDOW_DIALOG; public so callers can compare
	 * the stored value.
	 */
	public static final String WINDOW_DIALOG = "dialog";
	public static final String WINDOW_TAB = "tab";
	public static final String WINDOW_LEFT_BOTTOM_TAB = "left bottom tab";

	// View
	public static final BoolKey KEY_PROJECT_VIEW = BoolKey.builder("project_view", "Project View").build();

	public static final BoolKey KEY_VIEW_DB = BoolKey.builder("view_db", "Database").build();
	public static final BoolKey KEY_VIEW_OBJECT = BoolKey.builder("view_object", "Object").build();
	public static final BoolKey KEY_VIEW_RUN_LOG_CLASSIC = BoolKey.builder("view_run_log_classic", "Run Log Classic").build();
	public static final BoolKey KEY_VIEW_SESSION_LOG = BoolKey.builder("view_session_log", "Session Log").build();
	public static final BoolKey KEY_VIEW_PREVIEW = BoolKey.builder("view_preview", "Preview").build();
	public static final BoolKey KEY_VIEW_RUN_LOG = BoolKey.builder("view_run_log", "Run Log").build();
	public static final BoolKey KEY_VIEW_APP_LOG = BoolKey.builder("view_app_log", "Application Log").build();

	// Open
	public static final BoolKey CUSTOM_OPEN_MODE = BoolKey.builder("custom_open_mode", "Custom Open Mode").noLabel().build();

	public static final BoolKey KEY_KEEP_ROOT_FLOW = BoolKey.builder("keep_root_flow", "Keep Root Flow (Close file if root is closed)").setDefaultValue(true).build();
	
	/**
	 * The four open-location keys each choose between the current tab and a new tab: the box keys
	 * default to the current tab, the node keys to a new tab; getViewOpenType maps any of them to
	 * a ViewOpenType.
	 */
	public static final ChoiceKey KEY_OPEN_BOX_IN_TOP = ChoiceKey.builder("open_box_in_top", "Open Box in Top").setValues(OPEN_IN_TAB, OPEN_NEW_TAB).setDefaultValue(OPEN_IN_TAB).build();
	public static final ChoiceKey KEY_OPEN_BOX_IN_BOX = ChoiceKey.builder("open_box_in_box", "Open Box in Box").setValues(OPEN_IN_TAB, OPEN_NEW_TAB).setDefaultValue(OPEN_IN_TAB).build();
	public static final ChoiceKey KEY_OPEN_NODE = ChoiceKey.builder("open_node", "Open Node").setValues(OPEN_IN_TAB, OPEN_NEW_TAB).setDefaultValue(OPEN_NEW_TAB).build();
	public static final ChoiceKey KEY_OPEN_IN_NODE = ChoiceKey.builder("open_in_node", "Open in Node").setValues(OPEN_IN_TAB, OPEN_NEW_TAB).setDefaultValue(OPEN_NEW_TAB).build();
	public static final ChoiceKey KEY_TAB_TITLE = ChoiceKey.builder("tab_title", "Tab Title").setValues(TAB_TITLE_NODE, TAB_TITLE_FILE).setDefaultValue(TAB_TITLE_NODE).build();
	
	/**
	 * Read through isOpenWithPreview rather than compared directly.
	 */
	public static final ChoiceKey KEY_OPEN_IN_PREVIEW = ChoiceKey.builder("open_in_preview", "Open in Preview").setValues(OPEN_NORMAL, OPEN_PREVIEW).setDefaultValue(OPEN_NORMAL).build();
	public static final ChoiceKey KEY_ADDRESSBAR_OPEN = ChoiceKey.builder("address_bar_open", "Open at Address Bar").setValues(OPEN_NORMAL, OPEN_OR_MOVE).setDefaultValue(OPEN_NORMAL).build();	
	
	public static final ChoiceKey UINODE_WINDOW = ChoiceKey.builder("uinode_window", "UI Node Window").setValues(WINDOW_DIALOG, WINDOW_TAB, WINDOW_LEFT_BOTTOM_TAB).setDefaultValue(WINDOW_DIALOG).build();
	
	// Other
	public static final BoolKey KEY_TAB_FLOAT = BoolKey.builder("tab_float", "Tab Float").build();
	public static final BoolKey KEY_OUTPUT_PREVIEW_CODE = BoolKey.builder("output_preview_code", "Output Preview Code").build();
	public static final BoolKey KEY_TOOLBAR_SELECTOR = BoolKey.builder("toolbar_selector", "Toolbar Selector").build();
	public static final BoolKey KEY_TAB_COMPLETION = BoolKey.builder("tab_completion", "Tab Completion").setDefaultValue(true).build();
	public static final BoolKey KEY_ALPHABETICAL_ARGS_COMPLETION = BoolKey.builder("alpha_args_completion", "Alphabetical order args completion").setDefaultValue(true).build();
	
	public static final BoolKey KEY_SHOW_HELP_START_PAGE = BoolKey.builder("show_help_start", "Show help start page").build();
	
	public static final BoolKey KEY_EXTERNAL_HELP_BROWSER = BoolKey.builder("external_help_browser", "Browse help in external browser").build();
	
	public static final BoolKey KEY_FILE_UPDATE = BoolKey.builder("file_update", "Auto file update").setDefaultValue(true).build();
	
	public static final BoolKey KEY_R_PROCESS = BoolKey.builder("r_process", "Run R in another process").setDefaultValue(true).build();
	
	public static final BoolKey KEY_SHOW_PREVIEW_INSIDE_TAB = BoolKey.builder("preview_inside_tab", "Show preview inside tab").setDefaultValue(true).build();

	public static final BoolKey KEY_CONFIRM_R_OBJECT_OVERWRITE = BoolKey.builder("confirm_robject_overwrite", "Confirm R object overwrite").build();
	
	/**
	 * Listener list owned by this settings object, created with this instance as the event source.
	 */
	private ChangeEventSupport changeEventSupport = new ChangeEventSupport(this);

	public DevelSettings() {
		// Registers the keys when the object is built, before any load or lookup.
		registerAllKeys();
	}

	public void load() throws IOException {
		// A missing file is skipped silently, which leaves the values as they were; I/O failures
		// from loadFromYaml propagate to the caller.
		if(develSettingsFile.exists()) loadFromYaml(develSettingsFile);
	}

	public void store() throws IOException {
		// Overwrites the settings file with the current values; it fires no change event, so a
		// caller that wants listeners informed calls dispatchEvent as well.
		storeToYaml(develSettingsFile);
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions vops) {
		// KEY_PROJECT_VIEW is listed sixth here, not first as it is among the field declarations.
		WidgetNode viewNode = new TitledPanelWidgetNode("View", true).addElements(KEY_VIEW_DB, KEY_VIEW_OBJECT, KEY_VIEW_RUN_LOG_CLASSIC, KEY_VIEW_SESSION_LOG, KEY_VIEW_PREVIEW, KEY_PROJECT_VIEW, KEY_VIEW_RUN_LOG, KEY_VIEW_APP_LOG);
		// CUSTOM_OPEN_MODE is followed by an indented panel holding six keys linked to it;
		// KEY_OPEN_IN_PREVIEW and KEY_ADDRESSBAR_OPEN are added after that panel, so they sit
		// outside the link.
		WidgetNode openNode = new TitledPanelWidgetNode("Open", true)
				.addElements(CUSTOM_OPEN_MODE, PanelWidgetNode.indent().addKeyLink(CUSTOM_OPEN_MODE, "EDITABLE_ON", true)
				.addElements(KEY_KEEP_ROOT_FLOW, KEY_OPEN_BOX_IN_TOP, KEY_OPEN_BOX_IN_BOX, KEY_OPEN_NODE, KEY_OPEN_IN_NODE, KEY_TAB_TITLE), KEY_OPEN_IN_PREVIEW, KEY_ADDRESSBAR_OPEN);
		
		WidgetNode helpNode = new TitledPanelWidgetNode("Help", true).addElements(KEY_SHOW_HELP_START_PAGE, KEY_EXTERNAL_HELP_BROWSER);
		WidgetNode otherNode = new TitledPanelWidgetNode("Other", true).addElements(KEY_CONFIRM_R_OBJECT_OVERWRITE, KEY_SHOW_PREVIEW_INSIDE_TAB, KEY_R_PROCESS, KEY_FILE_UPDATE, KEY_ALPHABETICAL_ARGS_COMPLETION, KEY_TAB_COMPLETION, KEY_TOOLBAR_SELECTOR, UINODE_WINDOW, KEY_TAB_FLOAT, KEY_OUTPUT_PREVIEW_CODE);
		
		// Two noScroll columns split at 0.5, with false as the first argument: View and Open on
		// one side, Help and Other on the other.
		return new SplitPaneWidgetNode(false, 0.5f).add(PanelWidgetNode.noScroll().addElements(viewNode, openNode)).add(PanelWidgetNode.noScroll().addElements(helpNode, otherNode));
	}

	public ViewOpenType getViewOpenType(ChoiceKey key) {
		// Only an exact OPEN_IN_TAB gives OPEN; any other string gives OPEN_NEW. With defaults,
		// KEY_OPEN_BOX_IN_TOP ("current tab") returns OPEN and KEY_OPEN_NODE ("new tab") returns
		// OPEN_NEW. A null value would throw NullPointerException here.
		if(getValue(key).equals(OPEN_IN_TAB)) return ViewOpenType.OPEN;
		return ViewOpenType.OPEN_NEW;
	}

	public boolean isOpenWithPreview() {
		// True for "preview" and for any value other than "normal".
		return !getValue(KEY_OPEN_IN_PREVIEW).equals(OPEN_NORMAL);
	}

	public boolean isAddressBarOpenOrMove() {
		return !getValue(KEY_ADDRESSBAR_OPEN).equals(OPEN_NORMAL);
	}
	
	public boolean isOutputPreviewCode() {
		// The BoolKey value is returned directly as this method's boolean result.
		return getValue(KEY_OUTPUT_PREVIEW_CODE);
	}
	
	public void addEventHandler(ChangeEventHandler handler) {
		changeEventSupport.addEventHandler(handler);
	}
	
	public void removeEventHandler(ChangeEventHandler handler) {
		changeEventSupport.removeEventHandler(handler);
	}
	
	/**
	 * Nothing in this class calls this, so after changing values it is up to the caller to notify
	 * the handlers.
	 */
	public void dispatchEvent() {
		changeEventSupport.dispatchEvent();
	}
}
