/*
 * Shows the fixed text of its TextWidgetNode in a LabelArea filling the widget. It holds no value,
 * so editing never starts and both update hooks do nothing.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.TextWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.common.component.LabelArea;

import java.awt.BorderLayout;

public class TextWidget extends Widget
{
    public TextWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }

    @Override
    public TextWidgetNode getWidgetNode() {
        return (TextWidgetNode)super.getWidgetNode();
    }

    @Override
    protected void loadContent() {
        String text = getWidgetNode().getText();
        LabelArea label = new LabelArea(text);
        setLayout(new BorderLayout());
        // Added without a constraint, so BorderLayout places it in the centre and it takes all the
        // space.
        add(label);
    }

    @Override
    public boolean startEditing() {
        return false;
    }

    @Override
    public void updateImmediately() {
    }

    @Override
    public void updateWidget() {
    }
}
