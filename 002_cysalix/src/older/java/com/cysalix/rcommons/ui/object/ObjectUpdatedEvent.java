/*
 * Event with no fields; ObjectView refreshes its object on receiving one.
 */
package com.cysalix.rcommons.ui.object;

import com.cysalix.rcommons.ui.event.SimpleEvent;

@SuppressWarnings("serial")
public class ObjectUpdatedEvent extends SimpleEvent {

}
