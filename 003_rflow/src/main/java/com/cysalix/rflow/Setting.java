/*
 * Defines the typed option keys of the user's settings, each with a value type and a default, and
 * a property store that tells listeners when a value changes. Every write through
 * setProperty(String, String) goes to the superclass first and then fires a change event with the
 * previous and new value, under the object's lock. Both global listeners and listeners tied to one
 * property name receive that event. defaultSetting and update pass the whole Key list to inherited
 * helpers, and copy builds a fresh instance filled from this one.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.util.TypeDefProperties;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;

/**
 * ユーザーの設定(オプション)クラスです.オプション項目情報を格納します.
 *
 */
public class Setting extends TypeDefProperties {
	/**
	 * Each constant pairs a value type with the default used for that key; getKeyString returns
	 * the constant's name, which is also the property name listeners are registered under.
	 */
	public enum Key implements TypeDefProperties.Key {
		R_HOME(TypeDefProperties.Type.STRING, ""),
		USE_LIBLARY_PACK(TypeDefProperties.Type.BOOLEAN, true),
		CHECKED_VERSION(TypeDefProperties.Type.STRING, "0.3.1"),
		IS_FIRST(TypeDefProperties.Type.BOOLEAN, true),
		IS_AUTO_UPDATE(TypeDefProperties.Type.BOOLEAN, false),
		DEFAULT_WORKING_DIRECTORY(TypeDefProperties.Type.STRING, ""),
		/**
		 * Evaluated once when the enum initialises, so this default follows the JVM locale at that
		 * moment, not later Locale.setDefault calls.
		 */
		LANGUAGE(TypeDefProperties.Type.STRING, Locale.getDefault().getLanguage()),
		USE_GRID(TypeDefProperties.Type.BOOLEAN, true),
		GRID_DISTANCE(TypeDefProperties.Type.INTEGER, 10),
		USE_CONSOLE_BUFFER(TypeDefProperties.Type.BOOLEAN, true),
		MAX_PATH(TypeDefProperties.Type.INTEGER, 255),
		;

		private Object defaultValue;
		private TypeDefProperties.Type type;

		Key(TypeDefProperties.Type type, Object defaultValue) {
			this.defaultValue = defaultValue;
			this.type = type;
		}

		public Object getDefaultValue() { return defaultValue; }

		public TypeDefProperties.Type getType() { return type; }

		public String getKeyString() { return toString(); }
	}

	public static Setting defaultSetting() {
		// The cast requires the inherited helper to hand back a Setting.
		return (Setting) setDefaultProperties(new Setting(), Key.values());
	}

	public void update() {
		update(Key.values());
	}

	public Setting copy() {
		// The new instance gets its own PropertyChangeSupport, so listeners registered on this
		// object are not carried over to the copy.
		Setting setting = new Setting();
		setting.setPropertyAll(this);
		return setting;
	}

	/**
	 * Events name this Setting as their source; the support keeps both global listeners and
	 * listeners tied to one property name.
	 */
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	@Override
	public synchronized Object setProperty(String key, String value) {
		Object o = super.setProperty(key, value);
		// PropertyChangeSupport skips the event when old and new values are equal and non-null, so
		// rewriting the same string notifies nobody; the old value is whatever the superclass
		// returned.
		changeSupport.firePropertyChange(key, o, value);
		return o;
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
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
	 * Registers under the constant's name, so the listener fires only for setProperty calls whose
	 * key string equals that name.
	 */
	public synchronized void addPropertyChangeListener(
			Key key, PropertyChangeListener listener) {
		addPropertyChangeListener(key.getKeyString(), listener);
	}

	public synchronized void addPropertyChangeListener(
			String propertyName, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public synchronized void removePropertyChangeListener(
			String propertyName, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public synchronized PropertyChangeListener[] getPropertyChangeListeners(
			String propertyName) {
		return changeSupport.getPropertyChangeListeners(propertyName);
	}
}
