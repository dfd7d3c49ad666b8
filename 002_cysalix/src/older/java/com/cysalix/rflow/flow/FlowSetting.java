/*
 * Typed per-flow settings for folder, grid use and grid spacing, each with a declared type and a
 * default value. createDefaultSettings fills in these defaults, then takes both grid values from
 * the application-wide setting, so a new flow starts with the global grid choice.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.Setting;
import com.cysalix.rflow.util.TypeDefProperties;

public class FlowSetting extends TypeDefProperties {

	public static enum Key implements TypeDefProperties.Key {

		FOLDER(Type.STRING, ";"),
		USE_GRID(Type.BOOLEAN, true),
		GRID_DISTANCE(Type.INTEGER, 10);

		private Object defaultValue;
		private Type type;

		private Key(Type type, Object defaultValue) {
			this.defaultValue = defaultValue;
			this.type = type;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}
		public Type getType() {
			return type;
		}

		/**
		 * The key string is the constant's name, for example GRID_DISTANCE.
		 */
		public String getKeyString() {
			return toString();
		}
	}


	public static FlowSetting createDefaultSettings() {
		FlowSetting def = (FlowSetting)setDefaultProperties(new FlowSetting(), Key.values());
		def.setProperty(FlowSetting.Key.USE_GRID, Rflow.setting.getProperty(Setting.Key.USE_GRID));
		def.setProperty(FlowSetting.Key.GRID_DISTANCE, Rflow.setting.getProperty(Setting.Key.GRID_DISTANCE));
		return def;
	}

	public void update() {
		update(Key.values());
		
	}

	/**
	 * Builds a new instance and fills it with all of this one's properties.
	 */
	public FlowSetting copy() {
		FlowSetting setting = new FlowSetting();
		setting.setPropertyAll(this);
		return setting;
	}
}
