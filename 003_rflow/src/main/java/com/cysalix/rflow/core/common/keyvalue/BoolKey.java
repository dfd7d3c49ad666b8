/*
 * A boolean key with an optional text that can be localized, built through a self-typed builder
 * whose default value is false. Values are written with Boolean.toString and read back with
 * Boolean.valueOf.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.List;
import java.util.Map;

public class BoolKey extends AtomicKey<Boolean> {

    /**
     * A private concrete builder that closes the self-type loop, so builder() can return a ready
     * instance.
     */
    private static class Builder2 extends Builder<Builder2> {

        public Builder2(String id, String title) {
            super(id, title);
        }

        @Override
        protected Builder2 self() {
            return this;
        }

    }

    private String text;

    public BoolKey(String id, boolean defaultValue) {
        super(id, defaultValue);
    }

    public BoolKey(String id, String title, boolean defaultValue) {
        super(id, title, defaultValue);
    }

    protected BoolKey(Builder<?> builder) {
        super(builder);
        // Only the builder path sets text; the two id/default constructors leave it null.
        text = builder.text;
    }

    public static Builder<?> builder(String id, String title) {
        return new Builder2(id, title);
    }

    /**
     * The T parameter lets the setters from Key.Builder and setText return the caller's builder
     * type, so calls can be chained.
     */
    public static abstract class Builder<T extends Builder<T>> extends Key.Builder<Boolean, T> {

        private String text;

        public Builder(String id, String title) {
            super(id, title);
            // Sets the default so that a key built without calling setDefaultValue starts as
            // false.
            setDefaultValue(false);
        }

        @Override
        protected abstract T self();

        public T setText(String text) {
            this.text = text;
            return self();
        }

        public BoolKey build() {
            return new BoolKey(this);
        }

    }

    public String getText() {
        return text;
    }

    @Override
    protected String getYamlType() {
        return "bool";
    }

    @Override
    public Object stringToValue(String valueString) {
        // Boolean.valueOf gives true only for "true" in any letter case, so "yes", "1" or null all
        // become false.
        return Boolean.valueOf(valueString);
    }

    @Override
    public String valueToString(Object value) {
        // Expects a non-null Boolean, because the cast fails for any other type.
        return ((Boolean) value).toString();
    }

    @Override
    public Boolean copyValue(Boolean value) {
        // Boolean is immutable, so returning the same instance serves as the copy.
        return value;
    }

    @Override
    public Class<?> getJavaClass() {
        return Boolean.class;
    }

    @Override
    public void localizationValues(List<String> list) {
        super.localizationValues(list);
        // The text joins the inherited strings offered for translation and is replaced from the
        // map in localize.
        list.add(text);
    }

    @Override
    public void localize(Map<String, String> map) {
        super.localize(map);
        text = valueOrDefault(map, text);
    }

}
