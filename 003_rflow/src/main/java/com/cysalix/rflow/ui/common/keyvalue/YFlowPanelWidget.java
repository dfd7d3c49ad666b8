/*
 * Builds one component per child node through WidgetFactory, skips nulls, and stacks the rest in
 * one MigLayout column. Each Widget gets its label in its own row above it, unless the node's
 * label position is "none". The widget follows with the node's minimum width and, if set,
 * horizontal growth.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;

import java.awt.Component;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Lays the widgets of a YFlowPanelWidgetNode out top to bottom, each label above its widget.
 */
@SuppressWarnings("serial")
public class YFlowPanelWidget extends ContainerWidget {

    public YFlowPanelWidget(ValueMap vmap, WidgetNode node) {
        super(vmap, node);
    }

    @Override
    protected void loadContent() {
        // vertical gap is 4px
        LC lc = new LC().insetsAll("0").hideMode(3).gridGapY("4").flowY().fillX();
        // hideMode 3 makes hidden components take no space or gap, so a widget hidden by its key
        // links leaves no hole.
        setLayout(new MigLayout(lc));

        for (WidgetNode item : getWidgetNode()) {
            Component comp = WidgetFactory.getInstance().create(getValueMap(), item);
            if (comp == null) {
                continue;
            }
            addChild(comp);
            if (!(comp instanceof Widget)) {
                continue;
            }
            Widget widget = (Widget) comp;
            if (!"none".equals(item.getLabelPosition())) {
                Component label = widget.getLabel();
                if (label != null) {
                    add(label, new CC());
                }
            }
            CC cc = new CC();
            // A negative minimum width leaves MigLayout's default.
            if (item.getMinWidth() >= 0) {
                cc.minWidth(Integer.toString(item.getMinWidth()));
            }
            if (item.isGrowX()) {
                cc.growX();
            }
            add(widget, cc);
        }
    }
}
