/*
 * Syntax error whose message is the localized syntax heading, a line break and the given detail,
 * with type SYNTAX.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.resource.Messages;

public class SyntaxError extends FlowError {

	private String message;

	public SyntaxError(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return Messages.getString("Error.syntax") + "\n" + message;
	}

	@Override
	public FlowError.ErrorType getType() {
		return FlowError.ErrorType.SYNTAX;
	}
}
