/*
 * Extends SnakeYAML's Yaml with UTF-8 file reading and writing, null-tolerant type checks for
 * loaded values, and a representer for Yamlable objects and primitive int and double arrays.
 * Yamlable objects turn themselves into plain YAML values with toYamlValue and rebuild from them
 * with loadYamlValue, and dumpYamlable and loadYamlable connect that to files. yamlValueWithType
 * and instanceInYamlValue wrap a value together with a class name, so a reader can create the
 * right Yamlable by reflection. toMap turns an already composed mapping node into a lookup by key
 * text.
 */
package com.cysalix.rflow.core.util;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.composer.Composer;
import org.yaml.snakeyaml.emitter.Emitter;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeId;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.parser.ParserImpl;
import org.yaml.snakeyaml.reader.StreamReader;
import org.yaml.snakeyaml.representer.Represent;
import org.yaml.snakeyaml.representer.Representer;
import org.yaml.snakeyaml.serializer.Serializer;

public class YamlEx extends Yaml {

    /**
     * Key names of the two-entry map built by yamlValueWithType and read by typeInYamlValue and
     * valueInYamlValue.
     */
    public static final String TYPE = "type";
    public static final String VALUE = "value";

    /**
     * Installs RepresenterEx, so dumps through this instance can represent Yamlable objects and
     * int or double arrays.
     */
    public YamlEx() {
        super(new RepresenterEx());
    }

    /**
     * Writes an already built node tree as one YAML document in UTF-8, using this instance's
     * resolver and dumper options. open, serialize and close must run in that order because the
     * Serializer emits the stream start and end events around the document. The writer is closed
     * even when serialization throws.
     */
    public void dumpNode(File file, Node node) throws IOException {
        BufferedWriter writer = Files.newWriter(file, StandardCharsets.UTF_8);
        try {
            Serializer serializer = new Serializer(new Emitter(writer, dumperOptions), resolver, dumperOptions,
                    null);
            serializer.open();
            serializer.serialize(node);
            serializer.close();
        } finally {
            writer.close();
        }
    }

    /**
     * Delegates to Yaml.dump(Object, Writer) with a UTF-8 writer that is closed in every case.
     */
    public void dump(File file, Object data) throws IOException {
        BufferedWriter dest = Files.newWriter(file, StandardCharsets.UTF_8);
        try {
            dump(data, dest);
        } finally {
            dest.close();
        }
    }

    /**
     * Reads one document from the file in UTF-8; parse and construction errors surface as an
     * IOException wrapping the YAMLException, so callers handle a single checked type.
     */
    public Object load(File file) throws IOException {
        BufferedReader reader = Files.newReader(file, StandardCharsets.UTF_8);
        try {
            return load(reader);
        } catch (YAMLException e) {
            throw new IOException(e);
        } finally {
            reader.close();
        }
    }

    /**
     * Converts through toYamlValue with this instance as the environment, then dumps the result.
     */
    public void dumpYamlable(File file, Yamlable yamlable) throws IOException {
        dump(file, yamlable.toYamlValue(this));
    }

    /**
     * Hands the raw loaded value to loadYamlValue, which must accept whatever the file contains.
     */
    public void loadYamlable(File file, Yamlable yamlable) throws IOException {
        yamlable.loadYamlValue(this, load(file));
    }

    /**
     * Like load(File) but returns the node tree without constructing objects; here a YAMLException
     * is not wrapped and propagates unchecked.
     */
    public Node compose(File file) throws IOException {
        BufferedReader reader = Files.newReader(file, StandardCharsets.UTF_8);
        try {
            return compose(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Maps each scalar key to its value node and leaves the value nodes unconstructed. The key's
     * text is parsed again as its own YAML document through a fresh Composer set on the shared
     * constructor and built as a String. Keys that construct to null are skipped and non-scalar
     * keys are ignored. With a repeated key the later tuple wins, because HashMap.put replaces.
     */
    public Map<String, Node> toMap(MappingNode n) {
        Map<String, Node> map = new HashMap<>();
        for (NodeTuple t : n.getValue()) {
            Node keyNode = t.getKeyNode();
            if (keyNode.getNodeId() == NodeId.scalar) {
                String key = ((ScalarNode) keyNode).getValue();
                constructor.setComposer(createComposer(key));
                Object k = constructor.getSingleData(String.class);
                if (k != null) {
                    map.put(k.toString(), t.getValueNode());
                }
            }
        }
        return map;
    }

    /**
     * Composer over a single string, using this instance's resolver so scalars resolve as in
     * normal loading.
     */
    private Composer createComposer(String doc) {
        return new Composer(new ParserImpl(new StreamReader(doc)), resolver);
    }

    /**
     * Unchecked: only the Map type is verified, not the key or value types; null passes through as
     * null.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> map(Object value) {
        return typeCheck(Map.class, value);
    }

    public static String string(Object value) {
        return typeCheck(String.class, value);
    }

    /**
     * Returns defaultValue only for null; a non-Boolean value throws YAMLException from typeCheck.
     */
    public static boolean bool(Object value, boolean defaultValue) {
        Boolean b = typeCheck(Boolean.class, value);
        return b == null ? defaultValue : b;
    }

    /**
     * Null-tolerant cast: null returns null, an instance of type is returned unchanged, and
     * anything else throws YAMLException naming both classes. For example, typeCheck(String.class,
     * 5) fails with the value class Integer.
     */
    @SuppressWarnings("unchecked")
    public static <T> T typeCheck(Class<?> type, Object value) {
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return (T) value;
        }
        throw new YAMLException("Incompatible type. value:" + value.getClass() + " expected:" + type);
    }

    /**
     * Required lookup: an absent key and a key mapped to null both throw YAMLException; otherwise
     * the value is type-checked.
     */
    public static <V> V mapValue(Class<V> type, Object key, Map<?, ?> map) {
        Object value = map.get(key);
        if (value == null) {
            throw new YAMLException("Required key is missing. key:" + key);
        }
        return typeCheck(type, value);
    }

    /**
     * Optional lookup: an absent or null value yields defaultValue with no type check, so the
     * default comes back exactly as given.
     */
    public static <V> V mapValue(V defaultValue, Class<V> type, Object key, Map<?, ?> map) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        return typeCheck(type, value);
    }

    /**
     * value must be non-null, because its runtime class name is used as the type.
     */
    public static Map<String, Object> yamlValueWithType(Object value) {
        return yamlValueWithType(value.getClass().getName(), value);
    }

    /**
     * Builds the map in insertion order, so the dumped map lists type before value; a null type is
     * stored as an empty string. For example, ("a.B", 3) gives type a.B and value 3.
     */
    public static Map<String, Object> yamlValueWithType(String type, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (type == null) {
            type = "";
        }
        m.put(TYPE, type);
        m.put(VALUE, value);
        return m;
    }

    /**
     * yamlValue must be a map; a type entry that is not a String fails with ClassCastException.
     */
    public static String typeInYamlValue(Object yamlValue) {
        return (String) ((Map<?, ?>) typeCheck(Map.class, yamlValue)).get(TYPE);
    }

    public static Object valueInYamlValue(Object yamlValue) {
        return ((Map<?, ?>) typeCheck(Map.class, yamlValue)).get(VALUE);
    }

    /**
     * Inverse of yamlValueWithType(Object): creates the named class through its no-argument
     * constructor and fills it from the value entry. The class must implement Yamlable, otherwise
     * the cast throws ClassCastException.
     */
    public static Yamlable instanceInYamlValue(YamlEx yamlex, Object yamlValue)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        String type = typeInYamlValue(yamlValue);
        Yamlable instance = (Yamlable) Class.forName(type).newInstance();
        instance.loadYamlValue(yamlex, valueInYamlValue(yamlValue));
        return instance;
    }

