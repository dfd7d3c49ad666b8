/*
 * Adds a selection of list indices on top of a list model that subclasses supply through
 * getListModel(). The selection is held as an int array, where null and empty both mean nothing is
 * selected. Every path that changes it ends in setSelectedIndices, which trims it in
 * single-selection mode and sends a GeneralSelectionListEvent to selection observers only when the
 * contents really change. All List and list-event methods, along with equals, hashCode and
 * toString, are forwarded to the list model, so list observers and selection observers are
 * registered in separate places.
 */
package com.cysalix.rflow.core.common.list;

import com.cysalix.rflow.ui.common.event.EventSupport;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;

public abstract class AbstractGeneralSelectionListModel<T> implements GeneralSelectionListModel<T> {

    /**
     * Selection observers only; list-change handlers go to the list model through addEventHandler.
     */
    private EventSupport<GeneralSelectionListEvent, GeneralSelectionListEventHandler> observable = new EventSupport<>();
    /**
     * Indices into getListModel(), in the order they were set; null means no selection.
     */
    private int[] selections;

    public AbstractGeneralSelectionListModel() {
        this((int[]) null);
    }

    public AbstractGeneralSelectionListModel(int init) {
        this(new int[] { init });
    }

    /**
     * The array is cloned, so the caller's later edits to it do not alter the initial selection;
     * null leaves the selection empty.
     */
    public AbstractGeneralSelectionListModel(int[] init) {
        if (init != null) {
            selections = init.clone();
        }
    }

    /**
     * Called again by every read, so the subclass decides which list the indices refer to; nothing
     * here shifts the indices when that list changes.
     */
    protected abstract ListModel<T> getListModel();

    @Override
    public boolean isSelectionEmpty() { return ArrayUtils.isEmpty(selections); }

    @Override
    public void clearSelection() { setSelectedIndices(null); }

    @Override
    public int getSelectedIndex() {
        if (isSelectionEmpty()) {
            return -1;
        } else {
            // Returns the first entry in stored order, not the smallest, so after
            // setSelectedIndices({4,1}) this gives 4.
            return selections[0];
        }
    }

