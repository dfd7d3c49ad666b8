/*
 * A marker event that carries no data and is told apart only by its class.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.ui.common.event.SimpleEvent;

public class WindowSizeSetEvent extends SimpleEvent {

}
