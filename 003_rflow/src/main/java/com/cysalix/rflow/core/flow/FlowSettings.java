/*
 * A settings map for one flow, keyed by typed Key objects. It can be filled from global defaults
 * or from string entries, and turned back into strings for saving. Only FOLDER, USE_GRID and
 * GRID_DISTANCE2 are registered in the constructor. The EXPORT_ keys are marked noSave, so
 * stringEntryMap never emits them even when they hold a value.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.IntKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FlowSettings extends ValueMap {
    public static final String ENCODING_DEFAULT = "SystemDefault";
    public static final String NEWLINE_DEFAULT = "SystemDefault";
    public static final String NEWLINE_CRLF = "CRLF";
    public static final String NEWLINE_CR = "CR";
    public static final String NEWLINE_LF = "LF";

    public static final StrKey FOLDER = StrKey.builder("FOLDER", "").setDefaultValue(";").build();
    public static final BoolKey USE_GRID = BoolKey.builder("USE_GRID", "").setDefaultValue(true).build();
    public static final IntKey GRID_DISTANCE2 = IntKey.builder("GRID_DISTANCE2", "").setDefaultValue(10).build();

    public static final StrKey EXPORT_ENCODING = StrKey.builder("EXPORT_ENCODING", "").setNoSave(true).build();
    public static final StrKey EXPORT_NEWLINE = StrKey.builder("EXPORT_NEWLINE", "").setNoSave(true).build();
    public static final BoolKey EXPORT_NODE_NAMES = BoolKey.builder("EXPORT_NODE_NAMES", "").setNoSave(true)
            .setDefaultValue(true).build();
    public static final BoolKey EXPORT_COMMENT = BoolKey.builder("EXPORT_COMMENT", "").setNoSave(true).build();
    public static final BoolKey EXPORT_CHECK_REQUIRED_PACKAGES = BoolKey.builder("EXPORT_CHECK_REQUIRED_PACKAGES", "").setNoSave(true).build();

    public FlowSettings() {
        registerKeys(new Key[]{FOLDER, USE_GRID, GRID_DISTANCE2});
    }
    
    /**
     * Copies the grid switch and grid distance from the application-wide settings. FOLDER is not
     * set here.
     */
    public static FlowSettings createDefaultSettings() {
        FlowSettings flowSettings = new FlowSettings();
        flowSettings.putValueQuietly(USE_GRID, Rflow.settings().getValue(Settings.USE_GRID));
        flowSettings.putValueQuietly(GRID_DISTANCE2, Rflow.settings().getValue(Settings.GRID_DISTANCE2));
        return flowSettings;
    }
    
    /**
     * getKey lookup by id covers only registered keys, so an entry for an EXPORT_ key is dropped
     * as well. Any failure to parse the value is passed on to the caller.
     */
    public void readEntry(String key, String value) throws Exception {
        Key realKey = getKey(key);
        if (realKey == null) { //unknown keys are skipped
            return;
        }
        
        putValueQuietly(realKey, realKey.stringToValue(value));
    }
    
    /**
     * Keys are written by id, and values through each key's own valueToString. Entries with a null
     * value are left out, so reading the map back never stores a null for them.
     */
    public Map<String, String> stringEntryMap() {
        Set entrySet = entrySet();
        Map<String, String> map = new HashMap<String, String>(entrySet.size());
        for (Map.Entry entry : (Set<Map.Entry>) entrySet) {
            Key key = (Key) entry.getKey();
            if (!key.isNoSave()) {
                Object value = entry.getValue();
                if (value != null) {
                    map.put(key.getId(), key.valueToString(value));
                }
            }
        }
        return map;
    }
}
