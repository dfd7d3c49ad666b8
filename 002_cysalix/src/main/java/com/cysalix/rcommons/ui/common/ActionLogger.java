/*
 * Callback that LoggableAction hands each action to just before that action runs.
 */
package com.cysalix.rcommons.ui.common;

import javax.swing.Action;

public interface ActionLogger {
	void logAction(Action action);
}
