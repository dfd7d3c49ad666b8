/*
 * List contract that also sends ListEvents to observers and acts as a MutableValue, adding removal
 * of several indices at once and moving of one element.
 */
package com.cysalix.rflow.core.common.list;

import com.cysalix.rflow.core.common.keyvalue.MutableValue;
import com.cysalix.rflow.ui.common.event.Observer;

import java.util.ArrayList;
import java.util.List;

public interface ListModel<T> extends List<T>, Observer<ListEvent, ListEventHandler>, MutableValue {

    int getSize();
    T getElementAt(int index);
    void remove(int[] indices);
    void move(int fromIndex, int toIndex);

    /**
     * Groups indices into [start, end] runs of consecutive values, skipping negatives: {1,2,3,7,8}
     * gives {{1,3},{7,8}}. A run only grows when a value is one more than the last, so {3,2} gives
     * {{3,3},{2,2}}; empty input gives an empty array.
     */
    public static int[][] getIntervals(int[] a) {
        int start = -1, end = -1;
        List<int[]> temp = new ArrayList<int[]>();
        for (int i = 0; i < a.length; i++) {
            int value = a[i];
            if (value >= 0) {
                if (start == -1) {
                    start = value;
                } else if (end != value - 1) {
                    temp.add(new int[] { start, end });
                    start = value;
                }
                end = value;
            }
        }
        if (start != -1) {
            temp.add(new int[] { start, end });
        }
        return temp.toArray(new int[temp.size()][]);
    }

}
