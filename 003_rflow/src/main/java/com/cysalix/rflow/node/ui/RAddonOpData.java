/*
 * Holds the definition of one R addon operation and turns it into R code. The public constructor
 * builds it from a parsed YAML map, and function builds it from builder input. The constructor
 * merges language overrides into the map, reads id, version, keys and the script, and sets
 * scriptType. getScript then uses that type to produce either a function call built from the
 * current key values or a Velocity template expansion. setValues fills key values from dropped
 * data, and toYaml writes the fields back using the same map keys the constructor reads.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.app.r.RAddonBuilderModel;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RFileKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ItemImporter;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.PreviewOption;

import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Loads R addon data.
 */
public class RAddonOpData {
    
    private static final Logger LOGGER = Logger.getLogger(RAddonOpData.class.getName());
    
    /**
     * scriptType values: NONE returns the stored script unchanged, FUNCTION calls the named
     * function, FUNCTION_WITH_DEFINITION calls the functionDefinition text wrapped in parentheses,
     * and TEMPLATE expands the script as a Velocity template.
     */
    private static final int SCRIPT_NONE = 0;
    private static final int SCRIPT_FUNCTION = 1;
    private static final int SCRIPT_FUNCTION_WITH_DEFINITION = 2;
    private static final int SCRIPT_TEMPLATE = 3;
    
    /**
     * Maps the 'type' value of a key entry to its key class; toKey instantiates the class through
     * a public constructor taking the property map, so every class listed here needs one.
     */
    private static Map<String,Class<? extends Key<?>>> keyClassMap = new HashMap<>();
    static {
        keyClassMap.put("rstring", RStrKey.class);
        keyClassMap.put("rchoice", RChoiceKey.class);
        keyClassMap.put("rtable", RTableKey.class);
        keyClassMap.put("rfile", RFileKey.class);
    }
    
    /**
     * One engine is shared by all instances and initialized once when the class loads, before any
     * getScript call can use it.
     */
    private static final VelocityEngine VELOCITY = new VelocityEngine();
    
    static {
        VELOCITY.init();
    }
    
    public static RAddonOpData function(RAddonBuilderModel builder, String path,
            String title, String script, String function_definition, List<Key<?>> keys, RPackage[] packages,
            boolean preview) {
        
        RAddonOpData op_data = new RAddonOpData();
        op_data.version = Version.ZERO;
        op_data.builderModel = builder;
        op_data.path = path;
        // For builder-made data the path doubles as the id.
        op_data.id = path;
        op_data.title = title;
        op_data.script = script;
        // A definition counts only if it starts with 'function'; otherwise it is dropped. For
        // example, 'function(x) x+1' gives SCRIPT_FUNCTION_WITH_DEFINITION, while 'x+1' gives
        // SCRIPT_FUNCTION.
        op_data.functionDefinition = isFunctionDefinition(function_definition) ? function_definition : null;
        op_data.scriptType = op_data.functionDefinition == null ? SCRIPT_FUNCTION : SCRIPT_FUNCTION_WITH_DEFINITION;
        op_data.keys = keys;
        op_data.rPackages = packages;
        op_data.previewEnabled = preview;
        return op_data;
    }
    
    private RAddonBuilderModel builderModel;
    
    private String path;
    private String id;
    private Version version;
    private String clas;
    private String title;
    private String summary;
    private List<Key<?>> keys;
    private boolean previewEnabled;
    
    private int scriptType = SCRIPT_NONE;
    private String script;
    private String functionDefinition;
    
    private RPackage[] rPackages;
    
    private RAddonOpData() {
    }
    
