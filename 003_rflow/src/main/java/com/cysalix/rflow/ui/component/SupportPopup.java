/*
 * Wraps a list in a scroll pane and shows it through a Popup from the shared PopupFactory at fixed
 * screen coordinates. SupportControl drives it by swapping list models and moving the selection,
 * and builds a new instance after each hide.
 */
package com.cysalix.rflow.ui.component;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public class SupportPopup {
	private Popup popup;
	private JList<String> list = new JList<String>();
	private JScrollPane scroll = new JScrollPane(list);

	public SupportPopup(Component base, int x, int y, Dimension dimension) {
		scroll.setPreferredSize(dimension);
		// The Popup is placed once, at construction, so a new position needs a new SupportPopup.
		popup = PopupFactory.getSharedInstance().getPopup(base, scroll, x, y);
	}

	JList getList() {
		return list;
	}

	public void setListModel(String[] words) {
		list.setModel(new SimpleListModel(words));
	}

	public void selectPrevious() {
		// Stops at the first entry without wrapping; from no selection (-1) it does nothing.
		int index = list.getSelectedIndex() - 1;
		if (index > -1) {
			list.setSelectedIndex(index);
			list.ensureIndexIsVisible(index);
		}
	}

	public boolean isSelectionEmpty() {
		return list.isSelectionEmpty();
	}

	/**
	 * Requires a selection; callers check isSelectionEmpty or get here through a double-click.
	 */
	public String getSelected() {
		return list.getSelectedValue().toString();
	}

	public void selectNext() {
		// From no selection (-1) this selects the first entry; it stops at the last entry.
		int index = list.getSelectedIndex() + 1;
		if (index < list.getModel().getSize()) {
			list.setSelectedIndex(index);
			list.ensureIndexIsVisible(index);
		}
	}

	public void hide() {
		popup.hide();
	}

	public void show() {
		popup.show();
	}

	/**
	 * Holds the array it was given and fires no change events, which is why the popup swaps in a
	 * new model rather than editing one.
	 */
	private static class SimpleListModel extends AbstractListModel<String> {
		private String[] elements;

		SimpleListModel(String[] elements) {
			this.elements = elements;
		}

		public String getElementAt(int index) {
			return elements[index];
		}

		public int getSize() {
			return elements.length;
		}
	}
}
