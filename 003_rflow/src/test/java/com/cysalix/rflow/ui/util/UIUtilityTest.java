/*
 * Unit tests of UIUtility helpers: popup menu cleanup, selecting radio buttons by group index,
 * HTML conversion, and mouse button and popup trigger checks.
 */
package com.cysalix.rflow.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

import org.junit.Test;

public class UIUtilityTest {

	@Test
	public void cleanUpPopupMenuDropsDisabledItemsAndStraySeparators() {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem open = new JMenuItem("open");
		JMenuItem disabled = new JMenuItem("disabled");
		disabled.setEnabled(false);
		JMenuItem close = new JMenuItem("close");
		// The menu holds seven components: separator, open, separator, disabled, separator, close,
		// separator. After cleanup only open, one separator and close remain, because the leading
		// and trailing separators go and the two around the removed item merge.
		popup.addSeparator();
		popup.add(open);
		popup.addSeparator();
		popup.add(disabled);
		popup.addSeparator();
		popup.add(close);
		popup.addSeparator();
		UIUtility.cleanUpPopupMenu(popup);
		Component[] items = popup.getComponents();
		assertEquals(3, items.length);
		assertEquals(open, items[0]);
		assertTrue(items[1] instanceof JSeparator);
		assertEquals(close, items[2]);
	}

	@Test
	public void selectedButtonIndexFollowsTheGroup() {
		JRadioButton[] buttons = UIUtility.createRadioButtons(new String[] { "a", "b", "c" }, 5);
		ButtonGroup group = new ButtonGroup();
		for (JRadioButton b : buttons) {
			group.add(b);
		}
		// A group with no selected button gives -1.
		assertEquals(-1, UIUtility.getSelectedButtonIndex(group));
		UIUtility.setSelectedButtonIndex(group, 2);
		assertEquals(2, UIUtility.getSelectedButtonIndex(group));
		assertTrue(buttons[2].isSelected());
	}

	@Test
	public void convertToHTMLEscapesMarkupAndKeepsLineBreaks() {
		// The markup characters <, & and " become entities, the newline becomes <br>, and the
		// whole text is wrapped in html tags.
		assertEquals("<html>a &lt;- x &amp; y<br>&quot;z&quot;</html>",
				UIUtility.convertToHTML("a <- x & y\n\"z\""));
	}

	@Test
	public void onlyARightButtonPressBecomesAPopupTrigger() {
		JLabel c = new JLabel();
		// The event is built with its popup-trigger flag false, so only setPopupTrigger can turn
		// it on for this button 3 press.
		MouseEvent press = new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 1, 1, 1,
				false, MouseEvent.BUTTON3);
		assertTrue(UIUtility.setPopupTrigger(press).isPopupTrigger());
		MouseEvent left = new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 1, 1, 1,
				false, MouseEvent.BUTTON1);
		assertFalse(UIUtility.setPopupTrigger(left).isPopupTrigger());
		assertTrue(UIUtility.isLeftMouseButton(left));
		assertTrue(UIUtility.isRightMouseButton(press));
	}
}
