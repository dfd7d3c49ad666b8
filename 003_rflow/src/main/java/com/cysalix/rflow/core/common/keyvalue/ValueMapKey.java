/*
 * Key whose value is a nested ValueMap, converted to and from XML elements and YAML values.
 * Without registered classes, every loaded value is built from the default value, or from
 * OpManager when that default is an Operation. With classes added through the Builder, each stored
 * value carries a type tag that maps back to a class name, so one key can hold several ValueMap
 * implementations. The tag-to-class map is fixed at build time; its inverse is built lazily on the
 * first XML or YAML write.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.Operation;
import com.google.common.collect.HashBiMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValueMapKey extends NonAtomicKey<ValueMap> {

    private static final Logger LOGGER = Logger.getLogger(ValueMapKey.class.getName());

    /**
     * Maps type tag to fully qualified class name in insertion order; null means untyped mode,
     * where no type tag is written or read.
     */
    private LinkedHashMap<String, String> classMap;
    /**
     * Maps class name back to tag; built on first use because HashBiMap.create rejects duplicate
     * values, so two tags naming the same class fail only when a value is first written.
     */
    private Map<String, String> inverseClassMap;

    public ValueMapKey(String id, String name, ValueMap defaultValue) {
        super(id, name, defaultValue);
    }

    protected ValueMapKey(Builder<?> builder) {
        super(builder);
        // An empty class list is treated like no list at all, leaving classMap null.
        if (builder.classes != null && builder.classes.size() > 0) {
            classMap = new LinkedHashMap<String, String>(builder.classes);
        }
    }

    /**
     * Returns the live field, not a copy, and null for untyped keys; changing it after the inverse
     * is built leaves the two maps out of step.
     */
    public Map<String, String> getClassMap() {
        return classMap;
    }

    @Override
    public boolean isValueEmpty(ValueMap v) {
        return v.isEmpty();
    }

    @Override
    protected void validate(ValueMap v, ValidationContext vc) {
        // Errors collected inside the nested map are copied into the caller's context under this
        // key, so a failing child makes the parent fail too.
        super.validate(v, vc);
        if (v != null) {
            ValidationContext childContext = v.getValidationContext();
            if (childContext.isError()) {
                vc.addAllErrors(this, childContext.getAllErrors(0));
            }
        }
    }

    @Override
    public void valueToElement(Document doc, Element e, Object v) {
        ((ValueMap) v).storeToElement(null, doc, e);
        if (classMap != null) {
            if (inverseClassMap == null) {
                inverseClassMap = HashBiMap.create(classMap).inverse();
            }
            // A class missing from the map yields a null tag here.
            e.setAttribute("type", inverseClassMap.get(v.getClass().getName()));
        }
    }

    @Override
    public Object elementToValue(Element e) {
        try {
            ValueMap v = null;
            if (classMap == null) {
                ValueMap d = getDefaultValue();
                if (d instanceof Operation) {
                    // An Operation default is asked from OpManager by its id first; a copy of the
                    // default is used only when OpManager returns null.
                    v = OpManager.getInstance().getInstance(((Operation) d).getId());
                }
                if (v == null) {
                    v = d.copy();
                }
            } else {
                // For example, with addClass("a", Foo.class) an element with type="a" resolves to
                // Foo's name, and Foo is instantiated by its no-arg constructor if OpManager has
                // no instance for it.
                String type = e.getAttribute("type");
                String clsName = classMap.get(type);
                v = OpManager.getInstance().getInstance(clsName);
                if (v == null) {
                    v = (ValueMap) Class.forName(clsName).newInstance();
                }
            }
            // The new instance starts from its own defaults, and loadElement overlays the
            // element's contents onto it.
            v.loadElement(e, (XmlContext) null);
            return v;
        } catch (Exception e2) {
            LOGGER.log(Level.SEVERE, "Failed to create class: " + getDefaultValue().getClass(), e2);
            return null;
        }
    }

    @Override
    public Object valueToYamlValue(YamlEx yamlEx, Object v, boolean simplify) {
        // In typed mode the plain map is wrapped together with its tag by
        // YamlEx.yamlValueWithType; yamlValueToValue undoes this with typeInYamlValue and
        // valueInYamlValue.
        Map yamlValue = ((ValueMap) v).toYamlValue(yamlEx);
        if (classMap == null) {
            return yamlValue;
        } else {
            if (inverseClassMap == null) {
                inverseClassMap = HashBiMap.create(classMap).inverse();
            }
            return YamlEx.yamlValueWithType(inverseClassMap.get(v.getClass().getName()), yamlValue);
        }
    }

    @Override
    public Object yamlValueToValue(YamlEx yamlEx, Object yamlValue) {
        ValueMap vm = null;
        try {
            if (classMap == null) {
                ValueMap d = getDefaultValue();
                if (d instanceof Operation) {
                    vm = OpManager.getInstance().getInstance(((Operation) d).getId());
                }
                if (vm == null) {
                    vm = d.copy();
                }
            } else {
                String type = YamlEx.typeInYamlValue(yamlValue);
                String clsName = classMap.get(type);
                vm = OpManager.getInstance().getInstance(clsName);
                if (vm == null) {
                    vm = (ValueMap) Class.forName(clsName).newInstance();
                }
                // The tag wrapper is stripped so that loadYamlValue sees the same shape the
                // untyped path receives.
                yamlValue = YamlEx.valueInYamlValue(yamlValue);
            }
        } catch (Exception e2) {
            // Unlike the XML path, creation failures here propagate as an unchecked exception.
            throw new RuntimeException(e2);
        }
        // Loading sits outside the try block, so its own exceptions pass through unwrapped.
        vm.loadYamlValue(yamlEx, yamlValue);
        return vm;
    }

    @Override
    public ValueMap copyValue(ValueMap v) {
        // Copies go through ValueMap.copy, so edits to the copy stay separate from the stored
        // value.
        return v.copy();
    }

    @Override
    public Class<?> getJavaClass() {
        return ValueMap.class;
    }

    /**
     * Builder2 only supplies self(), letting addClass calls chain before build().
     */
    public static Builder<?> builder(String id, String name, Object defaultValue) {
        return new Builder2(id, name, defaultValue);
    }

    public abstract static class Builder<T extends Builder<T>> extends Key.Builder<ValueMap, T> {
        private Map<String, String> classes;

        public Builder(String id, String name, Object defaultValue) {
            super(id, name);
            setDefaultValue(defaultValue);
        }

        @Override
        protected abstract T self();

        public ValueMapKey build() {
            return new ValueMapKey(this);
        }

        public T addClass(String type, Class<?> cls) {
            return addClass(type, cls.getName());
        }

        /**
         * Adding the same tag twice keeps the later class name.
         */
        public T addClass(String type, String clsName) {
            if (classes == null) {
                classes = new LinkedHashMap<String, String>();
            }
            classes.put(type, clsName);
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
