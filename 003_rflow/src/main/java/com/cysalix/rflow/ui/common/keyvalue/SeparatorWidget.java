package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.SeparatorWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

/**
 *
 * Separator line or title label used for grouping widgets.
 * 
 */
public class SeparatorWidget extends Widget {

	private JLabel label;

	public SeparatorWidget(ValueMap valueMap, WidgetNode widgetNode) {
		super(valueMap, widgetNode);
	}

	public SeparatorWidgetNode getWidgetNode() {
		return (SeparatorWidgetNode) super.getWidgetNode();
	}

	@Override
	protected void loadContent() {
		String title = getWidgetNode().getTitle();
		// A separator with a title shows the title then a growing line; without a title, just the
		// line. Otherwise only a label is shown, empty when the title is null.
		if (getWidgetNode().isSeparator()) {
			if (title != null && !title.isEmpty()) {
				label = new JLabel(title);
				label.setForeground(Color.BLUE);
				setLayout(new MigLayout("insets 0, fill", "[][grow]"));
				add(label);
				add(new JSeparator(JSeparator.HORIZONTAL), "growx");
			} else {
				setLayout(new MigLayout("insets 0, fill"));
				add(new JSeparator(JSeparator.HORIZONTAL), "growx");
			}
		} else {
			label = new JLabel(title == null ? "" : title);
			setLayout(new MigLayout("insets 0"));
			add(label);
		}
	}

	@Override
	public void updateImmediately() {
		// We never use such widget for data manipulation
	}

	@Override
	public void updateWidget() {
		// We never use such widget for data manipulation
	}

	@Override
	public boolean startEditing() {
		// We never use such widget for data manipulation
		return false;
	}
}
