/*
 * Widget tree node with one extra flag, useLabel, false by default; its setter returns the subtype
 * so calls keep chaining.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class XFlowPanelWidgetNode extends WidgetNode {

    private boolean useLabel;

    public XFlowPanelWidgetNode() {
        this(false);
    }

    public XFlowPanelWidgetNode(boolean useLabel) {
        setUseLabel(useLabel);
    }

    public boolean isUseLabel() {
        return useLabel;
    }

    public XFlowPanelWidgetNode setUseLabel(boolean useLabel) {
        this.useLabel = useLabel;
        return this;
    }

}
