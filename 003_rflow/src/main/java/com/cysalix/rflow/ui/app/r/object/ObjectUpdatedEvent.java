package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.ui.common.event.SimpleEvent;

/** The event of an updated object */
@SuppressWarnings("serial")
public class ObjectUpdatedEvent extends SimpleEvent {

}
