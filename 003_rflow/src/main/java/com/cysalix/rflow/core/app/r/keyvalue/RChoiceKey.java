/*
 * Defines a choice key whose value is R code. Validation adds an R syntax check through
 * R.client(), search scans the value as an R script, and the choice provider doubles as R
 * completion support that is written back under "list" in YAML. Builder-made keys default to
 * editable choices that show value and label. Map-made keys get these defaults only when the map
 * omits "input" and "value-and-label", and the "list" entry can pick a data-frame or column
 * provider.
 */
package com.cysalix.rflow.core.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.common.keyvalue.BatchAddSupport;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.ValueErrors;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchContext;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.core.feature.search.SearchUtility;
import com.cysalix.rflow.core.feature.search.TextSearchResult;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RImporters;
import com.cysalix.rflow.ui.app.r.keyvalue.RChoiceBatchAddSupport;

import java.util.List;
import java.util.Map;

public class RChoiceKey extends ChoiceKey {

    /**
     * Every even index holds an encoding name passed through RUtility.quote (the first one is
     * empty), and the odd index after it holds an optional caption; 28 entries in all.
     */
    public static final String[] ENCODINGS = { "", "System Default", RUtility.quote("UTF-8"), "",
            RUtility.quote("ASCII"), "", RUtility.quote("BIG5"), "", RUtility.quote("CP932"), "Windows Shift_JIS",
            RUtility.quote("GB18030"), "", RUtility.quote("GB2312"), "", RUtility.quote("ISO-2022-JP"), "",
            RUtility.quote("ISO-2022-KR"), "", RUtility.quote("ISO-8859-1"), "Latin 1", RUtility.quote("ISO-8859-2"),
            "", RUtility.quote("ISO-8859-7"), "", RUtility.quote("Shift-JIS"), "", RUtility.quote("WINDOWS-1252"), "" };

    /**
     * The same names unquoted, without the leading empty name and its caption, so 26 entries.
     */
    public static final String[] ENCODINGS_NO_QUOTE = { "UTF-8", "", "ASCII", "", "BIG5", "", "CP932",
            "Windows Shift_JIS", "GB18030", "", "GB2312", "", "ISO-2022-JP", "", "ISO-2022-KR", "", "ISO-8859-1",
            "Latin 1", "ISO-8859-2", "", "ISO-8859-7", "", "Shift-JIS", "", "WINDOWS-1252", "" };

    /**
     * Set only through the builder; map-made keys leave it false.
     */
    private boolean charSupport;

    protected RChoiceKey(Builder<?> builder) {
        super(builder);
        this.charSupport = builder.charSupport;
    }

    public static Builder<?> builder(String name, String title) {
        return new Builder2(name, title);
    }

    public RChoiceKey(Map<?, ?> map) {
        super(map);
        if (!map.containsKey("input")) {
            this.choiceEditable = true;
        }
        if (!map.containsKey("value-and-label")) {
            if (this.choiceEditable) {
                this.showValueAndLabel = true;
            }
        }
        Map<?, ?> listData = YamlEx.map(map.get("list"));
        if (listData != null) {
            String type = YamlEx.string(listData.get("type"));
            // An unknown or missing type keeps whatever provider the superclass set up, and so
            // does "column" without a "key".
            if (type != null) {
                switch (type) {
                case "data.frame":
                    this.choiceProvider = RChoiceProvider.globalDataFrames();
                    addImporter(RImporters.DATAFRAME_IMPORTER);
                    break;
                case "column":
                    String key = YamlEx.string(listData.get("key"));
                    if (key != null) {
                        this.choiceProvider = RChoiceProvider.columns(key, true);
                    }
                    break;
                }
            }
        }
    }

    public boolean isCharSupport() {
        return charSupport;
    }

    @Override
    public void search(List<SearchResult> result, SearchContext searchContext, Object code, ValueMap values) {
        // The value is cast to String and searched as R script text; each hit is wrapped with this
        // key.
        for (TextSearchResult r : SearchUtility.searchRScript(searchContext, (String) code)) {
            result.add(new KeySearchResult(this, r));
        }
    }

    @Override
    protected String getYamlType() {
        return "rchoice";
    }

    public RChoiceProvider getCompletionSupport() {
        // Casts the inherited choiceProvider, so any provider set on this key must be an
        // RChoiceProvider.
        return (RChoiceProvider) choiceProvider;
    }

    @Override
    public BatchAddSupport<?> getBatchAddSupport() {
        // Creates a new support object on every call.
        return new RChoiceBatchAddSupport(this);
    }

    @Override
    protected void toYaml(Map<Object, Object> c) {
        super.toYaml(c);
        // Without a provider, no "list" entry is written.
        if (getCompletionSupport() != null) {
            c.put("list", getCompletionSupport().toYaml());
        }
    }

    @Override
    protected void validate(String code, ValidationContext ctx) {
        super.validate(code, ctx);
        // Any non-null result from checkSyntax counts as a syntax error.
        if (R.client().checkSyntax(code) != null) {
            ctx.addError(this, ValueErrors.rSyntax(this));
        }
    }

    public static abstract class Builder<T extends Builder<T>> extends ChoiceKey.Builder<T> {

        private boolean charSupport;

        public Builder(String name, String title) {
            super(name, title);
            // Defaults applied in the constructor, before any setter the caller chains.
            super.setChoiceEditable(true);
            super.showValueAndLabel(true);
        }

        @Override
        public RChoiceKey build() {
            return new RChoiceKey(this);
        }

        public T setCompletionSupport(RChoiceProvider completionSupport) {
            setChoiceProvider(completionSupport);
            return self();
        }

        public T setCharSupport(boolean charSupport) {
            this.charSupport = charSupport;
            return self();
        }
    }

    private static class Builder2 extends Builder<Builder2> {

        public Builder2(String name, String title) {
            super(name, title);
        }

        @Override
        protected Builder2 self() {
            return this;
        }
    }
}
