/*
 * Holds per-flow settings: grid use and grid spacing, each with a declared type and a default.
 * createDefaultSettings starts from those defaults, then copies the current values of the matching
 * global keys, so Rflow.setting must be set before it is called.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.util.TypeDefProperties;

public class FlowSetting extends TypeDefProperties {

	public enum Key implements TypeDefProperties.Key {
		USE_GRID(TypeDefProperties.Type.BOOLEAN, true), GRID_DISTANCE(TypeDefProperties.Type.INTEGER, 10);

		private Object defaultValue;
		private Type type;

		private Key(Type type, Object defaultValue) {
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
			// The key string is the enum constant's name, such as USE_GRID.
			return toString();
		}
	}

	public static FlowSetting createDefaultSettings() {
		FlowSetting def = (FlowSetting) setDefaultProperties(new FlowSetting(), FlowSetting.Key.values());
		def.setProperty(FlowSetting.Key.USE_GRID, Rflow.setting.getProperty(Setting.Key.USE_GRID));
		def.setProperty(FlowSetting.Key.GRID_DISTANCE, Rflow.setting.getProperty(Setting.Key.GRID_DISTANCE));
		return def;
	}

	public void update() {
		update(FlowSetting.Key.values());
	}

}