    @Override
    public int[] getSelectedIndices() {
        if (isSelectionEmpty()) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        } else {
            // A copy is returned, so callers cannot change the selection without going through
            // setSelectedIndices and its event.
            return selections.clone();
        }
    }

    @Override
    public T getSelectedItem() {
        if (isSelectionEmpty()) {
            return null;
        } else {
            return getListModel().get(selections[0]);
        }
    }

    @Override
    public T[] getSelectedItems() {
        if (isSelectionEmpty()) {
            // Unlike getSelectedIndices, an empty selection gives null here rather than an empty
            // array.
            return null;
        } else {
            List<T> list = new ArrayList<>();
            for (int i : selections) {
                list.add(getListModel().get(i));
            }
            // The array is created with the most specific class shared by the selected items, so a
            // caller can treat the result as a concrete T[].
            Class<?> type = null;
            // Starts from the first non-null item's class and, for each later item, climbs
            // superclasses until the item fits. For an Integer then a Long, Integer fails for the
            // Long and Number is kept, giving a Number[]. Null items are skipped, and the climb
            // stops at Object at the latest.
            for (T item : list) {
                if (item != null) {
                    Class<?> c = type == null ? item.getClass() : type;
                    while (!c.isInstance(item)) {
                        c = c.getSuperclass();
                    }
                    type = c;
                }
            }
            // When every selected item is null no class is found and a plain Object[] is returned.
            if (type == null) {
                return (T[]) list.toArray();
            }
            return list.toArray((T[]) Array.newInstance(type, list.size()));
        }
    }

    @Override
    public void setSelectedIndex(int index) { setSelectedIndices(new int[] {index}); }

    @Override
    public void setSelectedIndices(int[] indices) {
        // Clearing an already empty selection returns early, so no event is sent.
        if (isSelectionEmpty() && ArrayUtils.isEmpty(indices)) return;
        // In single-selection mode only the first index is kept: {7,2} becomes {7}.
        if (!ArrayUtils.isEmpty(indices) && isSingleSelectionMode() && indices.length > 1) {
            indices = new int[] { indices[0] };
        }
        // Compares contents, so setting the same indices again sends no event.
        if (ArrayUtils.isEquals(selections, indices)) {
            return;
        }
        // The given array is stored in the order passed; addSelection and removeSelection are the
        // paths that sort it.
        selections = indices;
        dispatchEvent(new GeneralSelectionListEvent(this));
    }

    @Override
    public void setSelectedItem(T item) {
        setSelectedItems(ArrayUtils.toArray(item));
    }

    @Override
    public void setSelectedItems(T[] items) {
        List<Integer> list = new ArrayList<>();
        // Each item is looked up with indexOf, so equal items map to the first matching index and
        // items not in the list are dropped; if none match, the selection is cleared.
        for (Object v : items) {
            int i = getListModel().indexOf(v);
            if (i >= 0) {
                list.add(i);
            }
        }
        setSelectedIndices(ArrayUtils.toPrimitive(list.toArray(new Integer[] {})));
    }

    @Override
    public boolean isSelected(int index) {
        if (isSelectionEmpty()) {
            return false;
        } else {
            return ArrayUtils.contains(selections, index);
        }
    }

    @Override
    public void addSelection(int[] indices) {
        // In single-selection mode the new indices replace the selection, and setSelectedIndices
        // keeps only the first.
        if (isSingleSelectionMode()) {
            setSelectedIndices(indices);
        } else {
            // The TreeSet merges old and new indices, dropping duplicates and sorting them: a
            // selection {5,2} plus {3,5} becomes {2,3,5}.
            TreeSet<Integer> set = new TreeSet<>();
            if (!isSelectionEmpty()) {
                for (int i : selections) {
                    set.add(i);
                }
            }
            for (int i : indices) {
                set.add(i);
            }
            setSelectedIndices(ArrayUtils.toPrimitive(set.toArray(new Integer[]{})));
        }
    }

    @Override
    public void removeSelection(int[] indices) {
        if (isSelectionEmpty() || ArrayUtils.isEmpty(indices)) {
            return;
        } else {
            // Only multi-selection models are changed here; in single-selection mode the call
            // returns with the selection as it was.
            if (!isSingleSelectionMode()) {
                TreeSet<Integer> set = new TreeSet<>();
                if (!isSelectionEmpty()) {
                    for (int i : selections) {
                        set.add(i);
                    }
                }
                // Indices that are not selected are ignored; the result stays sorted ascending,
                // and removing everything leaves an empty array.
                for (int i : indices) {
                    set.remove(i);
                }
                setSelectedIndices(ArrayUtils.toPrimitive(set.toArray(new Integer[]{})));
            }
        }
    }

    @Override
    public String valueToString(T value) {
        // Uses the value's own toString; the method is not final, so a subclass can replace it.
        return value.toString();
    }

    @Override
    public void addObserver(GeneralSelectionListEventHandler eventHandler) {
        observable.addEventHandler(eventHandler);
    }

    @Override
    public void removeObserver(GeneralSelectionListEventHandler eventHandler) {
        observable.removeEventHandler(eventHandler);
    }

    @Override
    public void dispatchEvent(GeneralSelectionListEvent event) {
        observable.dispatchEvent(event);
    }

    @Override
    public T getElementAt(int index) { return getListModel().getElementAt(index); }

    @Override
    public int getSize() { return getListModel().getSize(); }

    @Override
    public void addEventHandler(ListEventHandler eventHandler) { getListModel().addEventHandler(eventHandler); }

    @Override
    public void dispatchEvent(ListEvent event) { getListModel().dispatchEvent(event); }

    @Override
    public void removeEventHandler(ListEventHandler eventHandler) { getListModel().removeEventHandler(eventHandler); }

    @Override
    public void add(int index, T element) { getListModel().add(index, element); }

    @Override
    public boolean add(T element) { return getListModel().add(element); }

    @Override
    public boolean addAll(Collection<? extends T> collection) { return getListModel().addAll(collection); }

    @Override
    public boolean addAll(int index, Collection<? extends T> collection) { return getListModel().addAll(index, collection); }

    @Override
    public void clear() { getListModel().clear(); }

    @Override
    public boolean contains(Object o) { return getListModel().contains(o); }

    @Override
    public boolean containsAll(Collection<?> collection) { return getListModel().containsAll(collection); }

    /**
     * Equality and hashCode follow the wrapped list alone, so the selection plays no part in them.
     */
    @Override
    public boolean equals(Object o) { return getListModel().equals(o); }

    @Override
    public T get(int index) { return getListModel().get(index); }

    @Override
    public int hashCode() { return getListModel().hashCode(); }

    @Override
    public int indexOf(Object o) { return getListModel().indexOf(o); }

    @Override
    public boolean isEmpty() { return getListModel().isEmpty(); }

    @Override
    public Iterator<T> iterator() { return getListModel().iterator(); }

    @Override
    public int lastIndexOf(Object o) { return getListModel().lastIndexOf(o); }

    @Override
    public ListIterator<T> listIterator() { return getListModel().listIterator(); }

    @Override
    public ListIterator<T> listIterator(int index) { return getListModel().listIterator(index); }

    @Override
    public T remove(int index) { return getListModel().remove(index); }

    @Override
    public boolean remove(Object o) { return getListModel().remove(o); }

    @Override
    public T set(int index, T element) { return getListModel().set(index, element); }

    @Override
    public int size() { return getListModel().size(); }

    @Override
    public List<T> subList(int fromIndex, int toIndex) { return getListModel().subList(fromIndex, toIndex); }

    @Override
    public Object[] toArray() { return getListModel().toArray(); }

    @Override
    public boolean removeAll(Collection<?> collection) { return getListModel().removeAll(collection); }

    @Override
    public boolean retainAll(Collection<?> collection) { return getListModel().retainAll(collection); }

    @Override
    public <U> U[] toArray(U[] a) { return getListModel().toArray(a); }

    @Override
    public String toString() { return getListModel().toString(); }
}
