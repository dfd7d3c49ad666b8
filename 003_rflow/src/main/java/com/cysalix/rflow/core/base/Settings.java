/*
 * Holds the application's user preferences as a typed key/value map. Each public static key
 * carries an id and a default value, and the constructor registers the keys before any value is
 * read or written. load() reads the YAML settings file, or, when only the legacy properties file
 * exists at the default location, migrates that file through OldSettings. save() always writes
 * YAML. The remaining methods read the stored values and turn them into usable forms such as a
 * Locale, a log Level, a clamped split ratio or a per-extension open type.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.app.r.base.RSupport;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.DoubleKey;
import com.cysalix.rflow.core.common.keyvalue.IntKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ListKey;
import com.cysalix.rflow.core.common.keyvalue.LongKey;
import com.cysalix.rflow.core.common.keyvalue.MapKey;
import com.cysalix.rflow.core.common.keyvalue.RadioButtonKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.gd.GDSettings;
import com.cysalix.rflow.ui.util.PropertiesUtility;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Values are read and written through the inherited ValueMap getValue and putValue, always keyed
 * by the static Key objects below rather than by raw strings.
 */
public class Settings extends ValueMap {

	/**
	 * Sentinel for LANGUAGE; getLocale maps it to the JVM default locale instead of building a
	 * Locale from the text.
	 */
	public static final String LANG_SYSTEM = "system"; //$NON-NLS-1$
			
	public static final String TAB_FILE = "TAB_FILE";
	public static final String TAB_OBJECT = "TAB_OBJECT";
	public static final String TAB_TASK = "TAB_TASK";
	public static final String TAB_BREAKPOINT = "TAB_BREAKPOINT";
	public static final String TAB_SEARCH = "TAB_SEARCH";
	
	/**
	 * Window states line up with java.awt.Frame extended-state bits, so MAXIMIZED_BOTH equals
	 * MAXIMIZED_HORIZ | MAXIMIZED_VERT, and NORMAL matches WINDOW_MAXIMIZED's default of 0.
	 */
	public static final int NORMAL = 0;
	public static final int MAXIMIZED_HORIZ = Frame.MAXIMIZED_HORIZ;
	public static final int MAXIMIZED_VERT = Frame.MAXIMIZED_VERT;
	public static final int MAXIMIZED_BOTH = Frame.MAXIMIZED_BOTH;
	
	public static final int GD_CANVAS_TYPE_DEFAULT = 0;
	public static final int GD_CANVAS_TYPE_CUSTOM = 1;
	public static final int GD_CANVAS_TYPE_AUTO = 2;
	
	public static final int GD_ZOOM_TYPE_FIT_CANVAS = 0;
	public static final int GD_ZOOM_TYPE_FIT_WIDTH = 1;
	public static final int GD_ZOOM_TYPE_FIT_100 = 2;
	public static final int GD_ZOOM_TYPE_FIT_CUSTOM = 3;
	
	public static final String FILE_SORT_BY_NAME = "name"; 
	public static final String FILE_SORT_BY_TYPE = "type";
	
	public static final String PRESENTATION_FLAT = "flat";
	public static final String PRESENTATION_HIERARCHICAL = "hierarchical";
	
	public static final int POSITION_WORK_AREA = 0;
	public static final int POSITION_CONTROL_UPPER = 1;
	public static final int POSITION_CONTROL_LOWER = 2;
	
	public static final int POSITION_BORDER_NORTH = 0;
	public static final int POSITION_BORDER_EAST = 1;
	public static final int POSITION_BORDER_SOUTH = 2;
	public static final int POSITION_BORDER_WEST = 3;
	
	public static final String PROJECT_R_RESTART_YES = "yes";
	public static final String PROJECT_R_RESTART_NO = "no";
	public static final String PROJECT_R_RESTART_ASK = "ask";
	
	public static final String OPEN_TYPE_TAB = "tab";
	public static final String OPEN_TYPE_SYSTEM_EDITOR = "system";
	public static final String OPEN_TYPE_CHOOSE = "choose";
	
	public static final String NODE_OPEN_MODE_NEW_TAB = "new_tab";
	public static final String NODE_OPEN_MODE_CURRENT_TAB = "current_tab";
	
