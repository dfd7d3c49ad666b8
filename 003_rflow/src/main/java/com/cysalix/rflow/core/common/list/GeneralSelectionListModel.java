/*
 * Contract for a list that also keeps a selection of its indices and tells observers when it
 * changes. Items and indices are two views of the same selection; single-selection mode limits it
 * to one entry.
 */
package com.cysalix.rflow.core.common.list;

public interface GeneralSelectionListModel<T> extends ListModel<T> {

    boolean isSingleSelectionMode();
    boolean isSelectionEmpty();
    void clearSelection();

    T getSelectedItem();
    T[] getSelectedItems();
    int getSelectedIndex();
    int[] getSelectedIndices();

    void setSelectedItem(T item);
    void setSelectedItems(T[] items);
    void setSelectedIndex(int index);
    void setSelectedIndices(int[] index);

    boolean isSelected(int index);
    void addSelection(int[] indices);
    void removeSelection(int[] indices);

    String valueToString(T value);

    void addObserver(GeneralSelectionListEventHandler eventHandler);
    void removeObserver(GeneralSelectionListEventHandler eventHandler);
    void dispatchEvent(GeneralSelectionListEvent event);

}
