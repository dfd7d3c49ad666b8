/*
 * A single shared FlowError at WARNING level that reports a localized compatibility message but
 * still allows the flow to run.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.resource.Messages;

public class CompatibilityWarning implements FlowError {

	private static final CompatibilityWarning instance = new CompatibilityWarning();

	private CompatibilityWarning() {
	}

	public static CompatibilityWarning getInstance() {
		return instance;
	}

	@Override
	public String getErrorMessage() {
		return Messages.getString("Error.compatibility_warning");
	}

	@Override
	public ErrorLevel getLevel() {
		return ErrorLevel.WARNING;
	}

	@Override
	public boolean isExecutable() {
		return true;
	}
}
