/*
 * Round trip for batch adding: list the candidates, show them for selection, read back the
 * selections, then apply them to a key.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.List;

public interface BatchAddSupport<T> {

    public List<T> getList(ValueMap valueMap);

    public ValueMap getViewModel(List<T> list);

    public void apply(List<T> list, Key<?> key, ValueMap viewModel);

    public List<T> getSelections(ValueMap viewModel);

}
