/*
 * Event the factory sends whenever its classifier list may have changed.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.ui.common.event.SimpleEvent;

public class RObjectsFactoryEvent extends SimpleEvent {

}
