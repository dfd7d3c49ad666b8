/*
 * Adds an optional label to a key widget, chosen by the node's label position. "none" gives no
 * label, and "empty" gives an icon-only label with the key title as its tooltip. Any other value
 * gives a text label built from the title and the map's subtitle. The widget also opts into
 * automatic refresh from the map.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.base.Icons;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.ToolTipManager;

public abstract class LabeledWidget extends KeyWidget
{
	private JLabel label;

	public LabeledWidget(ValueMap datas, WidgetNode node)
	{
		super(datas, node);

		Key<?> key = getKey();
		String labelPosition = node.getLabelPosition();
		// getLabelPosition must not return null here, since equals is called on it directly.
		if (!labelPosition.equals("none"))
			if (labelPosition.equals("empty"))
			{
				label = new JLabel();
				if (getKey().getIcon() != null)
					label.setIcon(Icons.getIcon(getKey().getIcon()));
				if (key.getTitle() != null)
				{
					ToolTipManager.sharedInstance().registerComponent(label);
					label.setToolTipText(key.getTitle());
				}
			} else
			{
				label = createLabel(key.getTitle(), datas.getSubtitle(key));
			}
	}

	/**
	 * Returns null when the title is null, so getLabel can be null. With a subtitle, the text
	 * becomes non-wrapping HTML: title "Size" and subtitle "px" render as "Size (px)", with the
	 * part in parentheses grey. The label is top-aligned when the node grows vertically and keeps
	 * a 3 pixel gap on its right.
	 */
	private JLabel createLabel(String text, String extraInfo)
	{
		String labelString = text;
		if (labelString == null)
			return null;

		if (extraInfo != null)
			labelString = "<html><body style=\"white-space: nowrap\">"
					+ labelString + " <font color=\"#808080\">(" + extraInfo
					+ ")</font>" + "</body></html>";
		JLabel label = new JLabel(labelString);

		if (getWidgetNode().isGrowY())
			label.setVerticalAlignment(JLabel.TOP);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
		ToolTipManager.sharedInstance().registerComponent(label);
		if (getKey().getIcon() != null)
			label.setIcon(Icons.getIcon(getKey().getIcon()));
		return label;
	}

	@Override
	public Component getLabel()
	{
		return label;
	}

	@Override
	protected boolean supportsAutoUpdate()
	{
		return true;
	}
}
