/*
 * Holds the application's typed settings, one per Key constant, each with a type and a default.
 * Values live in the inherited property store. The overridden string setter announces each change
 * through a PropertyChangeSupport, so listeners can watch every key or a single key name. Helpers
 * derive the locale, the log level and the working directory from stored strings, fill first-run
 * defaults, raise the stored checked version, and compare two instances for settings that need a
 * restart. A separate in-memory map links file extensions to open types.
 */
package com.cysalix.rflow.core.base;

import com.cysalix.rflow.core.app.r.base.RSupport;
import com.cysalix.rflow.core.common.util.TypeDefProperties;

import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@Deprecated
public class OldSettings extends TypeDefProperties {
        /**
         * Each constant's name, returned by getKeyString through the enum's own toString, is the
         * property name. Renaming a constant therefore changes the stored key and the name that
         * key-specific listeners filter on.
         */
        public enum Key implements TypeDefProperties.Key {
                // properties for R runtime
                VERSION(Type.STRING, RflowVersion.get().toString()),
                R_HOME(Type.STRING, "", false),
                R_OPTIONS(Type.STRING, "--no-environ --no-init-file --no-restore"),
                JAVA_XMX(Type.STRING, "1024m"),
                // general settings
                IS_AUTO_UPDATE(Type.BOOLEAN, false),
                DEFAULT_WORKING_DIRECTORY(Type.STRING, "", false),
                LANGUAGE(Type.STRING, LANG_SYSTEM),
                // r console settings
                USE_CONSOLE_BUFFER(Type.BOOLEAN, true),
                CONSOLE_MAX_CHARS(Type.INTEGER, 65000),
                @Deprecated
                CONSOLE_INTERPRET_OBJECT(Type.BOOLEAN, true),
                @Deprecated
                CONSOLE_INTERPRET_HELP(Type.BOOLEAN, true),
                UNVISIBLE_TABS(Type.STRING, ""),
                EDITOR(Type.STRING, ""),
                SEND_LOG(Type.BOOLEAN, false),
                USER_ID(Type.STRING, ""),
                // font settings
                BASIC_FONT_SIZE(Type.FLOAT, 12F),
                CODE_FONT_SIZE(Type.FLOAT, 12F),
                CODE_FONT_FAMILY(Type.STRING, "Monospaced"),
                DATA_FONT_SIZE(Type.FLOAT, 12F),
                HELP_FONT_SIZE(Type.FLOAT, 14F),
                HELP_FONT_SCALE(Type.FLOAT, 1F),
                // editor settings
                TOOLBAR_LOCATION(Type.INTEGER, 0),
                TOOLBAR_SMALL_ICON(Type.BOOLEAN, false),
                TOOLBAR_HIDE_LABEL(Type.BOOLEAN, false),
                EDITOR_LINE_WRAP(Type.BOOLEAN, true),
                EDITOR_WHITESPACES(Type.BOOLEAN, false),
                R_EDITOR_LINE_WRAP(Type.BOOLEAN, true),
                R_EDITOR_WHITESPACES(Type.BOOLEAN, false),
                // file view settings
                SHOW_HIDDEN_FILES(Type.BOOLEAN, false),
                // package settings
                CRAN_MIRROR(Type.STRING, ""),
                @Deprecated
                SHOW_LOG_VIEW(Type.BOOLEAN, false),
                APP_SERVER_PORT(Type.INTEGER, 0),
                R_SERVER_PORT(Type.INTEGER, 0),
                CREATE_R_SERVER(Type.BOOLEAN, true),
                PROJECT_R_RESTART(Type.STRING, PROJECT_R_RESTART_YES),
                // system settings
                FIRST_GUIDE_NOTIFICATION(Type.BOOLEAN, true),
                CHECKED_VERSION(Type.STRING, RflowVersion.get().toString()),
                IS_FIRST(Type.BOOLEAN, true),
                LAST_UPLOAD(Type.STRING, ""),
                WINDOW_SIZE(Type.STRING, ""),
                WINDOW_LOCATION(Type.STRING, ""),
                WINDOW_MAXIMIZED(Type.INTEGER, 0),
                @Deprecated
                SPLIT_LOCATION(Type.INTEGER, 0),
                SPLIT_MAIN(Type.FLOAT, 0.4f),
                SPLIT_CONTROL(Type.FLOAT, 0.64f),
                SPLIT_FILE(Type.FLOAT, 0.35f),
                SPLIT_ROBJECT(Type.FLOAT, 0.35f),
                SHOW_HIERARCHY(Type.BOOLEAN, false),
                HIERARCHY_SPLIT(Type.INTEGER, 200),
                POSITION_HELP(Type.INTEGER, 1),
                // Graphic
                POSITION_GD(Type.INTEGER, 1),
                FILE_TREE_SORT(Type.STRING, FILE_SORT_BY_TYPE),
                ROBJECT_TREE_PRESENTATION(Type.STRING, PRESENTATION_HIERARCHICAL),
                // encoding & newline
                EXPORT_ENCODING(Type.STRING, ENCODING_DEFAULT),
                EXPORT_NEWLINE(Type.STRING, NEWLINE_DEFAULT),
                RESTORE_SESSION(Type.BOOLEAN, true),
                LOG_CONSOLE_LEVEL(Type.STRING, ""),
                @Deprecated
                GD_CANVAS_SIZE_TYPE(Type.INTEGER, GD_CANVAS_TYPE_AUTO),
                GD_CANVAS_SIZE(Type.STRING, ""),
                GD_CANVAS_FIX_ASPECT_RATIO(Type.BOOLEAN, false),
                @Deprecated
                GD_ZOOM_TYPE(Type.INTEGER, GD_ZOOM_TYPE_FIT_CUSTOM),
                GD_ZOOM(Type.DOUBLE, 1.0),
                GD_SAVE_TYPE(Type.STRING, ""),
                GD_FIT_CANVASIZE(Type.BOOLEAN, true),
                GD_PRE_ZOOM(Type.DOUBLE, 1.0),
                JRI_PATH(Type.STRING, ""),
                CHECK_ERROR(Type.BOOLEAN, true),
                USE_GRID(Type.BOOLEAN, true),
                GRID_DISTANCE2(Type.INTEGER, 10),
                USE_CACHE_BACKUP(Type.BOOLEAN, true),
                CONSOLE_FONT_FAMILY(Type.STRING, "Monospaced"),
                CONSOLE_FONT_SIZE(Type.INTEGER, 12),
                CONSOLE_LINE_SPACING(Type.FLOAT, 0f),
                CONSOLE_NOTIFY_TIME(Type.LONG, 1000L),
                FONT_FAMILY(Type.STRING, "Dialog"),
                FONT_SIZE(Type.INTEGER, 12),
                AUTO_BACKUP(Type.BOOLEAN, true),
                AUTO_BACKUP_INTERVAL(Type.INTEGER, 10),
                BACKUP_SIZE(Type.INTEGER, 1024),
                MAX_PATH(Type.INTEGER, 255),
                FONT_LIST(Type.STRING, ""),
                /**
                 * 24 × 1024 × 1024, computed as a long, gives 25,165,824.
                 */
                STACK_SIZE(Type.LONG, 24L * 1024 * 1024),
                ;

