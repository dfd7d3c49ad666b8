/*
 * Puts the content of a panel widget under a TitledPanel named after the node. When the node is
 * closable, a flat toggle button becomes the title. Its triangle points right when closed and down
 * when open, it starts in the node's default state, and each toggle shows or hides the content.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.common.component.ShapeIconFactory;
import com.cysalix.rflow.ui.common.util.TitledPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JToggleButton;

/**
 * A panel widget under a title; a closable one opens and closes its content with the title.
 */
@SuppressWarnings("serial")
public class TitledPanelWidget extends PanelWidget {

    public TitledPanelWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }

    @Override
    protected void layoutContent(final Component content) {
        // The cast requires the widget node to be a TitledPanelWidgetNode.
        TitledPanelWidgetNode node = (TitledPanelWidgetNode) getWidgetNode();
        TitledPanel titledPanel = new TitledPanel(node.getTitle(), content);
        if (node.isClosable()) {
            final JToggleButton toggle = new JToggleButton(node.getTitle(),
                    ShapeIconFactory.create(ShapeIconFactory.RIGHT_TRIANGLE, 8, Color.DARK_GRAY),
                    node.isDefaultOpened());
            toggle.setSelectedIcon(ShapeIconFactory.create(ShapeIconFactory.DOWN_TRIANGLE, 8, Color.DARK_GRAY));
            toggle.setContentAreaFilled(false);
            toggle.setBorderPainted(false);
            toggle.setFocusable(false);
            // Set by hand, because the item listener fires only on later changes of the toggle.
            content.setVisible(node.isDefaultOpened());
            toggle.addItemListener(e -> {
                content.setVisible(toggle.isSelected());
                // Revalidates so the surrounding layout gives up or takes the content's space.
                revalidate();
            });
            titledPanel.setTitleComponent(toggle);
        }
        setLayout(new BorderLayout());
        add(titledPanel);
    }
}
