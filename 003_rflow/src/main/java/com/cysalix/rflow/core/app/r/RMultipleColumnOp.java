/*
 * Holds the keys and naming logic shared by deprecated operations that work on a list of columns
 * taken from a hidden data key. The user picks Overwrite or Auto naming, and getNewColumnName
 * turns that choice into a name. Overwrite returns the given column value unchanged. Auto returns
 * an R paste expression from getAutoName that combines the field text, the separator and an R
 * variable named column.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

@Deprecated
public abstract class RMultipleColumnOp extends ROperation {
    protected static final String NAME_OVERWRITE = "overwrite";
    protected static final String NAME_AUTO = "auto";
    protected static final String NAME_AUTO_PREFIX = "prefix";
    protected static final String NAME_AUTO_SUFFIX = "suffix";

    /**
     * This key is hidden, and COL_COLUMN takes its column completions from it.
     */
    protected static final StrKey KEY_DATA = StrKey.builder("data").setHidden(true).build();

    protected static final RChoiceKey COL_COLUMN = RChoiceKey.builder("column", "Column").setCompletionSupport(RChoiceProvider.columns(KEY_DATA, false))
            .build();

    protected static final RTableKey KEY_COLUMN = RTableKey.builder("list", "List", COL_COLUMN)
            .setUiControls(GeneralTableModel.UI_DEFAULT2)
            .build();

    protected static final ChoiceKey KEY_NAME = ChoiceKey.builder("name", "Name")
            .setValues(
                    NAME_AUTO,
                    NAME_OVERWRITE
            ).setLabels(
                    "Auto",
                    "Overwrite"
            )
            .build();

    protected static final ChoiceKey KEY_NAME_AUTO_TYPE = ChoiceKey.builder("name_auto_type", "Type")
            .setValues(
                    NAME_AUTO_PREFIX,
                    NAME_AUTO_SUFFIX
            ).setLabels(
                    "Prefix",
                    "Suffix"
            ).addVisibleKeyLink(
                    KEY_NAME, NAME_AUTO
            )
            .build();

    /**
     * The field text ("New" by default) and the separator ("_" by default) apply only in Auto
     * mode.
     */
    protected static final StrKey KEY_NAME_AUTO_FIELD = StrKey.builder("name_auto_field", "")
            .setDefaultValue("New")
            .addVisibleKeyLink(
                    KEY_NAME, NAME_AUTO
            )
            .build();
    
    protected static final StrKey KEY_NAME_SEPARATOR = StrKey.builder("name_separator", "Separator")
            .setDefaultValue("_")
            .addVisibleKeyLink(
                    KEY_NAME, NAME_AUTO
            )
            .build();



    /**
     * With the default field New and separator _, Prefix yields paste(<quoted New>, column,
     * sep=<quoted _>). Suffix, and any other type value, put column first.
     */
    protected String getAutoName(){
        String fileld = getValue(KEY_NAME_AUTO_FIELD);
        String separator = getValue(KEY_NAME_SEPARATOR);
        switch (getValue(KEY_NAME_AUTO_TYPE)){
            case NAME_AUTO_PREFIX :
                return "paste(" + RUtility.quote(fileld) + ", column, sep=" + RUtility.quote(separator) + ")";
            case NAME_AUTO_SUFFIX:
            default :
                return "paste(column, " + RUtility.quote(fileld) + ", sep=" + RUtility.quote(separator) + ")";
        }
    }

    /**
     * In Auto mode columnValue is ignored, because the name comes from the R expression. A
     * KEY_NAME value matching neither case returns the empty string.
     */
    protected String getNewColumnName(String columnValue){
        String newColumnName = "";
        switch (getValue(KEY_NAME)){

            case NAME_OVERWRITE :
                newColumnName= columnValue;
                break;
            case NAME_AUTO:
                newColumnName = getAutoName();
                break;
        }
        return newColumnName;
    }


}
