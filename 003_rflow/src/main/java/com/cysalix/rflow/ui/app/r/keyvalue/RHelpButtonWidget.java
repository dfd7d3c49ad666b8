/*
 * Widget that shows only a flat, non-focusable help button whose action opens R help for the topic
 * from the widget node's supplier. Smart preview is turned on exactly when the widget is in a
 * wizard. The widget holds no value, so its update methods do nothing and editing never starts.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.keyvalue.RHelpButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.common.keyvalue.Widget;

import java.awt.FlowLayout;

import javax.swing.JButton;

public class RHelpButtonWidget extends Widget
{
    public RHelpButtonWidget( final ValueMap valueMap, final WidgetNode widgetNode )
    {
        super(valueMap, widgetNode);
    }
    
    @Override
    public RHelpButtonWidgetNode getWidgetNode() { return (RHelpButtonWidgetNode)super.getWidgetNode(); }
    
    @Override
    protected void loadContent()
    {
        final JButton button = new JButton( new RHelpAction( this, getWidgetNode().getTopicSupplier(), isWizard() ) );
        button.setFocusable( false );
        button.setHideActionText( true );
        // The client property asks the Substance look and feel to draw the button flat.
        button.putClientProperty( "substancelaf.componentFlat", Boolean.TRUE );
        
        setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        add( button );
    }
    
    @Override
    public void updateImmediately() { }
    
    @Override
    public void updateWidget() { }
    
    @Override
    public boolean startEditing() { return false; }
}