    public RAddonOpData(String path, Object data) throws IOException {
        this.path = path;
        Map map = YamlEx.map(data);
        // Language overrides are merged before any field is read, so a translated title or key
        // property replaces the default one.
        applyLangData(map);
        
        id = YamlEx.string(map.get("id"));
        if (id == null || id.isEmpty()) {
            throw new IOException("'id' is required");
        }
        try {
            // A missing version means Version.ZERO; a version that cannot be parsed fails the
            // whole load with an IOException.
            version = map.containsKey("version") ? Version.parse(map.get("version").toString()) : Version.ZERO;
        } catch (Exception ex) {
            throw new IOException("Invalid version: " + map.get("version"));
        }
        clas = YamlEx.string(map.get("class"));
        title = YamlEx.string(map.get("title"));
        previewEnabled = YamlEx.bool(map.get("preview"), true);

        Map keys_map = YamlEx.map(map.get("keys"));
        keys = getKeys(keys_map);

        script = YamlEx.string(map.get("function"));
        // 'function' takes precedence over 'script': the template branch runs only when no
        // function is given, and with neither, scriptType stays SCRIPT_NONE and script stays null.
        if (script != null) {
            functionDefinition = YamlEx.string(map.get("function-definition"));
            if (functionDefinition == null) {
                scriptType = SCRIPT_FUNCTION;
            } else {
                scriptType = SCRIPT_FUNCTION_WITH_DEFINITION;
            }
        }
        if (script == null) {
            script = YamlEx.string(map.get("script"));
            if (script != null) {
                scriptType = SCRIPT_TEMPLATE;
            }
        }
    }

    /**
     * Picks the i18n entry for the default locale's language code, such as 'en'. Does nothing when
     * either the i18n section or that language's entry is absent.
     */
    private void applyLangData(Map<Object, Object> map) throws IOException {
        Map i18n_map = YamlEx.map(map.get("i18n"));
        if (i18n_map == null) {
            return;
        }
        String lang = Locale.getDefault().getLanguage();
        Map lang_data = YamlEx.map(i18n_map.get(lang));
        if (lang_data == null) {
            return;
        }
        overwriteMap(map, lang_data);
    }

