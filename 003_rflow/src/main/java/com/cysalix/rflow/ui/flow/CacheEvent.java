/*
 * A marker event with no fields of its own, which CacheHandler dispatches whenever cache state or
 * validity changes.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.ui.common.event.SimpleEvent;

public class CacheEvent extends SimpleEvent {
}
