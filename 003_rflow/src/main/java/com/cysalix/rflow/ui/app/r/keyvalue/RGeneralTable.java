/*
 * Extends the general table so that columns backed by R keys get R-specific editors and renderers.
 * R choice columns use an R choice combobox, and R string and R text columns use R coding text
 * fields. Editors are created on first request for a column and cached in columnToEditor. Other
 * key types fall back to the inherited editors and renderers. The table implementation also
 * discards the recorded edits of an R choice combobox's text field each time that combobox is
 * prepared as a cell editor.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.script.AbstractRCodingTextArea;
import com.cysalix.rflow.ui.app.r.script.RCodingTextField;
import com.cysalix.rflow.ui.common.component.CodingTextArea;
import com.cysalix.rflow.ui.common.table.GeneralTable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class RGeneralTable extends GeneralTable
{
    public RGeneralTable( final TableKey key )
    {
        super( key );
    }
    
    @Override
    protected JTable createTable()
    {
        return new RGeneralTableImpl();
    }

    @Override
    protected TableCellEditor getCellEditor( final int row, final int column )
    {
        // The cache is keyed by column index, so every row of a column shares the editor built on
        // the first request.
        TableCellEditor editor = columnToEditor.get( column );
        if( editor != null )
            return editor;

        // create new editor if possible
        final Key<?> columnKey = model.getColumnKey(column);
        if( columnKey instanceof RChoiceKey )
            editor = new RChoiceCellEditor( (RChoiceKey)columnKey );
        else if( columnKey instanceof RStrKey )
        {
            final RStrKey key = (RStrKey)columnKey;
            // A single-line string key gets a single-line editor, for example isMultiLine false
            // gives singleLine true. R text keys below are always edited multi-line.
            editor = new RTextAreaTableCellEditor( !key.isMultiLine(), key.getCompletionSupport() );
        }
        else if( columnKey instanceof RTextKey )
        {
            final RTextKey key = (RTextKey)columnKey;
            editor = new RTextAreaTableCellEditor( false, key.getCompletionSupport() );
        }
        else
            return super.getCellEditor(row, column);
        
        // save it
        if( editor != null )
            columnToEditor.put( column, editor );
        return editor;
    }

    @Override
    protected TableCellRenderer getRenderer( final Key<?> key )
    {
        if( key instanceof RChoiceKey )
        {
            // The renderer's combobox is built with the flag true, while the editing combobox in
            // RChoiceCellEditor is built with false.
            final RTableChoiceComboBox combobox = new RTableChoiceComboBox( this, (RChoiceKey)key, valueMap, true );
            return new ChoiceCellRenderer( combobox );
        }
        else if( key instanceof RStrKey )
        {
            final RStrKey strKey = (RStrKey)key;
            // The renderer makes room for a description only when the string key has a description
            // link; R text keys never get one.
            return new RTextAreaTableCellRenderer( !strKey.isMultiLine(), strKey.getDescriptionLink() != null );
        }
        else if( key instanceof RTextKey )
            return new RTextAreaTableCellRenderer( false, false );
        return super.getRenderer(key);
    }

    protected class RGeneralTableImpl extends GeneralTableImpl
    {
        protected RGeneralTableImpl()
        {
            super();
        }
        
        @Override
        public Component prepareEditor(final TableCellEditor editor, final int row, final int column) 
        {
            final Component component = super.prepareEditor(editor, row, column);
            // Each time an R choice combobox starts editing a cell, its field's recorded edits are
            // discarded, so undo cannot step back into text from earlier editing.
            if( component instanceof RTableChoiceComboBox )
            {
                final Component c = ( (RTableChoiceComboBox)component ).getEditor().getEditorComponent();
                if( c instanceof RCodingTextField )
                    ( (RCodingTextField)c).discardAllEdits();
            }
            return component;
        }
        
    }
    
    private class RChoiceCellEditor extends ChoiceCellEditor
    {
        public RChoiceCellEditor( final RChoiceKey key )
        {
            super( key, new RTableChoiceComboBox( RGeneralTable.this, key, valueMap, false ) );
        }
    }
    
    private class RTextAreaTableCellRenderer extends CodingTextAreaRenderer
    {
        public RTextAreaTableCellRenderer( final boolean singleLine, final boolean hasDescription )
        {
            super( singleLine, hasDescription );
        }
        
        @Override
        protected CodingTextArea createTextArea()
        {
            return new RCodingTextField();
        }
    }
    
    private class RTextAreaTableCellEditor extends CodingTextAreaCellEditor
    {
        public RTextAreaTableCellEditor( final boolean singleLine, final RChoiceProvider choiceProvider )
        {
            super( singleLine );
            // Completion is installed only when the key supplies a choice provider, using the
            // table's value map. The cast expects textField to be an R coding text area, as
            // createCodingTextArea returns.
            if( choiceProvider != null )
                RChoiceProvider.install( choiceProvider, (AbstractRCodingTextArea)textField, valueMap );
        }
        
        @Override
        protected CodingTextArea createCodingTextArea()
        {
            // Tab and Shift+Tab move editing to the next or previous cell through the table's
            // next, rather than being handled inside the field.
            return new RCodingTextField()
            {
                @Override
                protected void tabPressed() { RGeneralTable.this.next( true ); }
                
                @Override
                protected void shiftTabPressed() { RGeneralTable.this.next( false ); }
            };
        }
    }
}
