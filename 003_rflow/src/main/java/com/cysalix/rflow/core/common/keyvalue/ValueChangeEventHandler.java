/*
 * Listener interface called with each value change event dispatched to it.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.ui.common.event.EventHandler;

public interface ValueChangeEventHandler extends EventHandler {
    void valueChanged(ValueChangeEvent event);
}