	/**
	 * Defaults to the running version string, so a freshly created Settings reports the current
	 * version until a stored value replaces it.
	 */
	public static final StrKey VERSION = StrKey.builder("VERSION", "")
			.setDefaultValue(RflowVersion.get().toString())
			.build();
	
	public static final StrKey R_HOME = StrKey.builder("R_HOME", "")
			.setDefaultValue("")
			.build();
	
	public static final StrKey R_OPTIONS = StrKey.builder("R_OPTIONS", "")
			.setDefaultValue("--no-environ --no-init-file --no-restore")
			.build();
	
	public static final BoolKey IS_AUTO_UPDATE = BoolKey.builder("IS_AUTO_UPDATE", "")
			.setDefaultValue(false)
			.build();
	
	public static final StrKey DEFAULT_WORKING_DIRECTORY = StrKey.builder("DEFAULT_WORKING_DIRECTORY", "")
			.setDefaultValue("")
			.build();
	
	public static final StrKey LANGUAGE = StrKey.builder("LANGUAGE", "")
			.setDefaultValue(LANG_SYSTEM)
			.build();
	
	public static final BoolKey USE_CONSOLE_BUFFER = BoolKey.builder("USE_CONSOLE_BUFFER", "")
			.setDefaultValue(true)
			.build();
	
	public static final IntKey CONSOLE_MAX_CHARS = IntKey.builder("CONSOLE_MAX_CHARS", "")
			.setDefaultValue(65000)
			.build();
	
	/**
	 * The legacy UNVISIBLE_TABS entry fills this list, split on "::" by toStringList.
	 */
	public static final ListKey<String> INVISIBLE_TABS = ListKey.builder("INVISIBLE_TABS", "", StrKey.builder("INVISIBLE_TAB", "").build()).build();
	
	/**
	 * Stores one of the two NODE_OPEN_MODE_* strings; isOpenModeCurrentTab compares the stored
	 * value against NODE_OPEN_MODE_CURRENT_TAB.
	 */
	public static final RadioButtonKey NODE_OPEN_MODE = RadioButtonKey.builder("NODE_OPEN_MODE", Messages.getString("Setting.OpenMode.title"))
			.setValuesAndLabels(
					NODE_OPEN_MODE_CURRENT_TAB, Messages.getString("Setting.OpenMode.current_tab"),
					NODE_OPEN_MODE_NEW_TAB, Messages.getString("Setting.OpenMode.new_tab"))
			.noLabel()
			.build();
	
	public static final ListKey<String> EDITORS = ListKey.builder("EDITORS", "", StrKey.builder("EDITOR", "").build()).build();
	
	@Deprecated
	public static final BoolKey SEND_LOG = BoolKey.builder("SEND_LOG", "")
			.setDefaultValue(false)
			.build();
	
	public static final StrKey USER_ID = StrKey.builder("USER_ID", "")
			.setDefaultValue("")
			.build();
	
	public static final BoolKey AUTO_SELECT_ITEM = BoolKey.builder("AUTO_SELECT_ITEM", Messages.getString("Setting.auto_select_item"))
			.noLabel()
			.setDefaultValue(true)
			.build();
	
	public static final BoolKey USE_RFLOW_VIEW = BoolKey.builder("USE_RFLOW_VIEW", Messages.getString("Setting.use_rflow_view"))
			.noLabel()
			.setDefaultValue(true)
			.build();
	
	public static final DoubleKey BASIC_FONT_SIZE = 
			DoubleKey.builder("BASIC_FONT_SIZE", "")
			.setDefaultValue(12.0)
			.build();
	
	public static final DoubleKey CODE_FONT_SIZE = 
			DoubleKey.builder("CODE_FONT_SIZE", "")
			.setDefaultValue(12.0)
			.build();
	
	public static final StrKey CODE_FONT_FAMILY = StrKey.builder("CODE_FONT_FAMILY", "")
			.setDefaultValue("Monospaced")
			.build();
	
	public static final DoubleKey DATA_FONT_SIZE = 
			DoubleKey.builder("DATA_FONT_SIZE", "")
			.setDefaultValue(12.0)
			.build();
	
