/*
 * Widget node that stores the string supplier given at construction and returns it as is; the
 * string is computed only when the supplier is invoked.
 */
package com.cysalix.rflow.core.app.r.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.WidgetNode;

import java.util.function.Supplier;

public class RHelpButtonWidgetNode extends WidgetNode {

    private Supplier<String> topicSupplier;

    public RHelpButtonWidgetNode(Supplier<String> topicSuplier) {
        this.topicSupplier = topicSuplier;
    }

    public Supplier<String> getTopicSupplier() {
        return topicSupplier;
    }
}
