/*
 * Exposes accessors for an RClient, a CommandReceiver and an RQueryQueue, with no defaults or
 * state.
 */
package com.cysalix.rflow.core.app.r.base;

import com.cysalix.rflow.core.app.r.console.CommandReceiver;
import com.cysalix.rflow.core.app.r.console.RQueryQueue;

public interface RInterface {

    public RClient client();

    public CommandReceiver receiver();
    
    public RQueryQueue queryQueue();
    
}
