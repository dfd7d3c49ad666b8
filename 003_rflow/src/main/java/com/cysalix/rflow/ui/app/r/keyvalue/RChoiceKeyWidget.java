/*
 * Provides the editable combo box widget for R choice keys, replacing the default editor with an R
 * coding text field that has auto-completion and an inline description. loadContent connects a
 * completion provider to that field, adding the key's choices as priority completions when the key
 * has a choice provider. Typing flows through document events that refresh the description,
 * refilter the combobox model and request a delayed update. Key releases reload the choices and
 * open the popup. The editor, the field and the widget all work on the same combobox, its
 * ChoiceComboboxModel and the key's value map.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.DescriptionLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.ui.app.r.script.RCodingTextField;
import com.cysalix.rflow.ui.app.r.script.RCompletion;
import com.cysalix.rflow.ui.app.r.script.RCompletionAddOn;
import com.cysalix.rflow.ui.app.r.script.RCompletionProvider;
import com.cysalix.rflow.ui.common.keyvalue.ChoiceComboboxModel;
import com.cysalix.rflow.ui.common.keyvalue.ChoiceKeyWidget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetConstants;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.UIResource;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.CompletionProvider;
import org.pushingpixels.substance.internal.ui.SubstanceComboBoxUI;

public class RChoiceKeyWidget extends ChoiceKeyWidget
{
    /**
     * Created on the first loadContent that finds the R editor and reused afterwards, so later
     * loads only swap its priority list.
     */
    private RCompletionProvider completionProvider;
    
    public RChoiceKeyWidget( final ValueMap valueMap, final WidgetNode widgetNode )
    {
        super( valueMap, widgetNode );
    }
    
    @Override
    protected void loadContent()
    {
        super.loadContent();

        // Only an editor made by createComboBoxEditor gets completion wiring; any other editor is
        // left as it is.
        if( combobox.getEditor() instanceof RChoiceComboBoxEditor )
        {
            final RChoiceComboBoxEditor editor = (RChoiceComboBoxEditor)combobox.getEditor();
            {
                if( completionProvider == null )
                    completionProvider = new RCompletionProvider();
                
                // A key with a choice provider contributes its choices as priority completions.
                // Otherwise the list is set to null, so choices installed by an earlier load do
                // not remain on the reused provider.
                if( getKey().getChoiceProvider() != null )
                    completionProvider.setPriorityList( new CompletionAddOn() );
                else
                    completionProvider.setPriorityList( null );
                
                editor.field.getAutoCompletion().setCompletionProvider( completionProvider );
            }
            // Discards the field's recorded edits so that loading the content does not become an
            // undoable step.
            editor.field.discardAllEdits();
        }
    }
    
    @Override
    public RChoiceKey getKey( ) { return (RChoiceKey)super.getKey(); }
    
    @Override
    protected ComboBoxEditor createComboBoxEditor()
    {
        return new RChoiceComboBoxEditor();
    }
    
    @Override
    protected void refreshEmptyMessage()
    {
        // The empty message lives in the editor field, which only matters while the combobox is
        // editable.
        if( !combobox.isEditable() )
            return;
        
        final Component component = combobox.getEditor().getEditorComponent();
        if( component instanceof RChoiceComboxTextField )
        {
            final RChoiceComboxTextField editor = (RChoiceComboxTextField)component;
            // A dynamic-default key refreshes the label description from the current text instead
            // of setting the key's empty message.
            if( getKey().isDynamicDefault() )
                editor.updateDescription();
            else
                editor.setEmptyMessage( getKey().getEmptyMessage( getValueMap() ) );
            // Repaint so the new message shows without waiting for another paint.
            combobox.repaint();
        }
    }
    
    @Override
    protected void refreshDescription( final Key<?> changedKey )
    {
        if( !combobox.isEditable() )
            return;
        
        final DescriptionLink link = getKey().getDescriptionLink();
        // A null changedKey forces the refresh. Otherwise the description is only recomputed when
        // the link contains the changed key's id; for example, a link containing "x" reacts to a
        // change of key x but not of key y.
        if( link != null && ( changedKey == null || link.contains( changedKey.getId() ) ) )
        {
            final Component component = combobox.getEditor().getEditorComponent();
            if( component instanceof RChoiceComboxTextField )
            {
                final RChoiceComboxTextField editor = (RChoiceComboxTextField)component;
                editor.setDescription( getKey().getDescriptionMessage( getValueMap() ) );
            }
        }
    }
    
    @Override
    protected boolean supportsAutoValueLink() { return true; }
    
    /**
     * Builds completions from the key's current choices each time the provider asks, so they
     * follow the value map. A null or empty choice list yields an empty list.
     */
    private class CompletionAddOn implements RCompletionAddOn
    {
        @Override
        public List<RCompletion> getCompletions( final CompletionProvider provider )
        {
            final List<RCompletion> addOns = Lists.newArrayList();
            final List<Choice> choices = getKey().getChoices( getValueMap() );
            
            if( choices != null && !choices.isEmpty() )
                for( final Choice choice : choices )
                    addOns.add( new RCompletion( provider, choice.getValue() ) );
            
            return addOns;
        }
        
        /**
         * Returns false, so these choice completions are not marked exclusive of the provider's
         * other completions.
         */
        @Override
        public boolean isExclusive() { return false; }
    }
    
    /**
     * Connects the combobox to the R text field: items are shown as their text, and the typed text
     * is handed back wrapped in a new Choice, so a value not in the list is still returned.
     */
    private class RChoiceComboBoxEditor implements ComboBoxEditor, FocusListener
    {
        private RChoiceComboxTextField field;
        
        public RChoiceComboBoxEditor( )
        {
            field = new RChoiceComboxTextField();
            field.addFocusListener( this );
            // With char support, a document filter is installed on the field, so edits pass
            // through it before the document listeners run.
            if( getKey().isCharSupport() )
                field.getDocument().setDocumentFilter( new RCharSupportDocumentHandler( field ) );
        }
        
        @Override
        public Component getEditorComponent() { return field; }

        @Override
        public void setItem( Object anObject )
        {
            // A null item shows as empty text. Clearing the model's filter afterwards drops the
            // narrowing applied while typing.
            if( anObject == null )
                anObject = "";
            
            field.setText( anObject.toString() );
            ( (ChoiceComboboxModel)combobox.getModel() ).clearFilter();
        }
        
        @Override
        public Object getItem() { return new Choice( field.getText() ); }
        
        @Override
        public void selectAll() { field.selectAll(); field.requestFocusInWindow(); }
        
        @Override
        public void addActionListener( final ActionListener l ) { field.addActionListener( l ); }
        
        @Override
        public void removeActionListener( final ActionListener l ) { field.removeActionListener( l ); }
        
        @Override
        public void focusGained( final FocusEvent e )
        {
            ;
        }
        
        @Override
        public void focusLost( final FocusEvent e )
        {
            // Losing focus fires the field's action listeners, which the combobox registered
            // through addActionListener, so typed text is committed as on Enter; the filter is
            // then cleared.
            field.fireActionPerformed();
            ( (ChoiceComboboxModel)combobox.getModel() ).clearFilter();
        }
    }
    
    /**
     * Text field used as the editor component; it listens to its own document and keys to keep the
     * description and the filtered popup in step with the text.
     */
    private class RChoiceComboxTextField extends RCodingTextField implements DocumentListener, KeyListener
    {
        public RChoiceComboxTextField()
        {
            super( "" );
            
            getDocument().addDocumentListener( this );
            setOpaque( false );
            setBorder( null );
            
            // Swing look-and-feel updates only replace colors that are UIResource instances, so
            // wrapping custom colors lets a theme change recolor the field.
            if( getForeground() != null && !( getForeground() instanceof UIResource ) )
                setForeground( new ColorUIResource( getForeground() ) );
            if( getBackground() != null && !( getBackground() instanceof UIResource ) )
                setBackground( new ColorUIResource( getBackground() ) );
            
            updateDescription();
            addKeyListener( this );
        }
        
        @Override
        public void setText( final String text )
        {
            // Skipping identical text avoids the remove and insert document events that would
            // otherwise refilter the model and request an update for no change.
            if( getText().equals( text ) )
                return;
            
            super.setText( text );
        }
        
        /**
         * Shows the key's label for the current text in parentheses, for example label "mean"
         * becomes "(mean)". Empty text with a dynamic default gets the auto color and other labels
         * get the info color. When there is no label, the description is cleared and the current
         * color is kept.
         */
        private void updateDescription()
        {
            if( !getKey().isLabel() )
                return;

            String description = null;
            Color descriptionColor = getDescriptionColor();
            final String text = getText();
            final String label = getKey().getLabel( text, getValueMap() );
            if( !StringUtils.isEmpty( label ) )
            {
                description = "(" + label + ")";
                descriptionColor = text.isEmpty() && getKey().isDynamicDefault() ? WidgetConstants.AUTO_FONT_COLOR : WidgetConstants.INFO_FONT_COLOR;
            }
            
            setDescriptionColor( descriptionColor );
            setDescription( description );
        }
        
        private void updateModel()
        {
            final ChoiceComboboxModel model = (ChoiceComboboxModel)combobox.getModel();
            
            final String text = getText();
            ChoiceComboboxModel.setStandardChoiceFilter( model, text );
            
            // Empty text or a filter matching nothing closes the popup instead of leaving it open
            // over an empty or stale list.
            if( text.isEmpty() || model.getSize() == 0 )
                combobox.setPopupVisible( false );
        }
        
        @Override
        public void insertUpdate( final DocumentEvent e )
        {
            // Insertions and removals both refresh the description and filter before requesting
            // the delayed update; attribute changes are ignored.
            updateDescription();
            updateModel();
            getDelayedUpdater().requestAction();
        }
        
        @Override
        public void removeUpdate( final DocumentEvent e )
        {
            updateDescription();
            updateModel();
            getDelayedUpdater().requestAction();
        }
        
        @Override
        public void changedUpdate( final DocumentEvent e ) { }
        
        @Override
        public void keyTyped( final KeyEvent e ) { }
        
        @Override
        public void keyPressed( final KeyEvent e ) { }
        
        @Override
        public void keyReleased( final KeyEvent e )
        {
            // only react to keys released without modifiers other than shift
            final int modifiers = e.getModifiersEx() | InputEvent.SHIFT_DOWN_MASK;
            // OR-ing in shift maps a plain or shift-only release to exactly SHIFT_DOWN_MASK. With
            // ctrl held, the ctrl bit remains, the values differ, and the method returns.
            if( modifiers != InputEvent.SHIFT_DOWN_MASK )
                return;
            
            // skip control characters and an already open popup
            if( Character.getType(e.getKeyChar()) == Character.CONTROL || combobox.isPopupVisible() )
                return;
            
            // do the model filtering
            final ChoiceComboboxModel model = (ChoiceComboboxModel)combobox.getModel();
            ChoiceComboboxModel.setStandardChoiceFilter( model, getText() );
            // The choices are fetched from the key again with the current value map, so the popup
            // reflects the values as they are now, not as they were when the widget loaded.
            model.setData( getKey().getChoices( getValueMap() ), getText() );
            if( model.getSize() > 0 )
            {
                combobox.setPopupVisible( true );
                // Under the Substance look and feel the popup list's selection is cleared, so no
                // entry starts out selected.
                if( combobox.getUI() instanceof SubstanceComboBoxUI )
                    ( (SubstanceComboBoxUI)combobox.getUI() ).getPopup().getList().clearSelection();
            }
        }
    }
}
