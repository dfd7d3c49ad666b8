package com.cysalix.rflow.ui.common.component;

import com.cysalix.rflow.ui.common.table.GeneralTable;

import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A JScrollPane that holds a CodingTextArea inside a GeneralTable.
 * 
 * It refreshes the editing row height of the table when the text area is resized
 *   or text is removed, and passes focus and key bindings on to the text area.
 *   
 */

@SuppressWarnings("serial")
public class TableCodingTextAreaContainer extends JScrollPane implements ComponentListener,
        DocumentListener, TextComponentContainer, FocusListener {
    
    private GeneralTable table;
    private CodingTextArea textArea;
    
    public TableCodingTextAreaContainer(CodingTextArea ta, boolean neverWrap, GeneralTable table) {
        this.textArea = ta;
        this.table = table;
        
        // neverWrap turns line wrapping off.
        ta.setLineWrap(!neverWrap);
        setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // There are no scroll bars. The row height is grown through the table instead.
        setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        setBorder(null);
        setViewportView(ta);
        
        addFocusListener(this);
        ta.addComponentListener(this);
        ta.getDocument().addDocumentListener(this);
    }
    
    /**
     * Zero insets let the text area fill the cell. The two-argument version overwrites the given
     * Insets and returns it.
     */
    @Override
    public final Insets getInsets() {
        return new Insets(0, 0, 0, 0);
    }
    
    @Override
    public final Insets getInsets(Insets insets) {
        insets.bottom = 0;
        insets.right = 0;
        insets.top = 0;
        insets.left = 0;
        return insets;
    }
    
    // Key bindings are handled by the wrapped text area.
    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
            int condition, boolean pressed) {
        return textArea.processKeyBinding(ks, e, condition, pressed);
    }
    
    /**
     * A size change of the text area, for example from wrapping onto another line, resizes the
     * editing row.
     */
    public void componentResized(ComponentEvent e) {
        table.refreshEditingRowHeight();
    }
    
    public void componentMoved(ComponentEvent e) {
        // do nothing
    }
    
    public void componentShown(ComponentEvent e) {
        // do nothing
    }
    
    public void componentHidden(ComponentEvent e) {
        // do nothing
    }
    
    /**
     * Insertions have no handler. Only resizes and removals refresh the row height.
     */
    public void insertUpdate(DocumentEvent e) {
        // do nothing
    }
    
    public void removeUpdate(DocumentEvent e) {
        // The refresh runs on a later event-queue pass, after the current document change has been
        // processed.
        SwingUtilities.invokeLater(new Runnable() {
            
            public void run() {
                table.refreshEditingRowHeight();
            }
        });
    }
    
    public void changedUpdate(DocumentEvent e) {
        // do nothing
    }
    
    @Override
    public JTextComponent getTextComponent() {
        return textArea;
    }
    
    /**
     * Focus given to the container passes to the text area.
     */
    public void focusGained(FocusEvent e) {
        if (textArea == null) {
            return;
        }
        textArea.requestFocusInWindow();
    }
    
    public void focusLost(FocusEvent e) {
        // do nothing
    }
    
}
