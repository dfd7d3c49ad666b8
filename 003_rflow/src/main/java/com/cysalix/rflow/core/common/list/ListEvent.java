/*
 * Describes one change to a list model: its kind, the affected indices and, for additions and
 * removals, the elements involved; dispatch routes it to the matching ListEventHandler method by
 * kind.
 */
package com.cysalix.rflow.core.common.list;

import com.cysalix.rflow.ui.common.event.Event;

public class ListEvent extends Event<ListEventHandler> {
    public static final int CONTENTS_CHANGED = 0;
    public static final int INTERVAL_ADDED = 1;
    public static final int INTERVAL_REMOVED = 2;
    public static final int CONTENTS_MOVED = 3;

    private Object source;
    private int type;
    private int[] indices;
    /**
     * Holds the added elements for INTERVAL_ADDED and the removed ones for INTERVAL_REMOVED, as
     * BasicListModel fills it; null for the other kinds there.
     */
    private Object[] removed;

    public ListEvent(Object source, int type, int[] indices, Object[] removed) {
        this.source = source;
        this.type = type;
        this.indices = indices;
        this.removed = removed;
    }

    public Object getSource() {
        return source;
    }

    public int getType() {
        return type;
    }

    public int[] getIndices() {
        return indices;
    }

    public Object[] getRemoved() {
        return removed;
    }

    @Override
    public void dispatch(ListEventHandler eventHandler) {
        // A type outside the four constants calls no handler method.
        switch (type) {
        case CONTENTS_CHANGED:
            eventHandler.contentsChanged(this);
            break;
        case INTERVAL_ADDED:
            eventHandler.contentsAdded(this);
            break;
        case INTERVAL_REMOVED:
            eventHandler.contentsRemoved(this);
            break;
        case CONTENTS_MOVED:
            eventHandler.contentsMoved(this);
            break;
        }
    }
}
