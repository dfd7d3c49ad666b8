package com.cysalix.rcommons.r;

import com.cysalix.rcommons.console.CommandReceiver;

/**
 * An interface describing a connection with an R application.
 */
public interface RInterface {
	/**
	 * The client that evaluates R commands for this connection.
	 */
	public RClient client();
	
	public CommandReceiver receiver();
	
}
