package com.cysalix.rflow.ui.common.list;

import com.cysalix.rflow.core.common.list.GeneralSelectionListEvent;
import com.cysalix.rflow.core.common.list.GeneralSelectionListEventHandler;
import com.cysalix.rflow.core.common.list.GeneralSelectionListModel;

import java.awt.event.ItemEvent;

import javax.swing.JToggleButton;

/**
 * Button model of a check box or radio button that stands for one index of a selection list
 * model: the button is selected while the index is.
 */
@SuppressWarnings("serial")
public class UIGeneralToggleButtonModel<T> extends JToggleButton.ToggleButtonModel
		implements GeneralSelectionListEventHandler {

	private GeneralSelectionListModel<T> model;
	private int index;

	public UIGeneralToggleButtonModel(GeneralSelectionListModel<T> model, int index) {
		this.model = model;
		this.index = index;
		model.addObserver(this);
	}

	/**
	 * The selection state is read from the list model only, so the button always follows the
	 * model.
	 */
	@Override
	public boolean isSelected() {
		return model.isSelected(index);
	}

	@Override
	public void setSelected(boolean b) {
		// Setting the current state again does nothing and fires no event.
		if (b == isSelected()) {
			return;
		}
		// In single selection mode the model ignores the removal.
		if (b) {
			model.addSelection(new int[] { index });
		} else {
			model.removeSelection(new int[] { index });
		}
		// The item event fires only when the model actually took the change. A removal the model
		// ignored fires nothing.
		if (b != isSelected()) {
			return;
		}
		fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this,
				b ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	@Override
	public void selectionChanged(GeneralSelectionListEvent event) {
		// Every button bound to the model gets a state change, whichever index changed.
		fireStateChanged();
	}
}
