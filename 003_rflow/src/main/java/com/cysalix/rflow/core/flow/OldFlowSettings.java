/*
 * Typed, deprecated per-project flow settings with keys for folder, grid use and grid distance,
 * each key carrying its value type and default. createDefaultSettings applies the key defaults and
 * then replaces both grid values with the application-wide settings.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.util.TypeDefProperties;

/**
 * <p>
 * 旧プロジェクトフローの設定を行うクラス。
 * <p>
 *
 *
 */
@Deprecated
public class OldFlowSettings extends TypeDefProperties {

	/**
	 * プロジェクト毎フロー設定キー
	 */
	public static enum Key implements TypeDefProperties.Key {
		/**
		 * Defaults: the folder is ";", the grid is on, and the grid distance is 10.
		 */
		FOLDER(Type.STRING, ";"),
		USE_GRID(Type.BOOLEAN, true),
		GRID_DISTANCE2(Type.INTEGER, 10);

		private Object defaultValue;
		private Type type;

		private Key(Type type, Object defaultValue) {

			this.defaultValue = defaultValue;
			this.type = type;
		}

		/**
		 * デフォルト値を取得
		 *
		 * @return デフォルト値。
		 */
		@Override
		public Object getDefaultValue() {

			return defaultValue;
		}

		/**
		 * プロパティの型を取得。
		 *
		 * @return プロパティの型。
		 */
		@Override
		public Type getType() {

			return type;
		}

		/**
		 * プロパティキーを文字列形式で取得。
		 *
		 * @return プロパティキーを文字列形式。
		 */
		@Override
		public String getKeyString() {

			// The key string is the enum constant name, for example "GRID_DISTANCE2".
			return toString();
		}
	}

	/**
	 * デフォルトのフロー設定を作成する。
	 *
	 * @return デフォルトのフロー設定。
	 */
	public static OldFlowSettings createDefaultSettings() {

		OldFlowSettings settings = (OldFlowSettings) setDefaultProperties(new OldFlowSettings(),
				OldFlowSettings.Key.values());
		// Both grid values are taken from the current application settings, so only FOLDER keeps
		// its enum default.
		settings.setProperty(Key.USE_GRID, Rflow.settings().getValue(Settings.USE_GRID));
		settings.setProperty(Key.GRID_DISTANCE2, Rflow.settings().getValue(Settings.GRID_DISTANCE2));
		return settings;
	}

	/**
	 * 全て読み込む
	 */
	public void update() {

		update(Key.values());
	}

	public OldFlowSettings copy() {
		// The copy is a new instance filled with every property of this one through
		// setPropertyAll.
		OldFlowSettings ans = new OldFlowSettings();
		ans.setPropertyAll(this);
		return ans;
	}
}
