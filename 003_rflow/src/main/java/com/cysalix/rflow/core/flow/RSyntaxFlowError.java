/*
 * Wraps an R syntax error message as a flow error that exposes the underlying RSyntaxError,
 * reports its message, and always allows execution.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.app.r.script.RSyntaxError;

public class RSyntaxFlowError implements FlowError {

	private RSyntaxError syntaxError;

	public RSyntaxFlowError(String errorMessage) {
		syntaxError = new RSyntaxError(errorMessage);
	}

	public RSyntaxError getRSyntaxError() {
		return syntaxError;
	}

	@Override
	public String getErrorMessage() {
		return syntaxError.getMessage();
	}

	@Override
	public boolean isExecutable() {
		return true;
	}
}
