/*
 * Selection model with single-selection mode off, allowing several selected indices at once.
 */
package com.cysalix.rflow.core.common.list;

public abstract class GeneralMultiListModel<T> extends AbstractGeneralSelectionListModel<T> {

    @Override
    public boolean isSingleSelectionMode() { return false; }

}
