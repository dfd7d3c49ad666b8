/*
 * Shows a preview of whichever item is selected in the given ItemSelectable. For each selection it
 * asks the item for its preview view and swaps that view into a SwitchPanel, unloading the
 * previous view first. A null item or clearView() leaves the panel empty.
 */
package com.cysalix.rflow.ui.view;

import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.item.Item;
import com.cysalix.rflow.ui.common.item.ItemSelectable;
import com.cysalix.rflow.ui.common.item.ItemSelectionEvent;
import com.cysalix.rflow.ui.common.item.ItemSelectionEventHandler;
import com.cysalix.rflow.ui.common.util.SwingXUtility;
import com.cysalix.rflow.ui.common.util.SwitchPanel;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;

import org.jdesktop.swingx.JXMultiSplitPane;

public class ItemPreviewView extends View implements ItemSelectionEventHandler {

	private SwitchPanel switchPanel;

	public ItemPreviewView(ItemSelectable itemSelectable) {
		setTitle("Preview");
		setIcon(Icons.getIcon("16/page_white_magnify.png"));
		setLayout(new BorderLayout());

		switchPanel = new SwitchPanel();
		add(switchPanel, BorderLayout.CENTER);

		itemSelectable.addItemEventHandler(this);
	}

	public static JXMultiSplitPane createHorizontalSplitPane(JComponent src, ItemSelectable itemSelectable) {
		// The default split gives 35% of the width to the source component and 65% to the preview.
		return SwingXUtility.createHorizontalSplitPane(src, new ItemPreviewView(itemSelectable), 0.35, 0.65);
	}

	public static JXMultiSplitPane createHorizontalSplitPane(JComponent src, ItemSelectable itemSelectable,
			double firstWeight) {
		// The second weight is the remainder, so a firstWeight of 0.4 gives the preview 0.6.
		return SwingXUtility.createHorizontalSplitPane(src, new ItemPreviewView(itemSelectable), firstWeight,
				1.0 - firstWeight);
	}

	public void clearView() {
		setView(null);
	}

	private void setView(View view) {
		// 次のビューを設定する前に、現在のビューを非表示・非ロードする
		Component tc = switchPanel.get();
		if (tc instanceof View)
			((View) tc).unloadView();
		// set next
		updateTabBusy(false);
		switchPanel.set(view);
	}

	private View createView(Item item) {
		if (item == null)
			return null;
		return item.createPreviewView();
	}

	@Override
	public void itemSelected(ItemSelectionEvent e) {
		View view = createView(e.getItem());
		setView(view);
	}

}
