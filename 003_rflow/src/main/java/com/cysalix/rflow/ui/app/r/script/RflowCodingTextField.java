/*
 * A single-line-style R code editor: it extends the R coding area but pressing Enter notifies
 * registered action listeners instead of inserting a newline, Tab and Shift+Tab move focus, and
 * Up/Down are disabled. When the document is empty it draws a grey placeholder message and widens
 * its preferred size to fit it. A lazily created range model tracks horizontal scroll offset and
 * repaints on change. Dropped files are inserted at the caret as quoted R paths relative to the
 * working directory. Bracket matching is switched on only while the field has focus.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.file.FileUtility;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Position;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rtextarea.RTextAreaUI;

public class RflowCodingTextField extends RCodingTextArea implements FocusListener {

    private static final Logger LOGGER = Logger.getLogger(RflowCodingTextField.class.getName());

    private String emptyMessage;
    private Color emptyMessageColor = Color.GRAY;
    /**
     * Listeners are pushed to the front, so firing calls the most recently added first; the
     * concurrent deque lets listeners be added or removed during firing without a
     * ConcurrentModificationException.
     */
    private Deque<ActionListener> listeners = new ConcurrentLinkedDeque<>();
    /**
     * Created on first call to getVisibility; code that reads it directly must call getVisibility
     * first.
     */
    private BoundedRangeModel visibility;
    /**
     * Zero or negative means no row limit for the scrollable viewport height.
     */
    private int maxRowCount = -1;

    public RflowCodingTextField() {
        this("");
    }

    public RflowCodingTextField(String text) {
        super(text);
        setSimplePopup(true);
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        addFocusListener(this);

        // Enter is rebound to fire the action listeners, so it never inserts a line break.
        getActionMap().put("enterPressed", new Enter());
        getActionMap().put("shiftTabPressed", new ShiftTab());
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterPressed");
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), "shiftTabPressed");
        // Mapping to "none" names no action in the action map, so Up and Down do nothing instead
        // of moving between lines.
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "none");
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "none");

        // keeps tab key for transferring focus, not for editing text
        if (!allowTabCompletion()) {
            // The method is called from the constructor, so an override sees subclass fields
            // before their initializers have run.
            getActionMap().put("tabPressed", new Tab());
            getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabPressed");
        }

        setLineWrap(false);
        setMarkOccurrences(false);
        setHyperlinksEnabled(false);
        setHighlightCurrentLine(false);
        setUseFocusableTips(false);
    }

    /**
     * Returning true leaves Tab with its inherited binding instead of the focus-moving action.
     */
    protected boolean allowTabCompletion() {
        return false;
    }

    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
        revalidate();
        repaint();
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    public void setEmptyMessageColor(Color emptyMessageColor) {
        // Null falls back to grey so painting always has a colour.
        this.emptyMessageColor = emptyMessageColor != null ? emptyMessageColor : Color.GRAY;
        repaint();
    }

    public Color getEmptyMessageColor() {
        return emptyMessageColor;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public BoundedRangeModel getVisibility() {
        if (visibility == null) {
            visibility = new DefaultBoundedRangeModel();
            // Every value or extent change repaints the field.
            visibility.addChangeListener(new ScrollRepainter());
        }
        return visibility;
    }

    @Override
    public void scrollRectToVisible(Rectangle aRect) {
        Insets ins = getInsets();
        // The rectangle is shifted by the current offset less the left inset; getVisibility is
        // called here first so the later direct uses of the field are non-null. Example: x 50,
        // offset 10, left inset 2 gives 58; width 4 makes the right edge 62.
        int x = aRect.x + getVisibility().getValue() - ins.left;
        int y = x + aRect.width;

        // Scrolls left when the start is before the visible range, or right so the right edge
        // lands at the end of the extent: with offset 10 and extent 40, an edge of 62 exceeds 50,
        // so the offset becomes 22.
        if (x < visibility.getValue()) {
            visibility.setValue(x);
        } else if (y > visibility.getValue() + visibility.getExtent()) {
            visibility.setValue(y - visibility.getExtent());
        }
    }

    public void addActionListener(ActionListener listener) {
        listeners.addFirst(listener);
    }

    public void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    public ActionListener[] getActionListeners() {
        return listeners.toArray(new ActionListener[0]);
    }

    public void fireActionPerformed() {
        ActionEvent action = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
        // Every listener gets the same event, with an empty command string.
        for (ActionListener listener : listeners) {
            listener.actionPerformed(action);
        }
    }

    @Override
    public boolean processKeyBinding(KeyStroke stroke, KeyEvent evt, int condition, boolean pressed) {
        return super.processKeyBinding(stroke, evt, condition, pressed);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // The extra width applies only while the document is empty and a message is set, so the
        // field does not grow once text is typed.
        if (getDocument().getLength() > 0 || StringUtils.isEmpty(emptyMessage)) {
            return size;
        }
        FontMetrics metrics = getFontMetrics(getFont());
        size.width += SwingUtilities.computeStringWidth(metrics, emptyMessage);
        return size;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (getDocument().getLength() > 0) {
            return;
        }

        if (StringUtils.isEmpty(emptyMessage)) {
            return;
        }

        TextUI ui = getUI();
        Rectangle cursor;

        try {
            // The view rectangle of offset 0 gives the x where typed text would begin, so the
            // placeholder lines up with the caret.
            cursor = ui.modelToView(this, 0, Position.Bias.Backward);
        } catch (BadLocationException e) {
            // On failure the placeholder is simply not drawn.
            LOGGER.log(Level.SEVERE, "", e);
            return;
        }

        // The previous colour is restored so later painting with this Graphics is unaffected.
        Color old = g.getColor();
        g.setColor(emptyMessageColor);
        UIUtility.drawStringCenterY(g, this, emptyMessage, cursor.x);
        g.setColor(old);
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // No row limit keeps the inherited viewport size.
        if (maxRowCount <= 0) {
            return super.getPreferredScrollableViewportSize();
        }

        Insets insets = getInsets();
        int hints = Math.max(1, maxRowCount);
        // The height is the smaller of the preferred height and the limit: with 3 rows, row height
        // 15 and insets 2 and 2 the cap is 49, so shorter content stays shorter.
        int size = Math.min(getPreferredSize().height, hints * getRowHeight() + insets.top + insets.bottom);
        return new Dimension(getPreferredSize().width, size);
    }

    @Override
    protected void insertTab() {
        // Any inherited attempt to insert a tab character moves focus instead.
        tabPressed();
    }

    protected void tabPressed() {
        transferFocus();
    }

    protected void shiftTabPressed() {
        transferFocusBackward();
    }

    private class Enter extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            fireActionPerformed();
        }

    }

    private class Tab extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            tabPressed();
        }

    }

    private class ShiftTab extends AbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            shiftTabPressed();
        }

    }

    private class ScrollRepainter implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            repaint();
        }

    }

    @Override
    protected RTextAreaUI createRTextAreaUI() {
        return new RflowCodingTextAreaUI(this);
    }

    @Override
    protected void fileDropped(List<File> files) {
        String command;
        if (files.size() == 1) {
            File file = FileUtility.makeAbstractPath(Rflow.getInstance().getWorkingDirectory(), files.get(0));
            // An empty relative path is replaced by the working directory itself so the inserted
            // string never becomes an empty quoted path.
            if (file.getPath().isEmpty()) {
                file = Rflow.getInstance().getWorkingDirectory();
            }
            command = RUtility.quote(RUtility.path(file.getPath()));
        } else {
            StringBuilder code = new StringBuilder();
            code.append("c(");
            for (int i = 0; i < files.size(); i++) {
                File origin = files.get(i);
                File file = FileUtility.makeAbstractPath(Rflow.getInstance().getWorkingDirectory(), origin);
                if (file.getPath().isEmpty()) {
                    file = Rflow.getInstance().getWorkingDirectory();
                }
                code.append(RUtility.quote(RUtility.path(file.getPath())));
                // Separators go between entries only, so there is no trailing comma.
                if (i != files.size() - 1) {
                    code.append(", ");
                }
            }
            code.append(")");
            command = code.toString();
        }

        try {
            // The text goes in at the caret; a bad position drops the insertion silently.
            getDocument().insertString(getCaretPosition(), command, null);
        } catch (BadLocationException e) {
            // ignore
        }
    }

    @Override
    protected void runScript(String text) {
        // ignore
    }

    @Override
    protected List<Integer> getBreakpoints() {
        // A fresh empty list each call, so the field never reports breakpoints.
        return new ArrayList<>();
    }

    @Override
    public void focusGained(FocusEvent e) {
        // Bracket matching is on only while focused, so unfocused fields show no bracket
        // highlight.
        setBracketMatchingEnabled(true);
    }

    @Override
    public void focusLost(FocusEvent e) {
        setBracketMatchingEnabled(false);
    }

}