	public static final DoubleKey HELP_FONT_SCALE = 
			DoubleKey.builder("HELP_FONT_SCALE", "")
			.setDefaultValue(1.0)
			.build();
	
	public static final IntKey TOOLBAR_LOCATION =
			IntKey.builder("TOOLBAR_LOCATION", "")
			.setDefaultValue(0)
			.build();
	
	public static final BoolKey TOOLBAR_SMALL_ICON = 
			BoolKey.builder("TOOLBAR_SMALL_ICON", "")
			.setDefaultValue(false)
			.build();
	public static final BoolKey TOOLBAR_HIDE_LABEL = 
			BoolKey.builder("TOOLBAR_HIDE_LABEL", "")
			.setDefaultValue(false)
			.build();
	
	public static final BoolKey EDITOR_LINE_WRAP = 
			BoolKey.builder("EDITOR_LINE_WRAP", "")
			.setDefaultValue(true)
			.build();
	
	public static final BoolKey EDITOR_WHITESPACES = 
			BoolKey.builder("EDITOR_WHITESPACES", "")
			.setDefaultValue(false)
			.build();
	
	public static final BoolKey R_EDITOR_LINE_WRAP = 
			BoolKey.builder("R_EDITOR_LINE_WRAP", "")
			.setDefaultValue(true)
			.build();
	
	public static final BoolKey R_EDITOR_WHITESPACES = 
			BoolKey.builder("R_EDITOR_WHITESPACES", "")
			.setDefaultValue(false)
			.build();
	
	public static final BoolKey R_CODE_PARENS_AND_QUOTES = 
			BoolKey.builder("R_CODE_PARENS_AND_QUOTES", Messages.getString("Setting.insert_matching_brackets"))
			.setDefaultValue(true)
			.setLabelPosition("none")
			.build();
	
	public static final BoolKey R_CODE_AUTO_INDENT = 
			BoolKey.builder("R_CODE_AUTO_INDENT", Messages.getString("Setting.auto_indent"))
			.setDefaultValue(true)
			.setLabelPosition("none")
			.build();
	
	public static final BoolKey SHOW_HIDDEN_FILES = 
			BoolKey.builder("SHOW_HIDDEN_FILES", "")
			.setDefaultValue(false)
			.build();
	
	public static final StrKey CRAN_MIRROR = StrKey.builder("CRAN_MIRROR", "")
			.setDefaultValue("")
			.build();
	
	public static final IntKey APP_SERVER_PORT = IntKey.builder("APP_SERVER_PORT", "")
			.setDefaultValue(0)
			.build();
	
	public static final IntKey R_SERVER_PORT = IntKey.builder("R_SERVER_PORT", "")
			.setDefaultValue(0)
			.build();
	
	public static final BoolKey CREATE_R_SERVER = BoolKey.builder("CREATE_R_SERVER", "")
			.setDefaultValue(true)
			.build();
	
	/**
	 * Expected to hold one of PROJECT_R_RESTART_YES, _NO or _ASK; nothing here checks the stored
	 * text against them.
	 */
	public static final StrKey PROJECT_R_RESTART = StrKey.builder("PROJECT_R_RESTART", "")
			.setDefaultValue(PROJECT_R_RESTART_YES)
			.build();
	
	public static final BoolKey FIRST_GUIDE_NOTIFICATION = BoolKey.builder("FIRST_GUIDE_NOTIFICATION", "")
			.setDefaultValue(true)
			.build();

	/**
	 * load() raises this to the running version whenever the running version is newer, so it never
	 * moves backwards on load.
	 */
	public static final StrKey CHECKED_VERSION = StrKey.builder("CHECKED_VERSION", "")
			.setDefaultValue(RflowVersion.get().toString())
			.build();
	
	public static final BoolKey IS_FIRST = BoolKey.builder("IS_FIRST", "")
			.setDefaultValue(true)
			.build();
	
	@Deprecated
	public static final StrKey LAST_UPLOAD = StrKey.builder("LAST_UPLOAD", "")
			.setDefaultValue("")
			.build();
	
