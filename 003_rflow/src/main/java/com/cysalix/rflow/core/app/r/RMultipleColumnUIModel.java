/*
 * Holds the shared settings for R transforms that work on a list of columns, and turns the naming
 * setting into R code for each new column's name. The name choice picks either overwriting the
 * source column or an automatic name. The prefix/suffix type, text and separator keys are linked
 * to show only when automatic naming is chosen. getNewColumnName reads that choice and either
 * passes the given name through or delegates to getAutoName, which builds a paste() expression.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

public abstract class RMultipleColumnUIModel extends RUIModel {
    protected static final String NAME_OVERWRITE = "overwrite";
    protected static final String NAME_AUTO = "auto";
    protected static final String NAME_AUTO_PREFIX = "prefix";
    protected static final String NAME_AUTO_SUFFIX = "suffix";
    /**
     * Hidden key whose value is what the column choices below are completed from.
     */
    protected static final StrKey KEY_DATA = StrKey.builder("data").setHidden(true).build();
    protected static final RChoiceKey COL_COLUMN = RChoiceKey.builder("column", "Column").setCompletionSupport(RChoiceProvider.columns(RMultipleColumnUIModel.KEY_DATA, false)).build();
    protected static final RTableKey KEY_COLUMN = RTableKey.builder("list", "List", RMultipleColumnUIModel.COL_COLUMN)
            .setUiControls(GeneralTableModel.UI_DEFAULT2).build();
    protected static final ChoiceKey KEY_NAME = ChoiceKey.builder("name", "Name")
            .setValues(RMultipleColumnUIModel.NAME_AUTO, RMultipleColumnUIModel.NAME_OVERWRITE)
            .setLabels("Auto", "Overwrite")
            .build();

    protected static final ChoiceKey KEY_NAME_AUTO_TYPE = ChoiceKey.builder("name_auto_type", "Type")
            .setValues(RMultipleColumnUIModel.NAME_AUTO_PREFIX, RMultipleColumnUIModel.NAME_AUTO_SUFFIX)
            .setLabels("Prefix", "Suffix")
            .setKeyLink(RMultipleColumnUIModel.KEY_NAME, "VISIBLE_ON", RMultipleColumnUIModel.NAME_AUTO).build();

    protected static final StrKey KEY_NAME_AUTO_FIELD = StrKey.builder("name_auto_field", "")
            .setDefaultValue("New")
            .setKeyLink(RMultipleColumnUIModel.KEY_NAME, "VISIBLE_ON", RMultipleColumnUIModel.NAME_AUTO).build();

    protected static final StrKey KEY_NAME_SEPARATOR = StrKey.builder("name_separator", "Separator")
            .setDefaultValue("_")
            .setKeyLink(RMultipleColumnUIModel.KEY_NAME, "VISIBLE_ON", RMultipleColumnUIModel.NAME_AUTO).build();

    /**
     * Builds R code naming the symbol column rather than a fixed name, so one expression serves
     * every column in the list; with the defaults New and _, prefix gives paste(field, column,
     * sep=separator) with both values passed through RUtility.quote.
     */
    protected String getAutoName() {
        final String field = this.getValue(RMultipleColumnUIModel.KEY_NAME_AUTO_FIELD);
        final String separator = this.getValue(RMultipleColumnUIModel.KEY_NAME_SEPARATOR);
        switch (this.getValue(RMultipleColumnUIModel.KEY_NAME_AUTO_TYPE)) {
        case RMultipleColumnUIModel.NAME_AUTO_PREFIX:
            return "paste(" + RUtility.quote(field) + ", column, sep=" + RUtility.quote(separator) + ")";
        case RMultipleColumnUIModel.NAME_AUTO_SUFFIX:
        // Any type value other than prefix, including an unset one, falls through to suffix
        // ordering.
        default:
            return "paste(column, " + RUtility.quote(field) + ", sep=" + RUtility.quote(separator) + ")";
        }
    }

    protected String getNewColumnName(final String columnName) {
        // Stays empty if the name choice matches neither auto nor overwrite.
        String result = "";
        switch (this.getValue(RMultipleColumnUIModel.KEY_NAME)) {
        case RMultipleColumnUIModel.NAME_AUTO:
            result = this.getAutoName();
            break;
        case RMultipleColumnUIModel.NAME_OVERWRITE:
            // Overwrite returns the source name unchanged, so the result replaces the original
            // column.
            result = columnName;
            break;
        }
        return result;
    }
}
