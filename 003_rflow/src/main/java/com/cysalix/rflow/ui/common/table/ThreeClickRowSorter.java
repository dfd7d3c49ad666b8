/*
 * A TableRowSorter in which header clicks cycle a column through ascending, descending and
 * unsorted, with each step reported as a SortEvent to registered handlers. toggleSortOrder copies
 * the current sort keys and finds the clicked column's key. It then adds, changes or removes that
 * key and dispatches the matching event. Finally it trims the list to the maximum key count and
 * applies it through setNewSortKeys, which subclasses may override.
 */
package com.cysalix.rflow.ui.common.table;

import com.cysalix.rflow.ui.common.event.EventSupport;

import java.util.ArrayList;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class ThreeClickRowSorter<M extends TableModel> extends TableRowSorter<M> {
	private EventSupport<SortEvent, SortEventHandler> eventSupport = new EventSupport<SortEvent, SortEventHandler>();

	public ThreeClickRowSorter() {
		super();
	}

	public ThreeClickRowSorter(M model) {
		super(model);
	}

	@Override public void toggleSortOrder(int column) {
		if (column < 0 || column >= getModelWrapper().getColumnCount()) throw new IndexOutOfBoundsException();
		if (!isSortable(column)) return;

		List<RowSorter.SortKey> sowOrder = new ArrayList<RowSorter.SortKey>(getSortKeys());
		int rowSortOrder = sowOrder.size() - 1;
		// Searching from the end leaves rowSortOrder at -1 when the column has no key.
		for (; rowSortOrder >= 0; --rowSortOrder) {
			if (sowOrder.get(rowSortOrder).getColumn() == column) break;
		}
		if (rowSortOrder == -1) {
			// A new key goes first, making the most recently added column the primary sort.
			sowOrder.add(0, new RowSorter.SortKey(column, SortOrder.ASCENDING));
			eventSupport.dispatchEvent(SortEvent.added(column, SortEvent.ASCENDING));
		} else {
			RowSorter.SortKey sortKey = sowOrder.get(rowSortOrder);
			SortOrder order = null;
			int sortOrder = SortEvent.NONE;
			// Example: ASCENDING becomes DESCENDING, DESCENDING drops the key, and UNSORTED
			// becomes ASCENDING.
			switch (sortKey.getSortOrder()) {
			case ASCENDING:
				order = SortOrder.DESCENDING;
				sortOrder = SortEvent.DESCENDING;
				break;
			case DESCENDING:
				order = null;
				break;
			case UNSORTED:
				order = SortOrder.ASCENDING;
				sortOrder = SortEvent.ASCENDING;
				break;
			default:
			}
			// Handlers receive the event before the new keys are applied below.
			if (order != null) {
				sowOrder.set(rowSortOrder, new RowSorter.SortKey(column, order));
				eventSupport.dispatchEvent(SortEvent.changed(column, sortOrder));
			} else {
				sowOrder.remove(rowSortOrder);
				eventSupport.dispatchEvent(SortEvent.removed(column));
			}
		}
		// New keys are inserted at the front, so trimming the tail drops the lowest-priority keys.
		if (sowOrder.size() > getMaxSortKeys()) {
			sowOrder = sowOrder.subList(0, getMaxSortKeys());
		}
		setNewSortKeys(sowOrder);
	}

	protected void setNewSortKeys(List<RowSorter.SortKey> order) {
		setSortKeys(order);
	}


	public void addSortEventHandler(SortEventHandler handler) { eventSupport.addEventHandler(handler); }

	public void removeSortEventHandler(SortEventHandler handler) { eventSupport.removeEventHandler(handler); }
}
