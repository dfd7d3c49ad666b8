package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.node.PreviewOption;

/**
 * Gets preview value.
 * @param <T> value type
 */
public interface PreviewFunction<T> {

    /**
     * Gets a value for preview.
     * @param value current value
     * @param valueMap value map
     * @param option options
     * @return preview value
     */
    T apply(T value, ValueMap valueMap, PreviewOption option);
}
