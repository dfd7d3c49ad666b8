/*
 * Abstract error found in a flow, with a message, one of two error kinds and an icon. Two errors
 * are equal when both message and kind match, and the hash uses only the message.
 */
package com.cysalix.rflow.flow;

import com.cysalix.rflow.FileResource;
import com.cysalix.rflow.util.ObjectUtilities;

import javax.swing.Icon;

public abstract class FlowError {

	public static enum ErrorType {BOX_CONNECTION, SYNTAX}

	public abstract String getMessage();
	public abstract ErrorType getType();
	public Icon getIcon() { return FileResource.ERROR; }

	@Override
	public int hashCode() {
		return getMessage().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FlowError) {
			FlowError err = (FlowError)obj;
			if (ObjectUtilities.equals(getMessage(), err.getMessage())
					&& getType() == err.getType()) return true;
			else return false;
		}else return false;
	}

}
