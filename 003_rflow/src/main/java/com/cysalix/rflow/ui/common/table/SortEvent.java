/*
 * A sort-change notification carrying the column, the kind of change and the resulting order,
 * dispatched to SortEventHandler.sortChanged. Instances come only from the three factories.
 */
package com.cysalix.rflow.ui.common.table;

import com.cysalix.rflow.ui.common.event.Event;

public class SortEvent extends Event<SortEventHandler> {
	/**
	 * ADDED, REMOVED and CHANGED are values for type.
	 */
	public static final int ADDED = 0;
	public static final int REMOVED = 1;
	public static final int CHANGED = 2;

	/**
	 * NONE, ASCENDING and DESCENDING are values for order, separate from the type codes.
	 */
	public static final int NONE = 0;
	public static final int ASCENDING  = 1;
	public static final int DESCENDING = 2;

	private int column;
	private int type;
	private int order;

	private SortEvent(int column, int type, int order) {
		this.column = column;
		this.type = type;
		this.order = order;
	}

	public static SortEvent added(int column, int order) {
		return new SortEvent(column, ADDED, order);
	}

	public static SortEvent removed(int column) {
		// The order passed here is NONE, since the column no longer sorts.
		return new SortEvent(column, REMOVED, 0);
	}

	public static SortEvent changed(int column, int order) {
		return new SortEvent(column, CHANGED, order);
	}


	public int getColumn() {
		return column;
	}

	public int getType() {
		return type;
	}

	public int getOrder() {
		return order;
	}

	@Override public void dispatch(SortEventHandler handler) {
		handler.sortChanged(this);
	}
}