	/**
	 * Legacy migration fills this from a "::"-joined string, e.g. "800::600" becomes [800, 600];
	 * WINDOW_LOCATION is filled the same way.
	 */
	public static final ListKey<Integer> WINDOW_SIZE = ListKey.builder("WINDOW_SIZE", "", IntKey.builder("size", "").build()).build();
	
	public static final ListKey<Integer> WINDOW_LOCATION = ListKey.builder("WINDOW_LOCATION", "", IntKey.builder("point", "").build()).build();
	
	public static final IntKey WINDOW_MAXIMIZED = IntKey.builder("WINDOW_MAXIMIZED", "")
			.setDefaultValue(0)
			.build();
	
	/**
	 * The SPLIT_* ratios are meant to be read through getRatio, which replaces a stored value
	 * outside 0..1 with the key's default.
	 */
	public static final DoubleKey SPLIT_MAIN = DoubleKey.builder("SPLIT_MAIN", "")
			.setDefaultValue(0.4)
			.build();
	
	public static final DoubleKey SPLIT_CONTROL = DoubleKey.builder("SPLIT_CONTROL", "")
			.setDefaultValue(0.64)
			.build();
	
	public static final DoubleKey SPLIT_FILE = DoubleKey.builder("SPLIT_FILE", "")
			.setDefaultValue(0.35)
			.build();
	
	public static final DoubleKey SPLIT_ROBJECT = DoubleKey.builder("SPLIT_ROBJECT", "")
			.setDefaultValue(0.35)
			.build();
	
	public static final BoolKey SHOW_HIERARCHY = BoolKey.builder("SHOW_HIERARCHY", "")
			.setDefaultValue(false)
			.build();
	
	public static final IntKey HIERARCHY_SPLIT =
			IntKey.builder("HIERARCHY_SPLIT", "")
			.setDefaultValue(200)
			.build();
	
	public static final IntKey POSITION_HELP =
			IntKey.builder("POSITION_HELP", "")
			.setDefaultValue(1)
			.build();
	
	public static final IntKey POSITION_GD =
			IntKey.builder("POSITION_GD", "")
			.setDefaultValue(1)
			.build();
	
	/**
	 * The default "type" is the same text as FILE_SORT_BY_TYPE.
	 */
	public static final StrKey FILE_TREE_SORT = StrKey.builder("FILE_TREE_SORT", "")
			.setDefaultValue("type")
			.build();
	
	public static final StrKey ROBJECT_TREE_PRESENTATION =
			StrKey.builder("ROBJECT_TREE_PRESENTATION", "")
			.setDefaultValue(PRESENTATION_HIERARCHICAL)
			.build();
	
	public static final BoolKey RESTORE_SESSION = BoolKey.builder("RESTORE_SESSION", "")
			.setDefaultValue(true)
			.build();
	
	/**
	 * The empty default cannot be parsed by Level.parse, so getLogConsoleLevel returns Level.OFF
	 * until a level name is stored.
	 */
	public static final StrKey LOG_CONSOLE_LEVEL = StrKey.builder("LOG_CONSOLE_LEVEL", "")
			.setDefaultValue("")
			.build();
	
	public static final BoolKey PREVIEW_AUTO_REFRESH = BoolKey.builder("PREVIEW_AUTO_REFRESH", "")
			.setDefaultValue(Boolean.TRUE)
			.build();
	
	/**
	 * Nested settings map whose default is a fresh GDSettings; getGDSettings casts the stored
	 * value back to GDSettings.
	 */
	public static final ValueMapKey GD_SETTINGS = ValueMapKey.builder("GD_SETTINGS", "", new GDSettings())
			.build();
	
	public static final StrKey JRI_PATH = StrKey.builder("JRI_PATH", "")
			.setDefaultValue("")
			.build();
	
	public static final BoolKey CHECK_ERROR = BoolKey.builder("CHECK_ERROR", "")
			.setDefaultValue(true)
			.build();
	
	public static final BoolKey USE_GRID = BoolKey.builder("USE_GRID", "")
			.setDefaultValue(true)
			.build();
	public static final IntKey GRID_DISTANCE2 = IntKey.builder("GRID_DISTANCE2", "")
			.setDefaultValue(10)
			.build();
	
