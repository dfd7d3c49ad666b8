/*
 * Styled text pane for code with its own undo history and a key handler that helps with editing.
 * The constructor sets the code font, paragraph attributes and tab stops before setText, and
 * attaches the UndoManager only after it, so the initial text is not an undoable edit. KeyHandler
 * maps Ctrl+Z and Ctrl+Y to that manager, and carries leading tabs onto a new line on Enter. It
 * drops a tab before a typed '}' and adds a closing ')' after '(' when the matching flags are on.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.ui.base.Prefs;
import com.cysalix.rflow.ui.component.SupportedInputFactory;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.SwingUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoManager;

public class CodingTextPane extends JTextPane {

    private static final Logger LOGGER = Logger.getLogger(CodingTextPane.class.getName());

    private UndoManager undoManager;
    /**
     * Turns on the Enter indent and the tab removal before '}'; on by default.
     */
    private boolean intend = true;
    /**
     * Turns on adding ')' after '('; off by default.
     */
    private boolean parenthesisSupport = false;
    
    public CodingTextPane() {
        this("");
    }
    
    public CodingTextPane(String text) {
        super();
        FontSupport.setCodeFont(this);
        setParagraphAttributes(Prefs.CODE_ATTR, false);
        SwingUtils.setTabs(this, 4);
        setText(text);
        this.undoManager = new UndoManager();
        getDocument().addUndoableEditListener(this.undoManager);
        setBorder(new EmptyBorder(3, 3, 3, 3));
        addKeyListener(new KeyHandler());
        SwingUtils.setTextComponentPopupMenu(this);
        SupportedInputFactory.setFunctionSupport(this);
    }

    public String getRawText() {
        try {
            // Reads the whole document from offset 0 to its length, and rethrows a
            // BadLocationException unchecked so callers need not catch it.
            return getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException ble) {
            throw new RuntimeException(ble);
        }
    }

    public UndoManager getUndoManager() {
        return this.undoManager;
    }

    public boolean isIntend() {
        return this.intend;
    }

    public void setIntend(boolean on) {
        this.intend = on;
    }

    public boolean isParenthesisSupport() {
        return this.parenthesisSupport;
    }

    public void setParenthesisSupport(boolean on) {
        this.parenthesisSupport = on;
    }
    
    private class KeyHandler extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent ev) {
            // Any Control combination returns here, so the Enter, '}' and '(' handling below never
            // runs while Control is held.
            if (ev.isControlDown()) {
                switch (ev.getKeyCode()) {
                    case KeyEvent.VK_Y:
                        if (undoManager.canRedo()) {
                            undoManager.redo();
                        }
                        break;
                    case KeyEvent.VK_Z:
                        if (undoManager.canUndo()) {
                            undoManager.undo();
                        }
                        break;
                }
                return;
            }
            
            JTextPane textPane = ((JTextPane) ev.getSource());
            switch (ev.getKeyCode()) {
                case KeyEvent.VK_ENTER:
                    // Carry the current line's leading tabs onto the new line, one more after "{"
                    if (CodingTextPane.this.isIntend()) {
                        String text;
                        try {
                            // Text up to the caret; cutting after the last newline leaves only the
                            // current line's part before the caret.
                            text = textPane.getDocument().getText(0, textPane.getCaretPosition());
                        } catch (BadLocationException ble) {
                            LOGGER.log(Level.SEVERE, "", ble);
                            return;
                        }
                        int p = text.lastIndexOf('\n');
                        if (p > -1) {
                            text = text.substring(p + 1, text.length());
                        }
                        // Counts tabs from the line start up to the first other character; a
                        // leading space ends the count.
                        int i = 0;
                        for (p = 0; p < text.length(); p++) {
                            if (text.charAt(p) == '\t') {
                                i++;
                            } else {
                                break;
                            }
                        }
                        // Example: the line "\t\tif (x) {" gives 2 tabs plus 1 for the brace, so
                        // the new line starts with 3 tabs.
                        if (text.endsWith("{")) {
                            i++;
                        }
                        // With no indent to carry, the event is left unconsumed and the default
                        // Enter handling inserts the newline.
                        if (i > 0) {
                            try {
                                p = textPane.getCaretPosition();
                                // p is advanced past each inserted character, so the caret ends
                                // after the last tab.
                                textPane.getDocument().insertString(p++, "\n", Prefs.SIMPLE_ATTR);
                                while (i-- > 0) {
                                    textPane.getDocument().insertString(p++, "\t", Prefs.SIMPLE_ATTR);
                                }
                                textPane.setCaretPosition(p);
                            } catch (BadLocationException ble) {
                                LOGGER.log(Level.SEVERE, "", ble);
                            }
                            // Consuming stops the default handler from adding a second line break.
                            ev.consume();
                        }
                    }
                    break;
            }

            switch (ev.getKeyChar()) {
                case '}':
                    if (CodingTextPane.this.isIntend()) {
                        try {
                            // Checks the single character before the caret; at offset 0 the read
                            // throws, which is ignored, and nothing is removed.
                            String text = textPane.getText(getCaretPosition() - 1, 1);
                            if (text.equals("\t")) {
                                textPane.getDocument().remove(getCaretPosition() - 1, 1);
                            }
                        } catch (BadLocationException ble) {
                        }
                        // Consumed whenever indenting is on, whether or not a tab was removed.
                        ev.consume();
                    }
                    break;
                case '(':
                    if (CodingTextPane.this.isParenthesisSupport()) {
                        int p = textPane.getCaretPosition();
                        try {
                            textPane.getDocument().insertString(p, ")", Prefs.SIMPLE_ATTR);
                        } catch (BadLocationException ble) {
                            LOGGER.log(Level.SEVERE, "", ble);
                        }
                        // The caret goes back to p, before the ')', so the '(' being typed lands
                        // in front of it.
                        textPane.setCaretPosition(p);
                    }
                    break;
            }

        }
    }

}