                private Object defaultValue;
                private Type type;
                private boolean log;

                private Key(Type type, Object defaultValue) {
                        this(type, defaultValue, true);
                }

                private Key(Type type, Object defaultValue, boolean log) {
                        this.defaultValue = defaultValue;
                        this.type = type;
                        this.log = log;
                }

                @Override
                public Object getDefaultValue() {
                        return defaultValue;
                }

                @Override
                public Type getType() {
                        return type;
                }

                /**
                 * Tells callers whether a setting's value may appear in logs. The two-argument
                 * constructor sets it to true, so only R_HOME and DEFAULT_WORKING_DIRECTORY answer
                 * false.
                 */
                public boolean canLog() {
                        return log;
                }

                @Override
                public String getKeyString() {
                        return toString();
                }
        }

        /**
         * Created with this object as the event source and shared by every listener method. An
         * instance made by copy gets its own, so listeners are never carried over.
         */
        private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

        public static final String LANG_SYSTEM = "system";

        /**
         * Both separators are the same two-character text; arrayEntry uses ENTRY_SEP.
         */
        public static final String EDITOR_SEP = "::";
        public static final String ENTRY_SEP = "::";

        public static final String TAB_FILE = "TAB_FILE";
        public static final String TAB_OBJECT = "TAB_OBJECT";
        public static final String TAB_TASK = "TAB_TASK";
        public static final String TAB_BREAKPOINT = "TAB_BREAKPOINT";
        public static final String TAB_SEARCH = "TAB_SEARCH";