    /**
     * Multi-representers match by instance type, so the Yamlable entry covers every implementing
     * class.
     */
    private static class RepresenterEx extends Representer {
        public RepresenterEx() {
            multiRepresenters.put(Yamlable.class, new YamlableRepresenter());
            multiRepresenters.put(int[].class, new IntArrayRepresenter());
            multiRepresenters.put(double[].class, new DoubleArrayRepresenter());
        }

        private class YamlableRepresenter implements Represent {
            @Override
            public Node representData(Object object) {
                // Passes a null environment, so toYamlValue must not depend on it when dumped this
                // way. A Yamlable result is rejected because representing it would come straight
                // back to this representer.
                Object yamlValue = ((Yamlable) object).toYamlValue(null);
                if (yamlValue instanceof Yamlable) {
                    throw new RuntimeException("toYamlValue returns Yamlable");
                }
                return RepresenterEx.this.representData(yamlValue);
            }
        }

        private class IntArrayRepresenter implements Represent {
            @Override
            public Node representData(Object object) {
                return RepresenterEx.this.representArraySequence(Tag.SEQ, (int[]) object, null);
            }
        }

        private class DoubleArrayRepresenter implements Represent {
            @Override
            public Node representData(Object object) {
                return RepresenterEx.this.representArraySequence(Tag.SEQ, (double[]) object, null);
            }
        }

        /**
         * Follows Representer's sequence handling for an int array. The node is registered in
         * representedObjects for the current object before its items are added. Each item is boxed
         * and represented. bestStyle stays true only while every item is a ScalarNode whose style
         * is null.
         */
        private Node representArraySequence(Tag tag, int[] sequence, Boolean flowStyle) {
            List<Node> value = new ArrayList<>(sequence.length);
            SequenceNode node = new SequenceNode(tag, value, flowStyle);
            representedObjects.put(objectToRepresent, node);
            boolean bestStyle = true;
            for (int item : sequence) {
                Node nodeItem = representData(item);
                if (!(nodeItem instanceof ScalarNode && ((ScalarNode) nodeItem).getStyle() == null)) bestStyle = false;
                value.add(nodeItem);
            }
            // The else belongs to the inner if. Both callers pass a null flowStyle, so a non-AUTO
            // default style decides between flow and block; under AUTO the sequence uses flow
            // style only when bestStyle held.
            if (flowStyle == null) if (defaultFlowStyle != DumperOptions.FlowStyle.AUTO) node
                    .setFlowStyle(defaultFlowStyle.getStyleBoolean());
            else node.setFlowStyle(bestStyle);
            return node;
        }

        /**
         * Same steps as the int[] version, applied to doubles.
         */
        private Node representArraySequence(Tag tag, double[] sequence, Boolean flowStyle) {
            List<Node> value = new ArrayList<>(sequence.length);
            SequenceNode node = new SequenceNode(tag, value, flowStyle);
            representedObjects.put(objectToRepresent, node);
            boolean bestStyle = true;
            for (double item : sequence) {
                Node nodeItem = representData(item);
                if (!(nodeItem instanceof ScalarNode && ((ScalarNode) nodeItem).getStyle() == null)) bestStyle = false;
                value.add(nodeItem);
            }
            if (flowStyle == null) if (defaultFlowStyle != DumperOptions.FlowStyle.AUTO) node
                    .setFlowStyle(defaultFlowStyle.getStyleBoolean());
            else node.setFlowStyle(bestStyle);
            return node;
        }
    }
}
