/*
 * Lays out the widgets of an XFlowPanelWidgetNode in one MigLayout row, creating each child
 * through WidgetFactory and placing a child's label as its own cell before the child. Children
 * that the factory cannot build come back as null and are left out. When the node uses its label,
 * the panel presents its first child's label as its own.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;

import java.awt.Component;
import java.util.List;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * FlowPanelWidget has Widget from  XFlowPanelWidgetNode.
 * By using MigLayout, Label is created by the width of Text.
 */
public class XFlowPanelWidget extends ContainerWidget {

    /**
     * Content comes from loadContent, which reads the node's children instead of taking components
     * here.
     */
    public XFlowPanelWidget(ValueMap vmap, WidgetNode node) {
        super(vmap, node);
    }

    @Override
    public XFlowPanelWidgetNode getWidgetNode() {
        return (XFlowPanelWidgetNode) super.getWidgetNode();
    }

    @Override
    protected void loadContent() {
        // vertical gap is 4px
        LC lc = new LC().insetsAll("0").hideMode(3).gridGapY("4");
        setLayout(new MigLayout(lc));

        for (WidgetNode item: getWidgetNode()) {
            Component comp = WidgetFactory.getInstance().create(getValueMap(), item);

            if (comp == null) {
                continue;
            }

            addWidget(comp, item);
        }
    }

    /**
     * When the node uses its label, the panel borrows its first child's label, so a single-field
     * row reads as that field; otherwise, or when there are no children, it falls back to the
     * default.
     */
    @Override
    public Component getLabel() {
        if (!getWidgetNode().isUseLabel()) {
            return super.getLabel();
        }

        List<?> ts = getChildren();

        if (ts.size() > 0) {
            // Assumes the first recorded child is a Widget; the cast fails otherwise.
            return ((Widget) ts.get(0)).getLabel();
        }

        return super.getLabel();
    }

    ////////////////
    // inner methods

    private void addWidget(Component comp, WidgetNode WidgetNode) {
        // The child is recorded before the type check, so a component that is not a Widget is
        // tracked but never placed in the layout.
        addChild(comp);

        if (comp instanceof Widget) {
            Widget key = (Widget)comp;

            // A label position of "none" suppresses the label cell; any other value, null
            // included, adds the label just before the component.
            if (!"none".equals(WidgetNode.getLabelPosition())) {
                Component label = key.getLabel();

                if (label != null) {
                    // add label
                    add(label, new CC());
                }
            }

            // add key
            CC cc = new CC();

            // A negative minimum width means no constraint; for example 120 becomes the MigLayout
            // minimum width "120".
            if (WidgetNode.getMinWidth() >= 0) {
                cc.minWidth(Integer.toString(WidgetNode.getMinWidth()));
            }

            if (WidgetNode.isGrowX()) {
                cc.growX();
                // Growing children take 100% of the available width as preferred size, with no
                // minimum or maximum set.
                cc.width("null:100%:null");
            }

            add(key, cc);
        }
    }
}