        /**
         * NORMAL is 0 and the other three reuse the Frame state bits, matching the values kept in
         * WINDOW_MAXIMIZED, whose default 0 is NORMAL.
         */
        public static final int NORMAL = 0;
        public static final int MAXIMIZED_HORIZ = Frame.MAXIMIZED_HORIZ;
        public static final int MAXIMIZED_VERT = Frame.MAXIMIZED_VERT;
        public static final int MAXIMIZED_BOTH = Frame.MAXIMIZED_BOTH;

        public static final String ENCODING_DEFAULT = "SystemDefault";
        public static final String NEWLINE_DEFAULT = "SystemDefault";
        public static final String NEWLINE_CRLF = "CRLF";
        public static final String NEWLINE_CR = "CR";
        public static final String NEWLINE_LF = "LF";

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

        /**
         * Kept only in memory, outside the typed property store. It is keyed by the extension
         * without its dot and with case as given, so "R" and "r" are separate entries.
         */
        private Map<String, String> extensionToOpenType = new HashMap<>();

        /**
         * Returns null when no open type was recorded for the extension. A file with no extension
         * looks up the empty key, which all such files share.
         */
        public String getFileOpenType(Path file) {
                String ext = FilenameUtils.getExtension(file.getFileName().toString());
                return extensionToOpenType.get(ext);
        }

        public void setFileOpenType(Path file, String openType) {
                String ext = FilenameUtils.getExtension(file.getFileName().toString());
                extensionToOpenType.put(ext, openType);
        }

        /**
         * Joins the values with "::", e.g. arrayEntry("a", 3) gives "a::3"; StringUtils.join
         * writes null elements as empty text.
         */
        public static String arrayEntry(Object... values) {
                return StringUtils.join(values, ENTRY_SEP);
        }

        /**
         * Level.parse accepts a level name such as "INFO" or a number such as "800". The empty
         * default, or any text it rejects, ends in the catch and yields Level.OFF, so console
         * logging stays off until a level is stored.
         */
        public Level getLogConsoleLevel() {
                String levelName = (String) getProperty(Key.LOG_CONSOLE_LEVEL);
                try {
                        return Level.parse(levelName);
                } catch (Exception e) {
                        return Level.OFF;
                }
        }

        public File getDefaultWorkingDir() {
                return new File((String) getProperty(Key.DEFAULT_WORKING_DIRECTORY));
        }

        /**
         * Sets the working directory, auto update and log sending every time, then fills the CRAN
         * mirror only when it is still empty.
         */
        public void setUpDefaults() {
                setProperty(Key.DEFAULT_WORKING_DIRECTORY, UserFolder.getUserWorkingDir());
                setProperty(Key.IS_AUTO_UPDATE, true);
                setProperty(Key.SEND_LOG, true);
                if (((String) getProperty(Key.CRAN_MIRROR)).isEmpty()) {
                        // Reads the R_HOME environment variable, not the R_HOME setting. The
                        // mirror URL is column 1 of the first row, and a null or empty list leaves
                        // the setting unchanged.
                        List<String[]> mirrors = RSupport.getCranMirrors(System.getenv("R_HOME"));
                        if (mirrors != null) {
                                String url = mirrors.isEmpty() ? null : mirrors.get(0)[1];
                                if (url != null) {
                                        setProperty(Key.CRAN_MIRROR, url);
                                }
                        }
                }
        }

