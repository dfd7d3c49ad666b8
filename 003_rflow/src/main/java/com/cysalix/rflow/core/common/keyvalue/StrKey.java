/*
 * Defines a string-valued key that can be set up through its constructors (id, label, default),
 * from a YAML map, or through a fluent builder. Besides the value itself, it holds display
 * options: multi-line, fixed, lazy update, an empty-field message and a tool tip supplier. It can
 * also hold two optional links that build a description or an empty message from the current
 * values. getEmptyMessage uses the empty-message link if one is set, and otherwise formats the
 * static message with the map's dynamic default. Search, replace and validation work on text hits
 * from SearchUtility, and replace writes the new text back into the ValueMap.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.SearchUtility;
import com.cysalix.rflow.core.feature.search.TextSearchResult;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;

public class StrKey extends AtomicKey<String> {

    /**
     * Concrete builder returned by builder(); returning this from self() closes the recursive type
     * parameter of Builder.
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

    /**
     * The self type T lets subclass builders chain these setters and keep their own type, since
     * each setter stores its field and returns self().
     */
    public static abstract class Builder<T extends Builder<T>> extends Key.Builder<String, T> {
        private boolean multiLine = false;
        private String emptyMessage = null;
        private boolean lazyUpdate = false;
        private boolean fixed = false;
        private boolean defaultMessage;
        private DescriptionProvider description;
        private String[] descriptionIds;
        private DescriptionProvider emptyMessageProvider;
        private String[] emptyMessageIds;
        private Supplier<String> toolTipSupplier;

        public Builder(String id, String title) {
            super(id, title);
            // Matches the plain constructors: an empty default and a minimum width of 150.
            setDefaultValue("");
            setMinWidth(150);
        }

        @Override
        protected abstract T self();

        public StrKey build() {
            return new StrKey(this);
        }

        public T setMultiLine(boolean multiLine) {
            this.multiLine = multiLine;
            return self();
        }

        /**
         * emptyMessageを有効にする
         * 
         * @param message {0}はデフォルト値
         */
        public T setDefaultMessage(String message) {
            // The flag makes getEmptyMessage pass the message pattern through toDefault before it
            // is formatted.
            defaultMessage = true;
            return setEmptyMessage(message);
        }

        /**
         * 空欄のときに表示するメッセージを指定する
         * 
         * @param message {0}はデフォルト値
         */
        public T setEmptyMessage(String message) {
            this.emptyMessage = message;
            return self();
        }

        public T setLazyUpdate(boolean lazyUpdate) {
            this.lazyUpdate = lazyUpdate;
            return self();
        }

        public T setFixed(boolean fixed) {
            this.fixed = fixed;
            return self();
        }

        /**
         * Shows the value as fixed text, like a label.
         */
        public T label() {
            return setFixed(true);
        }

        /**
         * The value can't be edited.
         */
        public T disabled() {
            return setEditable(false);
        }

        /**
         * Shows a description next to the value, made from the key's value and renewed when it
         * or one of the keys ids changes.
         */
        public T setDescriptionLink(DescriptionProvider description, String... ids) {
            // The ids are stored as given; the constructor later appends this key's own id, so the
            // link also reacts to this key.
            this.description = description;
            this.descriptionIds = ids;
            return self();
        }

        /**
         * Makes the empty message from the values (renewed when the key or one of the keys ids
         * changes); a null message shows nothing.
         */
        public T setEmptyMessageLink(DescriptionProvider message, String... ids) {
            this.emptyMessageProvider = message;
            this.emptyMessageIds = ids;
            return self();
        }

        /**
         * Gives the tool tip of a fixed value, instead of the value when clipped.
         */
        public T setToolTipSupplier(Supplier<String> toolTipSupplier) {
            this.toolTipSupplier = toolTipSupplier;
            return self();
        }
    }

    public static Builder<?> builder(String id) {
        // The title is the id itself.
        return builder(id, id);
    }

    public static Builder<?> builder(String id, String title) {
        return new Builder2(id, title);
    }

    private boolean multiLine;
    private String emptyMessage = null;
    private boolean lazyUpdate;
    private boolean fixed;
    private boolean defaultMessage;
    private DescriptionLink descriptionLink;
    private DescriptionLink emptyMessageLink;
    private Supplier<String> toolTipSupplier;

    public StrKey(String id) {
        this(id, "");
    }

    public StrKey(String id, String defaultValue) {
        this(id, null, defaultValue);
    }

    public StrKey(String id, String label, String defaultValue) {
        super(id, label, defaultValue);
        // Same minimum width of 150 that the builder sets.
        minWidth = 150;
    }

    public StrKey(Map yaml) {
        super(yaml);
        // An absent "default" gives an empty string, which matches toYaml: toYaml omits an empty
        // default, so writing and reading back keeps the value.
        if (!yaml.containsKey("default")) {
            defaultValue = "";
        }
        if (!yaml.containsKey("minWidth")) {
            minWidth = 150;
        }
        // Each option is read with the field's value at this point as the first argument, which is
        // false or null because the field initializers run right after super returns.
        multiLine = yamlValue(multiLine, Boolean.class, "multiLine", yaml);
        emptyMessage = yamlValue(emptyMessage, String.class, "emptyMessage", yaml);
        fixed = yamlValue(fixed, Boolean.class, "fixed", yaml);
        defaultMessage = yamlValue(defaultMessage, Boolean.class, "defaultMessage", yaml);
    }

    protected StrKey(Builder<?> builder) {
        super(builder);
        this.multiLine = builder.multiLine;
        this.emptyMessage = builder.emptyMessage;
        this.lazyUpdate = builder.lazyUpdate;
        this.fixed = builder.fixed;
        this.defaultMessage = builder.defaultMessage;
        if (builder.description != null) {
            // ArrayUtils.add returns a new array with the id at its end, and it also accepts a
            // null array, so the builder's array is not modified.
            this.descriptionLink = new BasicDescriptionLink(builder.description, ArrayUtils.add(builder.descriptionIds, id));
        }
        if (builder.emptyMessageProvider != null) {
            this.emptyMessageLink = new BasicDescriptionLink(builder.emptyMessageProvider, ArrayUtils.add(builder.emptyMessageIds, id));
        }
        this.toolTipSupplier = builder.toolTipSupplier;
    }

    public DescriptionLink getDescriptionLink() {
        return descriptionLink;
    }

    /**
     * Precondition: a description link must exist, which only happens when the builder got a
     * description provider; getDescriptionLink returns null otherwise.
     */
    public String getDescriptionMessage(ValueMap map) {
        return descriptionLink.getDescription(this, map.getValue(this), map);
    }

    public Supplier<String> getToolTipSupplier() {
        return toolTipSupplier;
    }

    @Override
    protected String getYamlType() {
        return "string";
    }

    public boolean isEmptyMessage() {
        // && binds tighter than ||, so this is true when a link is set, or when the static message
        // is non-null and non-empty.
        return emptyMessageLink != null || emptyMessage != null && !emptyMessage.isEmpty();
    }

    /**
     * 空のときに表示するメッセージを取得する。
     */
    public String getEmptyMessage(ValueMap map) {
        if (!isEmptyMessage()) {
            return "";
        }
        // The link takes priority over the static message, and a null from it becomes "", so that
        // nothing is shown.
        if (emptyMessageLink != null) {
            String message = emptyMessageLink.getDescription(this, map.getValue(this), map);
            return message == null ? "" : message;
        }

        // A null dynamic default becomes "", so that {0} formats as empty instead of as "null".
        String defaultValue = (String) map.getDynamicDefaultValue(this);
        if (defaultValue == null) {
            defaultValue = "";
        }

        // For example, the pattern "Default: {0}" with a dynamic default of "abc" formats as
        // "Default: abc"; MessageFormat also treats single quotes in the pattern as escapes.
        String message = emptyMessage;
        if (defaultMessage) {
            message = toDefault(message);
        }

        return MessageFormat.format(message, defaultValue);
    }

    /**
     * 動的デフォルト値をメッセージとして取得する。
     */
    public String getDynamicDefaultMessage(ValueMap map) {
        // Unlike getEmptyMessage, toDefault is applied to the default value itself rather than to
        // a message pattern.
        String defaultValue = (String) map.getDynamicDefaultValue(this);
        if (defaultValue == null) {
            defaultValue = "";
        }
        return toDefault(defaultValue);
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public boolean isLazyUpdate() {
        return lazyUpdate;
    }

    public boolean isFixed() {
        return fixed;
    }

    @Override
    protected void toYaml(Map<Object, Object> yaml) {
        super.toYaml(yaml);
        // Only non-empty or true settings are written.
        if (defaultValue != null && !defaultValue.isEmpty()) {
            yaml.put("default", defaultValue);
        }
        if (multiLine) {
            yaml.put("multiLine", multiLine);
        }
        if (emptyMessage != null) {
            yaml.put("emptyMessage", emptyMessage);
        }
        if (fixed) {
            yaml.put("fixed", fixed);
        }
        if (defaultMessage) {
            yaml.put("defaultMessage", defaultMessage);
        }
    }

    @Override
    public boolean isValueEmpty(String value) {
        // An empty value is one of length zero; the value must be non-null.
        return value.length() < 1;
    }

    @Override
    public String valueToString(Object value) {
        return value.toString();
    }

    @Override
    public Object stringToValue(String value) {
        // The stored value is the string itself, and copyValue can return the same instance
        // because strings are immutable.
        return value;
    }

    @Override
    public String copyValue(String value) {
        return value;
    }

    @Override
    public Class<?> getJavaClass() {
        return String.class;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    /**
     * A single-line value is matched as a whole when the search matches whole objects.
     */
    @Override
    public void search(List<SearchResult> results, SearchContext context, Object value, ValueMap valueMap) {
        // The third argument is true only for single-line keys; each text hit is wrapped in a
        // KeySearchResult tied to this key.
        for (TextSearchResult r : SearchUtility.searchText(context, (String) value, !multiLine)) {
            results.add(new KeySearchResult(this, r));
        }
    }

    @Override
    public boolean replace(SearchContext context, String replacement, SearchResult result, List<SearchResult> results,
            Object value, ValueMap valueMap) {
        // The result must be a TextSearchResult, as produced by search on this key.
        TextSearchResult tsr = (TextSearchResult) result;
        String text = (String) value;
        if (context.isRegularExpression()) {
            // With regular expressions on, the replacement goes through SearchUtility first; a
            // null return gives false and leaves the value untouched.
            replacement = SearchUtility.replaceStringForRegex(context, text, tsr.getOffset(), tsr.getLength(), replacement);
            if (replacement == null) {
                return false;
            }
        }
        // The range from offset to end is swapped, so "hello world" with a hit at offset 6 and
        // length 5 replaced by "Java" becomes "hello Java".
        valueMap.putValue(this, new StringBuilder(text).replace(tsr.getOffset(), tsr.getEnd(), replacement).toString());
        // Later hits in the value shift by the change of length.
        SearchUtility.repositionSearchResultsAfterReplace(results.toArray(new SearchResult[0]), tsr, replacement.length());
        // This runs after repositioning, so that call still receives the hit with its old length;
        // the hit now spans the replacement, 4 in the example above.
        tsr.setLength(replacement.length());
        return true;
    }

    @Override
    public boolean validateSearchResult(SearchContext context, SearchResult result, Object value) {
        // The same search is run again on the current value, and the hit stays valid only if a hit
        // has exactly the same offset and length; an edit that shifts the text makes it stale.
        TextSearchResult tsr = (TextSearchResult) result;
        for (TextSearchResult r : SearchUtility.searchText(context, (String) value, !multiLine)) {
            if (r.getOffset() == tsr.getOffset() && r.getLength() == tsr.getLength()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void localizationValues(List<String> values) {
        super.localizationValues(values);
        // The added emptyMessage may be null.
        values.add(emptyMessage);
    }

    @Override
    public void localize(Map<String, String> ls) {
        super.localize(ls);
        emptyMessage = valueOrDefault(ls, emptyMessage);
    }
}
