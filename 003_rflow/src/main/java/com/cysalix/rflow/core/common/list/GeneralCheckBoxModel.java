/*
 * Fixes single-selection mode off, so the selection may hold many indices.
 */
package com.cysalix.rflow.core.common.list;

public abstract class GeneralCheckBoxModel<T> extends AbstractGeneralSelectionListModel<T> {

    @Override
    public boolean isSingleSelectionMode() {
        return false;
    }

}
