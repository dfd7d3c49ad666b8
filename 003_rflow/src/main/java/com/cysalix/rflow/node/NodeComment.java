/*
 * Holds a comment shown beside a flow node: its colors, its offset from the node, its open or
 * closed state, and a text area that is created lazily. The text area's presence is what makes a
 * comment exist; getText returns an empty string when there is none. The rectangle methods add the
 * node position to the offset and the area's preferred size. While it is edited, the area sits in
 * a parent component, resizes itself on every document change and removes itself when focus is
 * lost. Equality and hashing use the text, the offset and the state only.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.ui.base.Prefs;
import com.cysalix.rflow.ui.base.SubstanceUI;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NodeComment {
    public static final String CLOSED = "closed";
    public static final String OPENED = "opened";
    /**
     * Side of the close box at the area's top-right corner, and also the area's minimum width.
     */
    public static final int CLOSE_BUTTON_SIZE = 15;
    public static final Color FILL_COLOR = SubstanceUI.COLOR_TOOLTIP;
    public static final Color DRAW_COLOR = new Color(170, 170, 170);
    public static final Color SELECTED_DRAW_COLOR = Color.ORANGE;
    public static final Color FONT_COLOR = new Color(0x40, 0x40, 0x40);
    public static final Color CLOSE_MARK_COLOR = new Color(0x32, 0x32, 0x32);
    public static final Color CLOSE_FILL_COLOR = FILL_COLOR;
    public static final Stroke CLOSE_MARK_STROKE = new BasicStroke(1.5f);

    private Color fillColor;
    private Color drawColor;
    /**
     * When true, the area is non-opaque and paintComponent fills the background itself, so a
     * translucent fill can show.
     */
    private boolean transparent;
    private CommentTextArea component;    // null : no comment
    public static final int DEFAULT_OFFSET_X = 15;
    public static final int DEFAULT_OFFSET_Y = -45;
    private Point offset = new Point(DEFAULT_OFFSET_X, DEFAULT_OFFSET_Y);
    private String state = CLOSED;    // CLOSED / OPENED
    /**
     * Only decides whether paintComponent draws the close box.
     */
    private boolean commentRollOvered = false;
    /**
     * selected and editing only switch the outline and close-box border to SELECTED_DRAW_COLOR;
     * setting them does not repaint.
     */
    private boolean selected = false;
    private boolean editing = false;

    public static NodeComment create() {
        NodeComment comment = new NodeComment();
        comment.fillColor = FILL_COLOR;
        comment.drawColor = DRAW_COLOR;
        comment.transparent = false;
        return comment;
    }

    /**
     * Variant with a translucent white fill (alpha 210), a white border and transparent painting.
     */
    public static NodeComment createNoBorder() {
        NodeComment comment = new NodeComment();
        comment.fillColor = new Color(0xff, 0xff, 0xff, 210);
        comment.drawColor = Color.WHITE;
        comment.transparent = true;
        return comment;
    }

    private NodeComment() {
    }

    /**
     * Copy constructor. createComment resets offset to the default, so the origin's offset must be
     * cloned after it. setText also clears the new area's undo history. selected and editing are
     * not copied.
     */
    private NodeComment(NodeComment origin) {
        this.fillColor = origin.fillColor;
        this.drawColor = origin.drawColor;
        this.transparent = origin.transparent;
        if (origin.component != null) {
            createComment();
            setText(origin.component.getText());
        }
        this.offset = (Point) origin.offset.clone();
        this.state = origin.state;
        this.commentRollOvered = origin.commentRollOvered;
    }

    public String getText() {
        return component == null ? "" : component.getText();
    }

    /**
     * Does nothing until createComment has run; discarding the edits stops undo from reverting to
     * the text before this call.
     */
    public void setText(String text) {
        if (exists()) {
            component.setText(text);
            component.undoManager.discardAllEdits();
        }
    }

    /**
     * Detaches the area from any parent before dropping it, so the comment leaves the screen and
     * exists() becomes false.
     */
    public void removeComment() {
        if (component != null) {
            Container parent = component.getParent();
            if (parent != null) parent.remove(component);
            component = null;
        }
    }

    /**
     * An existing area is returned unchanged; a new area gets its opacity from transparent, and
     * the offset is reset to (15, -45).
     */
    public JTextComponent createComment() {
        if (component == null) {
            component = createCommentComponent();
            component.setOpaque(!transparent);
            offset.setLocation(DEFAULT_OFFSET_X, DEFAULT_OFFSET_Y);
        }
        return component;
    }

    public boolean exists() {
        return component != null;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
        }
    }

    private CommentTextArea createCommentComponent() {
        return new CommentTextArea();
    }

    public JTextComponent getCommentComponent() {
        return component;
    }

    /**
     * Null when there is no comment. With the default offset, a node at (100, 100) and an 80x30
     * preferred size, the result is (115, 55, 80, 30).
     */
    public Rectangle getCommentRect(int nodeX, int nodeY) {
        if (component == null || offset == null) return null;
        Dimension dim = component.getPreferredSize();
        return new Rectangle(nodeX + offset.x, nodeY + offset.y, dim.width, dim.height);
    }

    /**
     * Fixed 10x10 icon to the left of and above the node, independent of any comment; a node at
     * (100, 100) gives (78, 73).
     */
    public Rectangle getCommentIconRect(int nodeX, int nodeY) {
        int w = 10;
        int h = 10;
        return new Rectangle(nodeX - 22, nodeY - 16 - h - 1, w, h);
    }

    /**
     * For the example in getCommentRect, this gives (180, 55, 15, 15): the right end of the
     * comment minus CLOSE_BUTTON_SIZE.
     */
    public Rectangle getCloseButtonRect(int nodeX, int nodeY) {
        if (component == null || offset == null) return null;
        Dimension dim = component.getPreferredSize();
        return new Rectangle(nodeX + offset.x + dim.width - CLOSE_BUTTON_SIZE, nodeY + offset.y, CLOSE_BUTTON_SIZE, CLOSE_BUTTON_SIZE);
    }

    /**
     * Requires createComment first, because it uses the area directly. The area is added, sized
     * and focused only when parent does not already hold it; focusLost removes it again, so each
     * new edit adds it back.
     */
    public void edit(JComponent parent, Point2D nodePos) {
        setState(OPENED);
        JTextComponent component = this.component;
        if (component.getParent() != parent) {
            parent.add(component);
            component.setBounds(getCommentRect((int) nodePos.getX(), (int) nodePos.getY()));
            component.requestFocusInWindow();
        }
    }

    public Point getOffset() {
        return offset;
    }

    public String getState() {
        return state;
    }

    public boolean isCommentOpened() {
        return state.equals(OPENED);
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setRollOvered(boolean v) {
        commentRollOvered = v;
    }

    public void setEditing(boolean editing) {
        if (this.editing != editing) this.editing = editing;
    }

    public NodeComment copy() {
        return new NodeComment(this);
    }

    /**
     * Text area for the comment; it grows with its text and leaves its parent when focus is lost.
     */
    private class CommentTextArea extends JTextArea implements DocumentListener, FocusListener {

        private UndoManager undoManager;

        public CommentTextArea() {
            super();
            setBackground(fillColor);
            setForeground(FONT_COLOR);
            setFont(Prefs.CODE_FONT_12);
            setBorder(new EmptyBorder(5, 5, 5, 5));
            getDocument().addDocumentListener(this);
            addFocusListener(this);
            undoManager = UIUtility.setTextComponentUndoable(this);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The copy g2 carries antialiasing for the fill and the outline, while the text is
            // painted through the original g.
            Graphics2D g2 = (Graphics2D) ((Graphics2D) g).create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // A non-opaque area does not paint its own background, so the background is filled
            // here before the text.
            if (transparent) {
                g2.setColor(getBackground());
                g2.fillRect(0, 0, getWidth(), getHeight());
            }

            super.paintComponent(g);
            g2.setColor(selected || editing ? SELECTED_DRAW_COLOR : drawColor);
            // The outline follows the preferred size, not the current bounds.
            Dimension dim = getPreferredSize();
            g2.drawRect(0, 0, dim.width - 1, dim.height - 1);

            // Draws a filled square at the right end of the top edge with a horizontal mark 3 px
            // inside its lower edge, then restores the color and stroke.
            if (commentRollOvered) {
                int h = CLOSE_BUTTON_SIZE;
                int m = 3;
                Color sc = g2.getColor();
                Stroke ss = g2.getStroke();
                int x = dim.width - h;
                g2.setColor(CLOSE_FILL_COLOR);
                g2.fillRect(x, 0, h, h);
                g2.setColor(selected || editing ? SELECTED_DRAW_COLOR : DRAW_COLOR);
                g2.drawRect(x, 0, h - 1, h);
                g2.setColor(CLOSE_MARK_COLOR);
                g2.setStroke(CLOSE_MARK_STROKE);
                g2.drawLine(x + m, h - m, dim.width - 1 - m, h - m);
                g2.setColor(sc);
                g2.setStroke(ss);
            }
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension dim = super.getPreferredSize();
            if (dim.width < 15) {
                dim.width = 15;
            }
            return dim;
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateSize();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            updateSize();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateSize();
        }

        /**
         * Runs on every document event. It keeps the current location, resizes to the new
         * preferred size, and repaints the parent so the area's old extent is redrawn.
         */
        private void updateSize() {
            Rectangle r = getBounds();
            Font f = getFont();
            setFont(new Font(f.getFontName(), f.getStyle(), f.getSize()));    /* re-set the font before measuring */
            Dimension dim = getPreferredSize();
            setBounds(r.x, r.y, dim.width, dim.height);
            if (getParent() != null) getParent().repaint();
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            JTextArea ta = (JTextArea) e.getComponent();
            ta.setCaretPosition(ta.getText().length());
            if (ta.getParent() != null) ta.getParent().remove(ta);
        }

    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getText())
                .append(getOffset())
                .append(getState())
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeComment)) return false;
        NodeComment nc = (NodeComment) obj;
        return new EqualsBuilder()
                .append(getText(), nc.getText())
                .append(getOffset(), nc.getOffset())
                .append(getState(), nc.getState())
                .isEquals();
    }

}
