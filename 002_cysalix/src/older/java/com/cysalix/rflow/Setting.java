/*
 * Holds application settings as typed properties keyed by the Key enum, where each constant
 * carries its type and default value. defaultSetting fills a new instance with every default. Each
 * setProperty(String, String) call notifies listeners registered for all properties or for that
 * key name. update refreshes every key and raises CHECKED_VERSION to at least 1.0.7 using
 * RflowUtil.checkVersion.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.util.TypeDefProperties;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;

/**
 * 環境設定を表すDTOクラス
 *
 */
public class Setting extends TypeDefProperties {

    /**
     * 設定キー
     */
    public static enum Key implements TypeDefProperties.Key {

        /**
         * Rのインストールパス
         */
        R_HOME(Type.STRING, ""),
        /**
         * 追加されたRライブラリを使用する
         */
        USE_LIBLARY_PACK(Type.BOOLEAN, true),
        /**
         * 確認したバージョン
         */
        CHECKED_VERSION(Type.STRING, "1.0.7"),
        /**
         * 初回起動
         */
        IS_FIRST(Type.BOOLEAN, true),
        /**
         * 自動更新
         */
        IS_AUTO_UPDATE(Type.BOOLEAN, true),
        /**
         * デフォルトのワーキングディレクトリ
         */
        DEFAULT_WORKING_DIRECTORY(Type.STRING, ""),
        /**
         * 言語
         */
        LANGUAGE(Type.STRING, LANG_SYSTEM),
        /**
         * エラーチェック
         */
        CHECK_ERROR(Type.BOOLEAN, true),
        /**
         * グリッドを使用
         */
        USE_GRID(Type.BOOLEAN, true),
        /**
         * グリッド間隔
         */
        GRID_DISTANCE(Type.INTEGER, 10),
        /**
         * コンソールバッファを使用する
         */
        USE_CONSOLE_BUFFER(Type.BOOLEAN, true),
        /**
         * キャッシュバックアップ
         */
        USE_CACHE_BACKUP(Type.BOOLEAN, true),
        /**
         * 自動バックアップ
         */
        AUTO_BACKUP(Type.BOOLEAN, true),
        /**
         * 自動バックアップを行う間隔（分）
         */
        AUTO_BACKUP_INTERVAL(Type.INTEGER, 60),
        /**
         * 最大パス
         */
        MAX_PATH(Type.INTEGER, 255);
        /**
         * The default is boxed to match type, for example Integer 10 for GRID_DISTANCE and Boolean
         * true for the flags.
         */
        private Object defaultValue;
        private Type type;

        Key(Type type, Object defaultValue) {
            this.defaultValue = defaultValue;
            this.type = type;
        }

        @Override
        public Object getDefaultValue() {
            return defaultValue;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public String getKeyString() {
            // The stored key is the constant's name, such as "R_HOME". Renaming a constant
            // therefore changes the persisted key and the property name that listeners filter on.
            return toString();
        }
    }
    /**
     * Each instance owns its own support object with itself as the event source.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * This sentinel value for LANGUAGE means "use the JVM default locale" instead of a language
     * code.
     */
    public final static String LANG_SYSTEM = "system";

    /**
     * ロケールの取得
     */
    public Locale getLocale() {
        String locale = (String) getProperty(Key.LANGUAGE);
        if (locale.equals(LANG_SYSTEM)) {
            return Locale.getDefault();
        }
        // Any other value is used as a language code, so "ja" gives new Locale("ja").
        return new Locale(locale);
    }

    /**
     * デフォルト設定値の生成。
     *
     * @return デフォルト設定値
     */
    public static Setting defaultSetting() {
        // The result of setDefaultProperties is cast back to Setting.
        return (Setting) setDefaultProperties(new Setting(), Key.values());
    }

    /**
     * 設定の内容を更新
     */
    public void update() {
        update(Key.values());
        // A stored "1.0.5" is earlier, so it is raised to "1.0.7". "1.1.0" is kept, and an
        // unparseable value is also kept because checkVersion then returns false.
        if (RflowUtil.checkVersion((String) getProperty(Key.CHECKED_VERSION), "1.0.7")) {
            setProperty(Key.CHECKED_VERSION, "1.0.7");
        }
    }

    public Setting copy() {
        Setting setting = new Setting();
        // The copy has its own change support, so registered listeners are not carried over.
        setting.setPropertyAll(this);
        return setting;
    }

    @Override
    public synchronized Object setProperty(String key, String value) {
        // The value returned by the superclass is passed as the old value. PropertyChangeSupport
        // fires nothing when old and new values are equal and non-null.
        Object o = super.setProperty(key, value);
        // Listeners run inside this synchronized method, while the instance lock is held.
        changeSupport.firePropertyChange(key, o, value);
        return o;
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized PropertyChangeListener[] getPropertyChangeListeners() {
        return changeSupport.getPropertyChangeListeners();
    }

    public synchronized void addPropertyChangeListener(Key key, PropertyChangeListener listener) {
        // The enum name is used so that these listeners match events fired under the same key
        // string.
        addPropertyChangeListener(key.getKeyString(), listener);
    }

    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public synchronized PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
        // Returns only the listeners registered for that one property name, not the general ones.
        return changeSupport.getPropertyChangeListeners(propertyName);
    }
}
