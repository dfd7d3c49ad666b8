/*
 * Defines a key whose value is a table of string cells. It covers text search and in-place replace
 * across cells, emptiness, copying, and XML and YAML round trips. The builder collects default
 * rows with addRow, and build turns them into the default model unless a default was set
 * explicitly. The constructor keeps that default as baseModel. Deserialization copies baseModel
 * and clears it before loading, so every loaded table starts from a cleared copy of the default.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.common.table.UnboundTableModel;
import com.cysalix.rflow.core.common.xml.XmlContext;
import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.SearchUtility;
import com.cysalix.rflow.core.feature.search.TableTextSearchResult;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.core.util.YamlEx;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UnboundTableKey extends NonAtomicKey<UnboundTableModel> {
    /**
     * Template for deserialized values, taken once from the default value.
     */
    private UnboundTableModel baseModel;

    public UnboundTableKey(Builder<?> builder) {
        super(builder);

        baseModel = getDefaultValue();
    }

    public static Builder<?> builder(String id, String label) {
        return new Builder2(id, label);
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void search(List<SearchResult> results, SearchContext context, Object value, ValueMap valueMap) {
        // Each cell is cast to String, so cells must hold text or null. Every hit records its row,
        // column, offset and length within that cell.
        UnboundTableModel model = (UnboundTableModel) value;
        for (int r = 0; r < model.getRowCount(); ++r) {
            List<?> row = model.getRow(r);
            for (int c = 0; c < row.size(); ++c) {
                String text = (String) row.get(c);
                if (text == null || text.isEmpty()) {
                    continue;
                }

                for (TextSearchResult result : SearchUtility.searchText(context, text, false)) {
                    results.add(new KeySearchResult(this, new TableTextSearchResult(r, c, result.getOffset(), result.getLength())));
                }
            }
        }
    }

    @Override
    public boolean replace(SearchContext context, String replacement, SearchResult result, List<SearchResult> results, Object value, ValueMap valueMap) {
        // Only cell-based results can be applied here; any other result kind reports no change.
        if (!(result instanceof TableTextSearchResult)) {
            return false;
        }
        TableTextSearchResult tableResult = (TableTextSearchResult) result;

        UnboundTableModel model = (UnboundTableModel) value;
        String text = (String) model.getValueAt(tableResult.getRow(), tableResult.getColumn());

        // In regex mode the match is expanded into the actual replacement text; a null return
        // leaves the cell untouched and reports no change.
        if (context.isRegularExpression()) {
            replacement = SearchUtility.replaceStringForRegex(context, text, tableResult.getOffset(), tableResult.getLength(), replacement);
            if (replacement == null) {
                return false;
            }
        }

        // Splices the replacement over offset to end of the cell text. For cell abcdef with offset
        // 1, end 3 and replacement XYZ, the result is aXYZdef.
        StringBuilder sb = new StringBuilder(text);
        sb.replace(tableResult.getOffset(), tableResult.getEnd(), replacement);

        model.setValueAt(sb.toString(), tableResult.getRow(), tableResult.getColumn());

        // Later matches in the same cell are shifted by the change in length so they still point
        // at their text. If matches sit at offsets 1 and 5 with length 2 and the first is replaced
        // by XYZ, the second moves to 5 - 2 + 3 = 6.
        for (SearchResult r : results) {
            if (!(r instanceof TableTextSearchResult)) {
                continue;
            }
            TableTextSearchResult r2 = (TableTextSearchResult) r;

            if (tableResult.getRow() != r2.getRow() || tableResult.getColumn() != r2.getColumn()) {
                continue;
            }
            if (tableResult.getOffset() < r2.getOffset()) {
                r2.setOffset(r2.getOffset() - tableResult.getLength() + replacement.length());
            }
        }
        // This is set only after the loop, because the shift above still needs the original
        // length.
        tableResult.setLength(replacement.length());

        return true;
    }

    @Override
    public boolean isValueEmpty(UnboundTableModel value) {
        // A table with no rows counts as empty, whatever else the model holds.
        return value.getRowCount() == 0;
    }

    @Override
    public UnboundTableModel copyValue(UnboundTableModel value) {
        return value.copy();
    }

    @Override
    public void valueToElement(Document doc, Element e, Object value) {
        ((UnboundTableModel) value).storeToElement(new XmlContext(), doc, e);
    }

    @Override
    public Object elementToValue(Element e) {
        // The default is copied so the loaded value never shares state with baseModel, and it is
        // cleared so default rows are not kept.
        UnboundTableModel model = baseModel.copy();
        model.clear();
        model.loadElement(e, new XmlContext());
        return model;
    }

    @Override
    public Object valueToYamlValue(YamlEx ctx, Object value, boolean useDescription) {
        return ((UnboundTableModel) value).toYamlValue(ctx);
    }

    @Override
    public Object yamlValueToValue(YamlEx ctx, Object o) {
        // Uses the same copy-then-clear approach as elementToValue, for YAML input.
        UnboundTableModel model = baseModel.copy();
        model.clear();
        model.loadYamlValue(ctx, o);
        return model;
    }

    @Override
    public Class<?> getJavaClass() {
        return UnboundTableModel.class;
    }

    /* Builder */

    public static abstract class Builder<T extends Builder<T>> extends Key.Builder<UnboundTableModel, T> {
        private List<List<Object>> rows;

        public Builder(String id, String label) {
            super(id, label);

            // Table keys grow in both directions and put their label above the table.
            setGrowY(true);
            setGrowX(true);
            setLabelPosition("top");
        }

        @Override
        protected abstract T self();

        private UnboundTableModel buildModel() {
            // If addRow was never called, the result is an empty model.
            return rows == null ? new UnboundTableModel() : new UnboundTableModel(rows);
        }

        @Override
        public Object getDefaultValue() {
            // An explicitly set default wins over rows added with addRow.
            return isDefaultValue() ? super.getDefaultValue() : buildModel();
        }

        public UnboundTableKey build() {
            // Rows become the default only when no default was set, so addRow has no effect once
            // setDefaultValue was called.
            if (!isDefaultValue()) {
                setDefaultValue(buildModel());
            }

            return new UnboundTableKey(this);
        }

        public T addRow(Object... rowArr) {
            if (rows == null) {
                rows = new ArrayList<>(2);
            }

            // Each call copies the varargs into a new mutable row list.
            rows.add(Lists.newArrayList(rowArr));

            return self();
        }
    }

    /**
     * Concrete builder returned by builder(id, label); self returns this for chaining.
     */
    private static class Builder2 extends Builder<Builder2> {
        public Builder2(String id, String label) {
            super(id, label);
        }

        @Override
        protected Builder2 self() {
            return this;
        }
    }
}