        public Locale getLocale() {
                String lang = (String) getProperty(Key.LANGUAGE);
                // The value "system" follows the JVM default locale. Anything else is used as a
                // language code, e.g. "ja" gives new Locale("ja") with no country.
                if (lang.equals(LANG_SYSTEM)) {
                        return Locale.getDefault();
                } else {
                        return new Locale(lang);
                }
        }

        /**
         * Passes every Key constant to setDefaultProperties on a fresh instance and casts the
         * result back.
         */
        public static OldSettings defaultSetting() {
                return (OldSettings) setDefaultProperties(new OldSettings(), Key.values());
        }

        public void update() {
                update(Key.values());
                // Only ever raises the checked version: a stored version that is equal or newer is
                // left alone.
                if (RflowVersion.get().isNewerThan(((String) getProperty(Key.CHECKED_VERSION)))) {
                        setProperty(Key.CHECKED_VERSION, RflowVersion.get().toString());
                }
        }

        /**
         * Returns true as soon as one of R_HOME, R_OPTIONS, CRAN_MIRROR or LANGUAGE differs, e.g.
         * LANGUAGE "system" against "ja". Changes to any other key return false. The comparison
         * calls equals on this object's value.
         */
        public boolean checkRestartRequired(OldSettings otherSetting) {
                Key[] restartKeys = {Key.R_HOME, Key.R_OPTIONS, Key.CRAN_MIRROR, Key.LANGUAGE};
                for (Key key: restartKeys) {
                        if (!getProperty(key).equals(otherSetting.getProperty(key))) {
                                return true;
                        }
                }
                return false;
        }

        /**
         * Properties are copied through setPropertyAll. The extension open-type map and the
         * listeners start empty in the copy because they are fields created fresh with each
         * instance.
         */
        public OldSettings copy() {
                OldSettings newSetting = new OldSettings();
                newSetting.setPropertyAll(this);
                return newSetting;
        }

        @Override
        public synchronized Object setProperty(String key, String value) {
                Object oldValue = super.setProperty(key, value);
                changeSupport.firePropertyChange(key, oldValue, value);
                return oldValue;
        }

        public synchronized void addPropertyChangeListener(
                PropertyChangeListener listener) {
            changeSupport.addPropertyChangeListener(listener);
        }

        public synchronized void removePropertyChangeListener(
                PropertyChangeListener listener) {
            changeSupport.removePropertyChangeListener(listener);
        }

        public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
            return changeSupport.getPropertyChangeListeners();
        }

        /**
         * The Key overloads delegate with the constant name, so a listener added here receives
         * only events whose property name is that key's name.
         */
        public synchronized void addPropertyChangeListener(Key key, PropertyChangeListener listener) {
                addPropertyChangeListener(key.getKeyString(), listener);
        }

        public synchronized void addPropertyChangeListener(String key, PropertyChangeListener listener) {
                changeSupport.addPropertyChangeListener(key, listener);
        }

        public synchronized void removePropertyChangeListener(Key key, PropertyChangeListener listener) {
                removePropertyChangeListener(key.getKeyString(), listener);
        }

        public synchronized void removePropertyChangeListener(String key, PropertyChangeListener listener) {
                changeSupport.removePropertyChangeListener(key, listener);
        }

        public synchronized PropertyChangeListener[] getPropertyChangeListeners(String key) {
                return changeSupport.getPropertyChangeListeners(key);
        }

}
