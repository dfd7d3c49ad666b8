/*
 * A single-line R code input built on the coding text area. Enter notifies its own action
 * listeners, Tab and Shift+Tab move focus, and Up/Down are disabled. Horizontal scrolling is kept
 * in a BoundedRangeModel; scrollRectToVisible shifts it to keep a rectangle in view, and each
 * change repaints. Preferred width grows for the empty message and description, and viewport
 * height can be capped by maxRowCount. Bracket matching is on only while the field has focus.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.ui.common.component.ActionSupport;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.swing.AbstractAction;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.rtextarea.RTextAreaUI;

public class RCodingTextField extends AbstractRCodingTextArea implements FocusListener, ActionSupport {

	/**
	 * ConcurrentLinkedDeque has weakly consistent iterators, so listeners may be added or removed
	 * while fireActionPerformed is iterating.
	 */
	private Deque<ActionListener> listeners = new ConcurrentLinkedDeque<>();
	/**
	 * Any value of zero or below means no row cap on the viewport height.
	 */
	private int maxRowCount = -1;
	/**
	 * Created lazily by getVisibility. Its value is the left edge of the visible strip and its
	 * extent is the visible width.
	 */
	private BoundedRangeModel visibility;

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

	public RCodingTextField() {
		this("");
	}

	public RCodingTextField(String text) {
		super(R.getInterface(), text);

		setSimplePopup(true);
		// A fixed monospaced 12-point font, not taken from the code font settings.
		setFont(new Font("Monospaced", Font.PLAIN, 12));

		addFocusListener(this);
		getActionMap().put("enterPressed", new Enter());
		getActionMap().put("shiftTabPressed", new ShiftTab());

		getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterPressed");
		getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), "shiftTabPressed");
		// Mapping Up and Down to "none" disables them, so the caret cannot leave the single line.
		getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "none");
		getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "none");

		// Unless a subclass allows tab completion, Tab moves focus. Otherwise the inherited Tab
		// binding is kept.
		if (!allowTabCompletion()) {
			getActionMap().put("tabPressed", new Tab());
			getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabPressed");
		}

		setLineWrap(false);
		setMarkOccurrences(false);
		setHyperlinksEnabled(false);
		setHighlightCurrentLine(false);
		setUseFocusableTips(false);
	}

	/**
	 * Subclasses return true to keep Tab for completion instead of focus traversal.
	 */
	protected boolean allowTabCompletion() {
		return false;
	}

	public void setMaxRowCount(int value) {
		maxRowCount = value;
	}

	public int getMaxRowCount() {
		return maxRowCount;
	}

	public BoundedRangeModel getVisibility() {
		if (visibility == null) {
			visibility = new DefaultBoundedRangeModel();
			visibility.addChangeListener(new ScrollRepainter());
		}
		return visibility;
	}

	@Override
	public void scrollRectToVisible(Rectangle rect) {
		Insets insets = getInsets();
		// For example, with value 100, extent 200, insets.left 2 and rect.x -10, leftEdge is 88,
		// which is below 100, so the value becomes 88. With rect.x 250 and width 60, rightEdge is
		// 408, which is past 300, so the value becomes 208.
		int leftEdge = rect.x + getVisibility().getValue() - insets.left;
		int rightEdge = leftEdge + rect.width;
		if (leftEdge < getVisibility().getValue()) { // left of caret position is displayed on left edge.
			getVisibility().setValue(leftEdge);
		}
		else if (rightEdge > getVisibility().getValue() + getVisibility().getExtent()) { // right of caret position is to the
																							// right of right edge.
			getVisibility().setValue(rightEdge - getVisibility().getExtent());
		}
	}

	private class ScrollRepainter implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			repaint();
		}
	}

	@Override
	public void addActionListener(ActionListener listener) {
		// Added at the front, so the most recently added listener is notified first.
		listeners.addFirst(listener);
	}

	@Override
	public void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}

	public ActionListener[] getActionListeners() {
		// Returns a snapshot array, and later changes to the deque do not affect it.
		return listeners.toArray(new ActionListener[0]);
	}

	public void fireActionPerformed() {
		// Every event carries an empty action command, so listeners cannot tell presses apart by
		// command.
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
		for (ActionListener l : listeners) {
			l.actionPerformed(event);
		}
	}

	/**
	 * adds room for the empty message and the description.
	 */
	@Override
	public Dimension getPreferredSize() {
		Dimension result = super.getPreferredSize();
		// A fixed 10-pixel pad is always added to the superclass width.
		result.width += 10;
		// The empty-message width counts only while the document holds no text.
		if (getDocument().getLength() <= 0 && !StringUtils.isEmpty(getEmptyMessage())) {
			FontMetrics fm = getFontMetrics(getFont());
			result.width += SwingUtilities.computeStringWidth(fm, getEmptyMessage());
		}
		if (getDescription() != null) {
			FontMetrics fm = getFontMetrics(getFont());
			result.width += SwingUtilities.computeStringWidth(fm, getDescription());
		}
		return result;
	}

	/**
	 * apply maxRowCount
	 */
	@Override
	public Dimension getPreferredScrollableViewportSize() {
		if (maxRowCount <= 0) {
			// With no row cap, the superclass viewport size is used unchanged.
			return super.getPreferredScrollableViewportSize();
		}
		Insets insets = getInsets();
		int rows = Math.max(1, maxRowCount);
		// The height is capped at maxRowCount rows plus insets. For example, 3 rows of 16 pixels
		// with insets of 2 and 2 give 52, so a preferred height of 100 becomes 52 while a height
		// of 20 stays 20.
		int height = Math.min(getPreferredSize().height, rows * getRowHeight() + insets.top + insets.bottom);
		return new Dimension(getPreferredSize().width, height);
	}

	@Override
	protected void insertTab() {
		tabPressed();
	}

	protected void tabPressed() {
		transferFocus();
	}

	protected void shiftTabPressed() {
		transferFocusBackward();
	}

	@Override
	protected RTextAreaUI createRTextAreaUI() {
		return new RCodingTextAreaUI(this);
	}

	@Override
	protected void runScript(String script) {
	}

	@Override
	protected List<Integer> getBreakpoints() {
		return new ArrayList<>();
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Bracket matching is shown only while the field has focus and is cleared again in
		// focusLost.
		setBracketMatchingEnabled(true);
	}

	@Override
	public void focusLost(FocusEvent e) {
		setBracketMatchingEnabled(false);
	}
}
