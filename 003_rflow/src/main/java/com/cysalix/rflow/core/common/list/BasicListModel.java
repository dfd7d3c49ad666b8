/*
 * Keeps a List and turns each change made through it into a ListEvent for list observers, followed
 * by a plain change notice for its own change handlers. Elements that are MutableValue are hooked
 * up when added and unhooked when removed, so an edit inside an element comes back through
 * handleChanged as a CONTENTS_CHANGED event for that element's index. Because the model is itself
 * a MutableValue, such notices can travel up through nested lists. An index cache speeds that
 * lookup and is cleared by every add, remove and move; read methods go straight to the wrapped
 * list without events.
 */
package com.cysalix.rflow.core.common.list;

import com.cysalix.rflow.core.common.keyvalue.MutableValue;
import com.cysalix.rflow.ui.common.event.ChangeEvent;
import com.cysalix.rflow.ui.common.event.ChangeEventHandler;
import com.cysalix.rflow.ui.common.event.ChangeEventSupport;
import com.cysalix.rflow.ui.common.event.EventSupport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class BasicListModel<T> implements ListModel<T>, ChangeEventHandler {

    /**
     * Each element goes through add, so observers see one INTERVAL_ADDED event per element and
     * MutableValue elements are hooked up.
     */
    public static <T> BasicListModel<T> createWithArray(T[] objects) {
        BasicListModel<T> result = new BasicListModel<T>(objects.length);
        for (Object o : objects) {
            result.add((T) o);
        }
        return result;
    }

    /**
     * Reported as the source of every ListEvent; the two-argument constructor lets another object
     * be named instead.
     */
    private Object eventSource = this;
    /**
     * Set through setValueParent, for example by a BasicListModel that holds this one as an
     * element.
     */
    private Object parent;
    private List<T> list;
    private EventSupport<ListEvent, ListEventHandler> observable = new EventSupport<ListEvent, ListEventHandler>();
    private ChangeEventSupport changeEventSupport = new ChangeEventSupport(this);
    /**
     * Maps a changed element to its index for handleChanged; any add, remove or move clears it,
     * since indices may then shift.
     */
    private Map<Object, Integer> indexCache = new HashMap<Object, Integer>(4);

    public BasicListModel() {
        this(new ArrayList<T>());
    }

    public BasicListModel(int capacity) {
        this(new ArrayList<T>(capacity));
    }

    /**
     * The given list is used directly, not copied, so changes made to it from outside send no
     * events.
     */
    public BasicListModel(List<T> list) {
        this.list = list;
    }

    public BasicListModel(List<T> list, Object eventSource) {
        this.list = list;
        this.eventSource = eventSource;
    }

    public Object getEventSource() {
        return eventSource;
    }

    @Override
    public T getElementAt(int index) {
        return list.get(index);
    }

    @Override
    public int getSize() {
        return list.size();
    }

    @Override
    public void add(int index, T element) {
        list.add(index, element);
        fireIntervalAdded(new int[]{index}, new Object[] { element });
    }

    @Override
    public boolean add(T element) {
        // Size is read before adding, since the new element lands at that index.
        int index = list.size();
        if (list.add(element)) {
            fireIntervalAdded(new int[]{index}, new Object[] { element });
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        int index = list.size();
        if (list.addAll(collection)) {
            // Three items added to a list of size 5 are reported at indices {5,6,7}.
            fireIntervalAdded(indices(index, collection.size()), collection.toArray());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> collection) {
        if (list.addAll(index, collection)) {
            fireIntervalAdded(indices(index, collection.size()), collection.toArray());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clear() {
        int size = list.size();
        if (size > 0) {
            // The elements are copied out before clearing so they can be reported and unhooked
            // afterwards.
            Object[] removed = list.toArray();
            list.clear();
            fireIntervalRemoved(indices(0, size), removed);
        }
    }

    @Override
    public boolean contains(Object o) {
        return list.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return list.containsAll(collection);
    }

    @Override
    public boolean equals(Object o) {
        return list.equals(o);
    }

    @Override
    public T get(int index) {
        return list.get(index);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return list.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        return list.listIterator(index);
    }

    @Override
    public T remove(int index) {
        T element = list.remove(index);
        fireIntervalRemoved(new int[] { index }, new Object[] { element });
        return element;
    }

    @Override
    public void remove(int[] indices) {
        // Sorts the caller's array in place; removal then runs from the highest index down so each
        // removal leaves the lower indices unchanged. With {4,1}, index 4 goes first, then 1, and
        // addFirst keeps the removed elements in the order {element 1, element 4}, matching the
        // sorted indices.
        Arrays.sort(indices);
        Deque<T> elements = new ArrayDeque<T>();
        for (int i = indices.length - 1; i >= 0; i--) {
            elements.addFirst(list.remove(indices[i]));
        }
        fireIntervalRemoved(indices, elements.toArray());
    }

    @Override
    public boolean remove(Object o) {
        int index = list.indexOf(o);
        if (index < 0) {
            return false;
        } else {
            T element = list.remove(index);
            fireIntervalRemoved(new int[] { index }, new Object[] { element });
            return true;
        }
    }

    @Override
    public void move(int fromIndex, int toIndex) {
        // Moving to the same index is skipped, so no event is sent; toIndex is applied after the
        // removal, so it counts positions in the shortened list.
        if (fromIndex == toIndex) return;
        T element = list.remove(fromIndex);
        list.add(toIndex, element);
        // Reports the move as {fromIndex, toIndex}; indexCache is cleared because indices shift.
        indexCache.clear();
        fireContentsMoved(fromIndex, toIndex);
    }

    @Override
    public T set(int index, T element) {
        // set, removeAll and retainAll all throw UnsupportedOperationException instead of changing
        // the list.
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        return list.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <U> U[] toArray(U[] a) {
        return list.toArray(a);
    }

    /**
     * Builds length consecutive indices from startIndice: indices(3, 2) gives {3, 4}; length 0
     * gives an empty array.
     */
    private int[] indices(int startIndice, int length) {
        int[] indices = new int[length];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = startIndice + i;
        }
        return indices;
    }

    @Override
    public void addEventHandler(ListEventHandler eventHandler) {
        observable.addEventHandler(eventHandler);
    }

    @Override
    public void dispatchEvent(ListEvent event) {
        // List observers are told first, then change handlers, which include any parent list that
        // hooked this model in as an element.
        observable.dispatchEvent(event);
        changeEventSupport.dispatchEvent();
    }

    @Override
    public void removeEventHandler(ListEventHandler eventHandler) {
        observable.removeEventHandler(eventHandler);
    }

    /**
     * The event carries no elements; only the indices tell which entries changed.
     */
    public void fireContentsChanged(int[] indices) {
        dispatchEvent(new ListEvent(eventSource, ListEvent.CONTENTS_CHANGED, indices, null));
    }

    public void fireIntervalAdded(int[] indices, Object[] added) {
        indexCache.clear();
        // Registers this model as change handler and parent of each MutableValue element so its
        // edits reach handleChanged.
        for (Object o : added) {
            if (o instanceof MutableValue) {
                ((MutableValue) o).addChangeEventHandler(this);
                ((MutableValue) o).setValueParent(this);
            }
        }
        dispatchEvent(new ListEvent(eventSource, ListEvent.INTERVAL_ADDED, indices, added));
    }

    public void fireIntervalRemoved(int[] indices, Object[] removed) {
        indexCache.clear();
        // Undoes the hook-up from fireIntervalAdded, so removed elements no longer notify this
        // model and have no parent.
        for (Object o : removed) {
            if (o instanceof MutableValue) {
                ((MutableValue) o).removeChangeEventHandler(this);
                ((MutableValue) o).setValueParent(null);
            }
        }
        dispatchEvent(new ListEvent(eventSource, ListEvent.INTERVAL_REMOVED, indices, removed));
    }

    public void fireContentsMoved(int fromIndex, int toIndex) {
        dispatchEvent(new ListEvent(eventSource, ListEvent.CONTENTS_MOVED, new int[] { fromIndex, toIndex }, null));
    }

    @Override
    public boolean containsChangeEventHandler(ChangeEventHandler eventHandler) {
        return changeEventSupport.containsEventHandler(eventHandler);
    }

    @Override
    public void addChangeEventHandler(ChangeEventHandler eventHandler) {
        changeEventSupport.addEventHandler(eventHandler);
    }

    @Override
    public void removeChangeEventHandler(ChangeEventHandler eventHandler) {
        changeEventSupport.removeEventHandler(eventHandler);
    }

    @Override
    public void beginValueChange() {
        changeEventSupport.beginChange();
    }

    @Override
    public void endValueChange() {
        changeEventSupport.endChange();
    }

    @Override
    public Object getValueParent() {
        return parent;
    }

    @Override
    public void setValueParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public void handleChanged(ChangeEvent event) {
        Integer index = null;
        // Finds the changed element's position, first in the cache and else by indexOf, which
        // matches by equals and takes the first match; only found positions are cached.
        index = indexCache.get(event.getSource());
        if (index == null) {
            index = list.indexOf(event.getSource());
            if (index >= 0) {
                indexCache.put(event.getSource(), index);
            }
        }
        // An event from an object no longer in the list gives -1 and is dropped without a notice.
        if (index >= 0) {
            fireContentsChanged(new int[] { index });
        }
    }

}
