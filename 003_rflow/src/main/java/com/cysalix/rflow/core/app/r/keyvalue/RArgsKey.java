/*
 * Defines a table-valued key whose rows pair an R function parameter name with an R value. The
 * static builder creates both column keys, wires argument completion for the given function that
 * skips excluded names, and returns a private concrete builder. Validation adds two checks to the
 * table's own. Whole-table validation reports rows with an empty parameter name. Per-row
 * validation reports names that are already keys in the parent value map or that appear in the
 * exclusion set.
 */
package com.cysalix.rflow.core.app.r.keyvalue;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.DevelSettings;
import com.cysalix.rflow.core.common.keyvalue.BasicValueError;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TableRowValidator;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.ValueError;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class RArgsKey extends RTableKey {

    private String function;

    private String functionLabel;

    /**
     * Null when the key is built from a map or given no excludes; getExcludes turns null into an
     * empty set.
     */
    private Set<String> excludes;

    public RArgsKey(Builder<?> builder) {
        super(builder);
        this.function = builder.function;
        this.functionLabel = builder.functionLabel;
        this.excludes = builder.excludes;
    }

    public RArgsKey(Map<?, ?> c) {
        super(c);
    }

    public String getFunction() {
        return function;
    }

    public String getFunctionLabel() {
        return functionLabel;
    }

    public Set<String> getExcludes() {
        return excludes == null? Collections.emptySet() : excludes;
    }

    @Override
    protected void validate(KeysTableModel tableModel, ValidationContext ctx) {
        super.validate(tableModel, ctx);

        List<KeysTableRow> rows = tableModel.getRows();
        // Rows with an empty parameter name raise error 2, listing their values.
        List<KeysTableRow> unnamedRows = rows.stream().filter(r -> ((String) r.getValue(0)).isEmpty())
                .collect(Collectors.toList());
        if (!unnamedRows.isEmpty()) {
            // Example: rows ("", x) and ("", y) produce the message text "x, y".
            String unnamedArgs = unnamedRows.stream().map(r -> (String) r.getValue(1))
                    .collect(Collectors.joining(", "));
            ctx.addError(this, new BasicValueError(2, unnamedArgs, this));
        }
    }

    public static Builder<?> builder(String name, String title, String function, String... excludes) {
        // Both stay null without excludes, so completion is unfiltered and the row validator sees
        // an empty set.
        Predicate<String> completionFilter = null;
        Set<String> excludeSet = null;
        if (excludes != null && excludes.length > 0) {
            Set<String> excludeValues = Sets.newHashSet(excludes);
            completionFilter = arg -> !excludeValues.contains(arg);
            excludeSet = excludeValues;
        }
        // Falls back to alphabetical completion if reading the devel setting throws anything.
        boolean alphabetical = true;
        try {
            alphabetical = Rflow.develSettings().getValue(DevelSettings.KEY_ALPHABETICAL_ARGS_COMPLETION);
        } catch (Throwable ignore) {
        }

        // Completion comes from RChoiceProvider.args for the function, filtered by the exclude
        // predicate and marked exclusive.
        RChoiceKey paramKey = RChoiceKey
                .builder("param", Messages.getString("ArgsTable.parameter"))
                .setCompletionSupport(RChoiceProvider.args(function, alphabetical, completionFilter).setExclusive(true))
                .setRequired(true)
                .build();
        RStrKey valueKey = RStrKey.builder("value", Messages.getString("ArgsTable.value")).setRequired(true)
                .setMultiLine(true).build();
        return new Builder2(name, title, function, excludeSet, paramKey, valueKey);
    }

    public static abstract class Builder<T extends Builder<T>> extends RTableKey.Builder<T> {

        private String function;

        private String functionLabel;

        private Set<String> excludes;

        /**
         * The static builder passes param then value, which matches getValue(0) and getValue(1) in
         * both validators.
         */
        public Builder(String name, String title, String function, Set<String> excludes, Key<?>... columnKeys) {
            super(name, title, columnKeys);
            this.function = function;
            this.excludes = excludes;
            setUiControls(GeneralTableModel.UI_DEFAULT2);
            setLabelPosition("none");
            addRowValidator(new TableRowValidator() {
                @Override
                public ValueError validate(Key<?> parent, KeysTableModel tableModel, KeysTableRow row, int index) {
                    // Without a parent value map the row is accepted. Otherwise a name that is
                    // already a parent key or is excluded gets error 3.
                    ValueMap parentValues = tableModel.getParentValueMap();
                    if (parentValues == null) {
                        return null;
                    }
                    String name = (String) row.getValue(0);
                    if (parentValues.getKey(name) != null || ((RArgsKey) parent).getExcludes().contains(name)) {
                        return new BasicValueError(3,
                                Messages.getString("Widget.R.Error.arg_override"), parent);
                    }
                    return null;
                }
            });
            setEnabledFunction(v -> true);
        }

        /**
         * The only setter for functionLabel; the map constructor leaves it, function and excludes
         * null.
         */
        public T setFunctionLabel(String functionLabel) {
            this.functionLabel = functionLabel;
            return self();
        }

        @Override
        public RArgsKey build() {
            return new RArgsKey(this);
        }

    }

    /**
     * Private concrete builder returned by the static builder method.
     */
    private static class Builder2 extends Builder<Builder2> {

        public Builder2(String name, String title, String function, Set<String> excludes, Key<?>... columnKeys) {
            super(name, title, function, excludes, columnKeys);
        }

        @Override
        protected Builder2 self() {
            return this;
        }
    }
}