	public static final BoolKey USE_CACHE_BACKUP = BoolKey.builder("USE_CACHE_BACKUP", "")
			.setDefaultValue(true)
			.build();
	
	public static final StrKey CONSOLE_FONT_FAMILY = StrKey.builder("CONSOLE_FONT_FAMILY", "")
			.setDefaultValue("Monospaced")
			.build();

	public static final IntKey CONSOLE_FONT_SIZE = IntKey.builder("CONSOLE_FONT_SIZE", "")
			.setDefaultValue(12)
			.build();
	
	public static final DoubleKey CONSOLE_LINE_SPACING =
			DoubleKey.builder("CONSOLE_LINE_SPACING", "")
			.setDefaultValue(0.0)
			.build();
	
	public static final LongKey CONSOLE_NOTIFY_TIME = 
			LongKey.builder("CONSOLE_NOTIFY_TIME", "")
			.setDefaultValue(1000L)
			.build();
	
	public static final StrKey FONT_FAMILY = StrKey.builder("FONT_FAMILY", "")
			.setDefaultValue("Dialog")
			.build();
	
	public static final IntKey FONT_SIZE = IntKey.builder("FONT_SIZE", "")
			.setDefaultValue(12)
			.build();
	
	public static final BoolKey AUTO_BACKUP = BoolKey.builder("AUTO_BACKUP", "")
			.setDefaultValue(true)
			.build();
	public static final IntKey AUTO_BACKUP_INTERVAL = IntKey.builder("AUTO_BACKUP_INTERVAL", "")
			.setDefaultValue(10)
			.build();
	public static final IntKey BACKUP_SIZE = IntKey.builder("BACKUP_SIZE", "")
			.setDefaultValue(1024)
			.build();
	
	public static final IntKey MAX_PATH = IntKey.builder("MAX_PATH", "")
			.setDefaultValue(255)
			.build();
	/**
	 * The first factor is a long literal, so the product 25165824 is computed in long arithmetic.
	 */
	public static final LongKey STACK_SIZE = LongKey.builder("STACK_SIZE", "")
			.setDefaultValue(1024L * 1024 * 24)
			.build();
	
	/**
	 * Maps a file extension (without the dot) to an OPEN_TYPE_* string; each element defaults to
	 * OPEN_TYPE_TAB.
	 */
	public static final MapKey<String> OPEN_TYPES = MapKey.builder("OPEN_TYPES", "", StrKey.builder("type", "").setDefaultValue(OPEN_TYPE_TAB).build()).build();
	
	/**
	 * registerAllKeys must run before anything else, because getKey lookups and typed puts rely on
	 * the registered keys.
	 */
	public Settings() {
		super();
		registerAllKeys();
	}
	
	/**
	 * Starts from the registered defaults, then overlays whatever the legacy settings object
	 * holds.
	 */
	public Settings(OldSettings old) {
		this();
		setValues(old);
	}
	
