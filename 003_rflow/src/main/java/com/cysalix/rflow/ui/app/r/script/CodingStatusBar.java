/*
 * Status row under an RCodingTextArea that shows the caret as row:column, a clickable line-wrap
 * label and a clickable insert/overtype label. Caret moves update the position through
 * CaretListener, and clicks change wrap or text mode on the text area. The listeners for the
 * font-size setting and the text-mode property are attached and detached by DisplayableHandler as
 * the panel enters or leaves a displayable hierarchy, not in the constructor. The constructor
 * applies the stored wrap setting, text mode and font before the panel is first shown.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.CodingUtility;
import com.cysalix.rflow.ui.common.util.DisplayableListener;
import com.cysalix.rflow.ui.util.FontSupport;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

public class CodingStatusBar extends JPanel implements CaretListener {

    private static final Logger LOGGER = Logger.getLogger(CodingStatusBar.class.getName());

    private RCodingTextArea textArea;
    /**
     * Taken once from the text area's font at construction and passed to CodingUtility for the
     * column; refreshFont changes only the label fonts, not this.
     */
    private FontMetrics fontMetrics;
    private JLabel position;
    private JLabel lineWrap;
    private JLabel overwrite;
    /**
     * Mirrors the wrap state last passed to setLineWrap, so a click can toggle it without reading
     * it back from the text area.
     */
    private boolean isLineWrap;

    public CodingStatusBar(RCodingTextArea textArea) {
        this.textArea = textArea;
        this.fontMetrics = textArea.getFontMetrics(textArea.getFont());

        this.position = new JLabel();

        this.lineWrap = new JLabel();
        this.lineWrap.addMouseListener(new LineWrapMouseHandler());
        this.lineWrap.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        this.overwrite = new JLabel();
        this.overwrite.addMouseListener(new OverwriteMouseHandler());
        this.overwrite.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        setLayout(new MigLayout("insets 4, alignx right"));
        // A minimum width of 50 keeps the position label from collapsing when its row:column text
        // is short.
        add(this.position, "wmin 50");
        add(new JSeparator(JSeparator.VERTICAL), "growy");
        add(this.lineWrap);
        add(new JSeparator(JSeparator.VERTICAL), "growy");
        add(this.overwrite);

        textArea.addCaretListener(this);
        // Listener registration waits until the panel is displayable, so a bar that is never shown
        // adds nothing to the shared settings.
        addHierarchyListener(new DisplayableHandler());

        // Applies the stored wrap setting to both the label and the text area, so the two agree
        // from the start.
        setLineWrap(Rflow.settings().getValue(Settings.EDITOR_LINE_WRAP));
        refreshOverwrite();
        refreshFont();
    }

    @Override
    public void caretUpdate(CaretEvent ce) {
        int position = this.textArea.getCaretPosition();
        try {
            // rc holds a zero-based row and column that are shown one-based: a caret at the start
            // of the third line reads "3:1".
            int[] rc = CodingUtility.getRowAndColumn(this.textArea.getDocument(), this.fontMetrics, position);
            this.position.setText((rc[0] + 1) + ":" + (rc[1] + 1));
        } catch (BadLocationException ble) {
            // On a bad offset the label keeps its previous text.
            LOGGER.log(Level.SEVERE, "", ble);
        }
    }

    private void refreshFont() {
        this.position.setFont(FontSupport.getFont("SansSerif", Settings.BASIC_FONT_SIZE));
        this.lineWrap.setFont(FontSupport.getFont("SansSerif", Settings.BASIC_FONT_SIZE));
        this.overwrite.setFont(FontSupport.getFont("SansSerif", Settings.BASIC_FONT_SIZE));
    }

    private void setLineWrap(boolean flag) {
        this.isLineWrap = flag;
        // Only the label and the text area change here; the stored EDITOR_LINE_WRAP setting is not
        // written back.
        this.lineWrap.setText(flag ?
                Messages.getString("CodingTextArea.line_wrap_on") :
                Messages.getString("CodingTextArea.line_wrap_off"));
        this.textArea.setLineWrap(flag);
    }

    // Text mode 1 is overwrite, 0 is insert
    private void refreshOverwrite() {
        this.overwrite.setText(
            this.textArea.getTextMode() == 1 ?
                    Messages.getString("CodingTextArea.overtype") :
                    Messages.getString("CodingTextArea.insert")
        );
    }

    private class SettingsListener implements ValueChangeEventHandler {
        @Override
        public void valueChanged(ValueChangeEvent event) {
            // Only the font-size key matters; every other setting change is ignored.
            if (Settings.BASIC_FONT_SIZE.equals(event.getKey())) {
                refreshFont();
            }
        }
    }

    private class TextAreaPropertyListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The listener is also registered only for this property name, so the check guards
            // against other properties reaching it.
            if (evt.getPropertyName().equals("PROPERTY_TEXTMODE")) {
                refreshOverwrite();
            }
        }
    }

    /**
     * The null checks keep repeated displayable events from registering a second copy of either
     * listener.
     */
    private class DisplayableHandler extends DisplayableListener {

        private SettingsListener settingsListener;
        private TextAreaPropertyListener textAreaPropertyListener;

        @Override
        protected void didBecomeDisplayable(HierarchyEvent arg0) {
            if  (this.settingsListener == null) {
                this.settingsListener = new SettingsListener();
                Rflow.settings().addEventHandler(this.settingsListener);
            }
            if  (this.textAreaPropertyListener == null) {
                this.textAreaPropertyListener = new TextAreaPropertyListener();
                CodingStatusBar.this.textArea.addPropertyChangeListener(
                        "PROPERTY_TEXTMODE", this.textAreaPropertyListener);
            }
        }

        @Override
        protected void didBecomeUndisplayable(HierarchyEvent arg0) {
            if (this.settingsListener != null) {
                Rflow.settings().removeEventHandler(this.settingsListener);
            }
            if  (this.textAreaPropertyListener != null) {
                CodingStatusBar.this.textArea.removePropertyChangeListener(
                        "PROPERTY_TEXTMODE", this.textAreaPropertyListener);
                this.textAreaPropertyListener = null;
            }
        }

    }

    private class LineWrapMouseHandler extends MouseAdapter {
        @Override
        public void mouseReleased(MouseEvent e) {
            if (UIUtility.isLeftMouseButton(e)) {
                // Right and middle clicks are ignored.
                setLineWrap(!CodingStatusBar.this.isLineWrap);
            }
        }
    }

    private class OverwriteMouseHandler extends MouseAdapter {
        @Override
        public void mouseReleased(MouseEvent e) {
            if (UIUtility.isLeftMouseButton(e)) {
                // Flips 1 to 0 and 0 to 1; the label is not set here but refreshed by
                // TextAreaPropertyListener when PROPERTY_TEXTMODE changes.
                CodingStatusBar.this.textArea.setTextMode(
                        CodingStatusBar.this.textArea.getTextMode() == 1 ?
                                0 : 1);
            }
        }
    }
    
}
