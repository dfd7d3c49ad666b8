/*
 * Builds a two-pane split container from this widget's node. The widget factory turns each child
 * node into a component, and the first two non-null results fill the left and right sides of a
 * split pane that fills this widget. The divider starts at either a proportional or a fixed
 * location, as the node says.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.common.component.MultiSplitPaneEx;
import com.cysalix.rflow.ui.util.SwingXUtility;

import java.awt.BorderLayout;
import java.awt.Component;

public class SplitPaneWidget extends ContainerWidget {
	public SplitPaneWidget(ValueMap valueMap, WidgetNode widgetNode) {
		super(valueMap, widgetNode);
	}

	protected void loadContent() {
		MultiSplitPaneEx splitPane = new MultiSplitPaneEx();
		SplitPaneWidgetNode splitPaneNode = (SplitPaneWidgetNode) getWidgetNode();

		final String LEFT = "left";
		final String RIGHT = "right";

		// When the node uses a fixed location, the layout still gets a 0.5 weight. The fixed pixel
		// location is applied after the children are added.
		double proportional = splitPaneNode.getProportionalLocation();
		if (!splitPaneNode.isProportionalLocation())
			proportional = 0.5;

		if (!splitPaneNode.isVerticalSplit())
			splitPane.setLayout(SwingXUtility.createHorizontalSplitLayout(LEFT, RIGHT, proportional));
		else
			splitPane.setLayout(SwingXUtility.createVerticalSplitLayout(LEFT, RIGHT, proportional));

		splitPane.setFocusable(false);

		for (WidgetNode widgetNode : getWidgetNode()) {
			Component component = WidgetFactory.getInstance().create(getValueMap(), widgetNode);
			if (component == null)
				continue;
			// The current component count picks the slot: 0 goes left and 1 goes right. A third
			// non-null component ends the loop without being added, so at most two panes exist.
			if (splitPane.getComponentCount() == 0) {
				splitPane.add(component, LEFT);
				addChild(component);
			} else if (splitPane.getComponentCount() == 1) {
				splitPane.add(component, RIGHT);
				addChild(component);
			} else
				break;
		}

		splitPane.setDividerSize(6);
		// A proportional node, for example with 0.3, starts the divider at 30% of the pane.
		// Otherwise the node's fixed location is used.
		if (!splitPaneNode.isProportionalLocation())
			splitPane.setInitialSplitLocation(splitPaneNode.getFixedLocation());
		else
			splitPane.setInitialSplit(proportional);
		
		this.setLayout(new BorderLayout());
		add(splitPane, BorderLayout.CENTER);
	}
}
