/*
 * Callback that records a Swing action when it is performed.
 */
package com.cysalix.rflow.ui.common.component;

import javax.swing.Action;

public interface ActionLogger
{
	public void logAction(Action action);
}
