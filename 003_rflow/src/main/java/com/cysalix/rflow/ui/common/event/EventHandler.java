package com.cysalix.rflow.ui.common.event;

/**
 * Marker of every event handler; each event type declares its own sub-interface with the callbacks.
 */
public interface EventHandler {
}
