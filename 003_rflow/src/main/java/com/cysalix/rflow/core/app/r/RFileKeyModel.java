/*
 * Supplies the title, icon and key for a file-path input model, turning the model's stored ID,
 * title, default, required flag and preview function into an RFileKey.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RFileKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.resource.Messages;

public class RFileKeyModel extends RStrKeyModel {

    @Override
    public String getDefaultTitle() {
        return Messages.getString("Node.builder.key.file.title");
    }

    @Override
    public String getSmallIconKey() {
        return "16/textfield.png";
    }

    @Override
    public Key<?> getKey() {
        // The title falls back to its default when no title is set.
        Key<?> key = RFileKey.builder(getValue(ID), getValueOrDefault(TITLE_ARG))
                .setDefaultValue(getValue(DEFAULT)).setRequired(getValue(REQUIRED).booleanValue())
                .setPreviewFunction(getPreviewFunction()).build();
        return key;
    }

}
