/*
 * Key whose value is any Yamlable, converted only through YAML. In untyped mode a loaded value is
 * a fresh instance of the default value's class. With classes registered through the Builder, each
 * YAML value carries a type tag that is resolved through a BiMap in both directions, and an absent
 * or empty tag falls back to the builder's default class.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.core.util.Yamlable;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class YamlableKey extends NonAtomicKey<Yamlable> {

    /**
     * Tag to class name; as a BiMap it also answers class to tag, so two tags naming one class
     * make HashBiMap.create throw when the key is built.
     */
    private BiMap<String, String> classMap;
    /**
     * Used only in typed mode, when the YAML value has no tag.
     */
    private String defaultClass;

    public YamlableKey(String name, Yamlable defaultValue) {
        super(name, defaultValue);
    }

    protected YamlableKey(Builder<?> builder) {
        super(builder);
        defaultClass = builder.defaultClass;
        if (builder.classes != null && builder.classes.size() > 0) {
            classMap = HashBiMap.create(builder.classes);
        }
    }

    @Override
    public Yamlable copyValue(Yamlable value){
        // Returns the same instance, so the copy and the original share all state.
        return value;
    }

    @Override
    public void valueToElement(Document doc, Element e, Object yamlable) {
    }

    @Override
    public Object elementToValue(Element e) {
        return null;
    }

    @Override
    public Object valueToYamlValue(YamlEx yamlEx, Object value, boolean simplify) {
        Object v = ((Yamlable)value).toYamlValue(yamlEx);
        if (classMap == null) {
            return v;
        } else {
            // The tag comes from the value's runtime class; an unregistered class yields a null
            // tag.
            return YamlEx.yamlValueWithType(classMap.inverse().get(value.getClass().getName()), v);
        }
    }

    @Override
    public Object yamlValueToValue(YamlEx yamlEx, Object v) {
        Yamlable yamlable = null;
        try {
            if (classMap == null) {
                // Needs a public no-arg constructor on the default value's class; any reflection
                // failure is rethrown as a RuntimeException.
                yamlable = getDefaultValue().getClass().newInstance();
            } else {
                String type = YamlEx.typeInYamlValue(v);
                String clsName = defaultClass;
                // For example, with setDefaultClass(Foo.class) and no tag in the YAML, Foo is
                // instantiated; with tag "b" and addClass("b", Bar.class), Bar is instantiated.
                if (!StringUtils.isEmpty(type)) {
                    clsName = classMap.get(type);
                }
                yamlable = (Yamlable)Class.forName(clsName).newInstance();
                // The tag wrapper is stripped before loading, so the instance receives only its
                // own data.
                v = YamlEx.valueInYamlValue(v);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Loading sits outside the try block, so its exceptions pass through unwrapped.
        yamlable.loadYamlValue(yamlEx, v);
        return yamlable;
    }

    @Override
    public Class<?> getJavaClass() {
        return Yamlable.class;
    }

    public static Builder<?> builder(String id, String name, Object defaultValue) {
        return new Builder2(id, name, defaultValue);
    }

    public static abstract class Builder<T extends Builder<T>> extends Key.Builder<Yamlable, T> {
        private Map<String, String> classes;
        private String defaultClass;

        public Builder(String id, String name, Object defaultValue) {
            super(id, name);
            setDefaultValue(defaultValue);
        }

        @Override
        protected abstract T self();

        public YamlableKey build() {
            return new YamlableKey(this);
        }

        public T addClass(String type, Class<?> cls) {
            return addClass(type, cls.getName());
        }

        /**
         * Kept in a HashMap, so tag order is not preserved; registering the same tag again keeps
         * the later class name.
         */
        public T addClass(String type, String clsName) {
            if (classes == null) {
                classes = new HashMap<String, String>();
            }
            classes.put(type, clsName);
            return self();
        }

        public T setDefaultClass(Class<?> cls) {
            return setDefaultClass(cls.getName());
        }

        public T setDefaultClass(String clsName) {
            this.defaultClass = clsName;
            return self();
        }
    }

    private static class Builder2 extends Builder<Builder2> {
        public Builder2(String id, String name, Object defaultValue) {
            super(id, name, defaultValue);
        }

        @Override
        protected Builder2 self() {
            return this;
        }
    }
}