	/**
	 * Copies every legacy key whose string id matches a registered key. The four list-valued keys
	 * are removed first because they hold "::"-joined strings, not values of the new key's type.
	 */
	private void setValues(OldSettings old) {
		Set<OldSettings.Key> keys = Sets.newHashSet(OldSettings.Key.values());
		keys.remove(OldSettings.Key.UNVISIBLE_TABS);
		keys.remove(OldSettings.Key.EDITOR);
		keys.remove(OldSettings.Key.WINDOW_SIZE);
		keys.remove(OldSettings.Key.WINDOW_LOCATION);
		for (OldSettings.Key oldKey : keys) {
			Key key = getKey(oldKey.getKeyString());
			// Legacy keys that have no counterpart id are skipped.
			if (key == null) continue;
			Object value = old.getProperty(oldKey);
			// Legacy floats are widened to Double so they match DoubleKey values.
			if (value instanceof Float) value = ((Float)value).doubleValue();
			putValue(key, value);
		}
		toStringList(old, OldSettings.Key.UNVISIBLE_TABS, INVISIBLE_TABS);
		toStringList(old, OldSettings.Key.EDITOR, EDITORS);
		toIntegerList(old, OldSettings.Key.WINDOW_SIZE, WINDOW_SIZE);
		toIntegerList(old, OldSettings.Key.WINDOW_LOCATION, WINDOW_LOCATION);
		GDSettings gd = getGDSettings();
		// Any exception, such as a ClassCastException from these casts, ends the copy, and the GD
		// fields after the failing line keep their defaults.
		try {
			gd.setFixAspectRatio((Boolean)old.getProperty(OldSettings.Key.GD_CANVAS_FIX_ASPECT_RATIO));
			gd.setFitCanvasSize((Boolean)old.getProperty(OldSettings.Key.GD_FIT_CANVASIZE));
			gd.setSaveType((String)old.getProperty(OldSettings.Key.GD_SAVE_TYPE));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Expects a non-null String. An empty string leaves the key at its current value; otherwise
	 * "a::b" becomes ["a", "b"].
	 */
	private void toStringList(OldSettings old, OldSettings.Key oldKey, ListKey<String> newKey) {
		String value = (String)old.getProperty(oldKey);
		if (!value.isEmpty()) {
			putValue(newKey, Lists.newArrayList(value.split("::"))); //$NON-NLS-1$
		}
	}
	
	/**
	 * Parses each "::"-separated part as an Integer. The list is fully built before putValue, so
	 * one bad part such as "100::x" throws NumberFormatException, prints the stack trace and
	 * leaves the key unchanged.
	 */
	private void toIntegerList(OldSettings old, OldSettings.Key oldKey, ListKey<Integer> newKey) {
		String[] ss;
		String value = (String)old.getProperty(oldKey);
		if (!value.isEmpty()) {
			ss = value.split("::"); //$NON-NLS-1$
			try {
				putValue(newKey, Arrays.stream(ss).map((s) -> Integer.valueOf(s)).collect(Collectors.toList()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Mirrors load(): the legacy file only counts when the active settings path is the default
	 * one, because load migrates only in that case.
	 */
	public boolean fileExists() {
		File settings = UserFolder.getUserSettings();
		if (settings.exists()) return true;
		if (!settings.equals(UserFolder.getDefaultUserSettings())) return false;
		return UserFolder.getOldUserSettings().exists();
	}
	
	/**
	 * The YAML file takes priority. The legacy file is read and migrated only when no YAML file
	 * exists and the active path is the default one. A custom path with no file leaves every key
	 * at its default.
	 */
	public void load() throws IOException {
		File settings = UserFolder.getUserSettings();
		if (settings.exists()) {
			loadFromYaml(settings);
		} else if (settings.equals(UserFolder.getDefaultUserSettings())) {
			File old = UserFolder.getOldUserSettings();
			if (old.exists()) {
				OldSettings oldSettings = OldSettings.defaultSetting();
				PropertiesUtility.load(oldSettings, old);
				setValues(oldSettings);
			}
		}
		// Runs even when nothing was loaded, but then CHECKED_VERSION already holds the running
		// version from its default.
		if (RflowVersion.get().isNewerThan(getValue(CHECKED_VERSION))) {
			putValue(CHECKED_VERSION, RflowVersion.get().toString());
		}
	}
	
	/**
	 * Always writes YAML to the active path, so after a legacy migration the first save produces
	 * the new format.
	 */
	public void save() throws IOException {
		storeToYaml(UserFolder.getUserSettings());
	}
	
	public GDSettings getGDSettings() {
		return (GDSettings) getValue(GD_SETTINGS);
	}
	
	/**
	 * FilenameUtils returns the text after the last dot, keeping its case: "report.Rmd" gives
	 * "Rmd", and a name with no dot gives "". The path must have a file name, since getFileName()
	 * is dereferenced.
	 */
	public String getFileOpenType(Path file) {
		String ext = FilenameUtils.getExtension(file.getFileName().toString());
		return getValue(OPEN_TYPES).get(ext);
	}
	
	/**
	 * Uses the same extension rule as getFileOpenType, so files sharing an extension share one
	 * entry.
	 */
	public void setFileOpenType(Path file, String type) {
		String ext = FilenameUtils.getExtension(file.getFileName().toString());
		getValue(OPEN_TYPES).put(ext, type);
	}
	
	public boolean isOpenModeCurrentTab() {
		return getValue(NODE_OPEN_MODE).equals(NODE_OPEN_MODE_CURRENT_TAB);
	}
	
	/**
	 * Level.parse accepts level names like "INFO" or integer strings like "800"; any failure,
	 * including the empty default, falls back to Level.OFF.
	 */
	public Level getLogConsoleLevel() {
		try {
			return Level.parse(getValue(LOG_CONSOLE_LEVEL));
		} catch (Exception e) {
			return Level.OFF;
		}
	}
	
	/**
	 * With the empty default this is new File(""), a relative empty path; setUpDefaults replaces
	 * it with an absolute directory.
	 */
	public File getDefaultWorkingDir() {
		return new File(getValue(DEFAULT_WORKING_DIRECTORY));
	}
	
	/**
	 * Bounds are inclusive: 0.0 and 1.0 are returned as stored, while 1.3 for SPLIT_MAIN yields
	 * its default 0.4.
	 */
	public Double getRatio(DoubleKey key) {
		Double v = getValue(key);
		if (v < 0.0 || v > 1.0) {
			return key.getDefaultValue();
		} else {
			return v;
		}
	}
	
	/**
	 * Overwrites the working directory and the auto-update flag unconditionally. The CRAN mirror
	 * is filled only when still empty, taking the second column of the first row RSupport returns
	 * for the R_HOME environment variable. A null or empty result leaves it empty.
	 */
	public void setUpDefaults() {
		putValue(DEFAULT_WORKING_DIRECTORY, UserFolder.getUserWorkingDir().getAbsolutePath());
		putValue(IS_AUTO_UPDATE, Boolean.TRUE);
		if (getValue(CRAN_MIRROR).isEmpty()) {
			List<String[]> cranMirrors = RSupport.getCranMirrors(System.getenv("R_HOME")); //$NON-NLS-1$
			if (cranMirrors != null) {
				String mirror = cranMirrors.isEmpty() ? null : cranMirrors.get(0)[1];
				if (mirror != null) putValue(CRAN_MIRROR, mirror);
			}
		}	
	}
	
	/**
	 * Any other text is used directly as a language code, e.g. "ja" gives new Locale("ja"), with
	 * no check that the code is valid.
	 */
	public Locale getLocale() {
		String languageId = getValue(LANGUAGE);
		if (languageId.equals(LANG_SYSTEM)) return Locale.getDefault();
		return new Locale(languageId);
	}

	public static Settings defaultSetting() {
		return new Settings();
	}
	
	/**
	 * Compares this instance's four values with the other's and returns true at the first
	 * difference. Values in this instance must be non-null, since equals is called on them.
	 */
	public boolean checkRestartRequired(Settings settings) {
		for (Key key: new Key[] {R_HOME, R_OPTIONS, CRAN_MIRROR, LANGUAGE}) {
			if (!getValue(key).equals(settings.getValue(key))) return true;
		}
		return false;
	}
	
	/**
	 * Takes every entry from the other settings, copying each value through key.copyValue so this
	 * instance keeps its own copies of the values. Null values stay null.
	 */
	public void setPropertyAll(Settings settings) {
		for (Map.Entry<Key<?>, Object> entry : settings.entrySet()) {
			Key key = entry.getKey();
			Object value = entry.getValue();
			putValue(key, value == null ? null : key.copyValue(value));
		}
	}
	
	/**
	 * Builds a YAML dump for logging. It skips no-save keys, null values, the working directory,
	 * R_HOME and the editor list. The LinkedHashMap keeps the entries in their iteration order.
	 */
	public String logValue() {		
		YamlEx yaml = new YamlEx();
		Map<String, Object> prop = new LinkedHashMap<>();
		for (Map.Entry<Key<?>, Object> entry : entrySet()) {
			Key key = entry.getKey();
			if (key.isNoSave()
					|| key == DEFAULT_WORKING_DIRECTORY
					|| key == R_HOME
					|| key == EDITORS) continue;
			Object value = entry.getValue();
			if (value == null) continue;
			prop.put(key.getId(), key.valueToYamlValue(yaml, value, false));
		}
		StringWriter sw = new StringWriter();
		yaml.dump(prop, sw);
		return sw.toString();
	}
}
