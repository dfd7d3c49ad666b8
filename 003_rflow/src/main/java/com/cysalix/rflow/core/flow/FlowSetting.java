/*
 * Holds the settings of one flow as typed properties, each named and defaulted by a constant of
 * the Key enum. createDefaultSettings fills every key with its enum default and then replaces the
 * two grid keys with the application-wide values. update hands all keys to the inherited update,
 * and copy builds a fresh instance and copies every property into it.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.OldSettings;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.ui.component.TypeDefProperties;

import java.nio.charset.Charset;

/**
 * フローの設定
 *
 */
public class FlowSetting extends TypeDefProperties {

    // 実行タイプ
    /**
     * 実行タイプ：実行
     */
    public static final int RUN_TYPE_RUN = 0;
    /**
     * 実行タイプ：ワークスペースを消去してから実行
     */
    public static final int RUN_TYPE_RUN_CLEAR = 1;
    /**
     * 実行タイプ：ワークスペースを各タスクで消去してから実行
     */
    public static final int RUN_TYPE_RUN_CLEAR_EVERY_TASK = 2;

    /**
     * [プロパティ] 区切り文字
     */
    public static final String ENTRY_SEP = ",";

    // レポートタイプ
    /** レポートタイプ：テキスト */
    public static final String REPORT_TYPE_TEXT = "text";
    /** レポートタイプ：PDF */
    public static final String REPORT_TYPE_PDF = "pdf";
    /** レポートタイプ：HTML */
    public static final String REPORT_TYPE_HTML = "html";

    // レポート出力項目
    /** スクリプト */
    public static final String OUTPUT_ITEM_SCRIPT = "script";

    /**
     * Each constant pairs a value type with a default. List-like defaults are single strings
     * joined by ENTRY_SEP, for example REPORT_TYPES is "pdf,html" and IMAGE_SIZE is "480,480".
     * TEXT_ENCODING takes the JVM default charset name when the enum is first loaded, so its
     * default differs between platforms.
     */
    public enum Key implements TypeDefProperties.Key {
        /** 保存フォルダ */
        FOLDER(Type.STRING, ";"),
        /** グリッド線 */
        USE_GRID(Type.BOOLEAN, true),
        /** グリッド間隔 */
        GRID_DISTANCE2(Type.INTEGER, 10),
        /** キャッシュを読み込む */
        LOAD_CACHE(Type.BOOLEAN, false),
        /** キャッシュを保存する */
        SAVE_CACHE(Type.BOOLEAN, false),
        /** ワークスペースの保存先 */
        SAVE_WORKSPACE(Type.STRING, ""),
        /** エラーを無視する */
        IGNORE_ERROR(Type.BOOLEAN, false),
        /** 実行タイプ */
        RUN_TYPE(Type.INTEGER, RUN_TYPE_RUN_CLEAR_EVERY_TASK),
        /** レポートファイルを作成する */
        OUTPUT_REPORT(Type.BOOLEAN, true),
        /** レポート出力先 */
        OUTPUT_DIRECTORY(Type.STRING, ""),
        /** レポート出力タイプ */
        REPORT_TYPES(Type.STRING, REPORT_TYPE_PDF + ENTRY_SEP + REPORT_TYPE_HTML),
        /** テキストのエンコード（Rコード内） */
        TEXT_ENCODING(Type.STRING, Charset.defaultCharset().name()),
        /** 画像サイズ */
        IMAGE_SIZE(Type.STRING, "480" + ENTRY_SEP + "480"),
        /** 画面用フォント */
        FONT_SCREEN(Type.STRING, "monospace"),
        /** 画面用フォント以外 */
        FONT_OTHER(Type.STRING, "sans-serif"),
        /** 表示するスクリプト */
        OUTPUT_ITEMS(Type.STRING, OUTPUT_ITEM_SCRIPT);

        private Object defaultValue;
        private Type type;

        /**
         * The value type comes first and the default second, matching the order used in every
         * constant above.
         */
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
            // The enum name is the stored key, for example "USE_GRID", so renaming a constant
            // changes which saved value it reads.
            return toString();
        }
    }

    public FlowSetting() {
    }

    /**
     * 既定値を設定する
     *
     */
    public static FlowSetting createDefaultSettings() {
        // フローに関する既定値を設定
        FlowSetting s = (FlowSetting) setDefaultProperties(new FlowSetting(), Key.values());
        // アプリの設定からグリッド関連の既定値を設定
        s.setProperty(Key.USE_GRID, Rflow.SETTINGS.getProperty(OldSettings.Key.USE_GRID));
        // These calls come after setDefaultProperties, so the application settings replace the
        // enum defaults of true and 10 instead of being overwritten by them.
        s.setProperty(Key.GRID_DISTANCE2, Rflow.SETTINGS.getProperty(OldSettings.Key.GRID_DISTANCE2));

        return s;
    }

    /**
     * Key.values() is passed, so a newly added key is included without changing this method.
     */
    public void update() {
        // 現在サポートしている項目はすべて対応
        update(Key.values());
    }

    /**
     * 複製をする
     *
     */
    public FlowSetting copy() {
        // A new instance is filled from this one, so the result is a separate FlowSetting object.
        FlowSetting ds = new FlowSetting();
        ds.setPropertyAll(this);
        return ds;
    }
}