    /**
     * Nested maps merge recursively, so only the given leaves change. An override map whose
     * counterpart in the original is missing or not a map is ignored, while any non-map value
     * replaces or adds the entry.
     */
    private void overwriteMap(Map<Object, Object> original, Map<Object, Object> overwrite) {
        for (Map.Entry<Object, Object> entry : overwrite.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                Object original_value = original.get(key);
                if (original_value instanceof Map) {
                    overwriteMap((Map) original_value, (Map) value);
                }
            } else {
                original.put(key, value);
            }
        }
    }
    
    /**
     * Entry names become key ids and are put into each property map as 'id'. Entries that toKey
     * cannot build are left out, so the list may be shorter than the map; a null map gives an
     * empty list.
     */
    public static List<Key<?>> getKeys(Map<Object,Object> keys_map) {
        List<Key<?>> keys = new ArrayList<>();
        if (keys_map == null) {
            return keys;
        }
        for (Map.Entry<Object,Object> e : keys_map.entrySet()) {
            String id = e.getKey().toString();
            Map props = YamlEx.map(e.getValue());
            props.put("id", id);
            Key<?> key = toKey(props);
            if (key == null) {
                continue;
            }
            keys.add(key);
        }
        return keys;
    }
    
    private static Key<?> toKey(Map<Object,Object> props) {
        try {
            // An unknown or missing type makes the class lookup return null, and the resulting
            // exception is caught like any other: the entry is logged with its id and skipped.
            String type = YamlEx.typeCheck(String.class, props.get("type"));
            Constructor<?> constructor = keyClassMap.get(type).getConstructor(Map.class);
            return (Key<?>) constructor.newInstance(props);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Failed to read key: " + props.get("id"), ex);
            return null;
        }
    }
    
    private static boolean isFunctionDefinition(String definition) {
        return definition != null && definition.startsWith("function");
    }
    
    public RAddonBuilderModel getBuilderModel() {
        return builderModel;
    }
    
    public String getPath() {
        return path;
    }
    
    public String getId() {
        return id;
    }
    
    public Version getVersion() {
        return version;
    }
    
    public String getClas() {
        return clas;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getSummary() {
        return summary;
    }
    
    public List<Key<?>> getKeys() {
        return keys;
    }
    
    public String getFunction() {
        return script;
    }
    
    public String getFunctionDefinition() {
        return functionDefinition;
    }
    
    public RPackage[] getRPackages() {
        return rPackages;
    }
    
    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public String getScript(ValueMap value_map, PreviewOption option) {
        switch (scriptType) {
            case SCRIPT_FUNCTION:
            case SCRIPT_FUNCTION_WITH_DEFINITION:
                String output = null;
                List parameters = new ArrayList();
                // Only String values contribute. '_output' is the assignment target, empty strings
                // are omitted, and ids starting with '_empty' are passed with an empty name. For
                // example, keys x='df' and _output='res' give parameters [x, df] and output 'res'.
                for (Key<?> key : getKeys()) {
                    String key_id = key.getId();
                    Object obj_value = value_map.getValue(key);
                    if (!(obj_value instanceof String)) {
                        continue;
                    }
                    String str_value = (String) obj_value;
                    if (key_id.equals("_output")) {
                        output = str_value;
                    } else if (!str_value.isEmpty()) {
                        if (key_id.startsWith("_empty")) {
                            key_id = "";
                        }
                        parameters.add(key_id);
                        parameters.add(str_value);
                    }
                }
                if (scriptType == SCRIPT_FUNCTION) {
                    return RUtility.assignFunction(output, script, parameters);
                } else {
                    String func_args = RUtility.args(parameters);
                    // With output 'res' and definition 'function(d) d', this yields 'res <-
                    // (function(d) d)(' plus the arguments, ')' and a newline; without an output
                    // the call's result is not assigned.
                    if (output != null && !output.isEmpty()) {
                        return output + " <- (" + functionDefinition + ")(" + func_args + ")\n";
                    } else {
                        return "(" + functionDefinition + ")(" + func_args + ")\n";
                    }
                }
            case SCRIPT_TEMPLATE:
                // Each key's value, whatever its type, is bound under the key id; the title serves
                // as the log tag for template errors.
                VelocityContext ctx = new VelocityContext();
                for (Key<?> key : getKeys()) {
                    ctx.put(key.getId(), value_map.getValue(key));
                }
                StringWriter writer = new StringWriter();
                VELOCITY.evaluate(ctx, writer, getTitle(), script);
                writer.flush();
                return writer.toString();
            // SCRIPT_NONE returns the script as stored, which is null for data loaded with neither
            // 'function' nor 'script'.
            default:
                return script;
        }
    }
    
    public void setValues(ValueMap value_map, Transferable transfer) {
        for (Key<?> key : getKeys()) {
            if (!key.isImporter()) {
                continue;
            }
            // Every importer that accepts the data writes quietly, so when several importers
            // match, the last one's value is the one kept.
            for (ItemImporter importer : key.getImporters()) {
                if (!importer.canImport(transfer)) {
                    continue;
                }
                value_map.putValueQuietly(key, importer.importItem(transfer));
            }
        }
    }
    
    /**
     * A LinkedHashMap keeps the entries in insertion order. A null version, an empty class, an
     * empty key list and SCRIPT_NONE each leave their entry out.
     */
    public Object toYaml() {
        Map map = new LinkedHashMap();
        map.put("id", id);
        map.put("title", title);
        if (version != null) {
            map.put("version", version.toString());
        }
        if (clas != null && !clas.isEmpty()) {
            map.put("class", clas);
        }
        map.put("preview", previewEnabled);
        if (!keys.isEmpty()) {
            Map keys_map = new LinkedHashMap();
            for (Key<?> key : keys) {
                keys_map.put(key.getId(), key.toYaml());
            }
            map.put("keys", keys_map);
        }
        switch (scriptType) {
            case SCRIPT_FUNCTION:
                map.put("function", script);
                break;
            case SCRIPT_FUNCTION_WITH_DEFINITION:
                map.put("function", script);
                // The function literal is saved under 'function-definition' next to 'function',
                // the pair from which the constructor selects SCRIPT_FUNCTION_WITH_DEFINITION.
                if (functionDefinition != null && !functionDefinition.isEmpty()) {
                    map.put("function-definition", functionDefinition);
                }
                break;
            case SCRIPT_TEMPLATE:
                map.put("script", script);
                break;
        }
        return map;
    }
}
