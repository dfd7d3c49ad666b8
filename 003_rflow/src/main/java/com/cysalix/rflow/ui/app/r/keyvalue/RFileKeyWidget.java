package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RFileKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.app.r.script.RCodingTextField;
import com.cysalix.rflow.ui.app.r.script.RCodingTextFieldWithBorder;
import com.cysalix.rflow.ui.common.keyvalue.FileKeyWidget;

import java.io.File;

import javax.swing.text.JTextComponent;

/**
 * The R file key widget. Basically, this is a widget which allows an argument 
 * to be a file chooser and update the key value accordingly.
 * <p>
 * The main difference from the common file widget key is that this widget uses
 * an R coding text field as input and stores the path as a quoted R string.
 */
public class RFileKeyWidget extends FileKeyWidget
{
    public RFileKeyWidget( final ValueMap valueMap, final WidgetNode widgetNode )
    {
        super( valueMap, widgetNode );
    }

    @Override
    protected JTextComponent createTextComponent()
    {
        // The field starts from the stored value as is, still quoted.
        return new RCodingTextFieldWithBorder( (String)getKeyValue() );
    }
    
    @Override
    protected void configureTextComponent()
    {
        super.configureTextComponent();
        
        if( input instanceof RCodingTextFieldWithBorder )
            ( (RCodingTextFieldWithBorder)input ).addActionListener( this );
    }
    
    @Override
    public RCodingTextField getInput() { return (RCodingTextField)super.getInput(); }
    
    @Override
    public RFileKey getKey() { return (RFileKey)super.getKey(); }
    
    @Override
    protected void refreshEmptyMessage()
    {
        if( getKey().isDynamicDefault() )
        {
            getInput().setEmptyMessage( getKey().getDynamicDefaultMessage( getValueMap() ) );
            getInput().setEmptyMessageColor( AUTO_FONT_COLOR );
        }
        else
        {
            getInput().setEmptyMessage( getKey().getEmptyMessage( getValueMap() ) );
            getInput().setEmptyMessageColor( INFO_FONT_COLOR );
        }
    }
    
    @Override
    protected void refreshAutoValueLinkColor()
    {
        // A null color restores normal coloring when the auto value link is off.
        getInput().setConstantColor( isAutoValueLinkEnabled() ? AUTO_FONT_COLOR : null );
        getInput().repaint();
        
    }

    @Override
    protected File valueToFile( final String value )
    {
        // Stored values are quoted R strings, so quotes are removed before building a File.
        return new File( RUtility.unquote( value ) );
    }

    @Override
    protected String fileToValue( final File value )
    {
        // Turns the path back into a quoted R string, the reverse of valueToFile.
        return RUtility.quotedPath( value.getPath() );
    }
}
