/*
 * Wraps a ValueError as a FlowError that takes its message from the value error and always reports
 * itself as executable.
 */
package com.cysalix.rflow.core.flow;

import com.cysalix.rflow.core.common.keyvalue.ValueError;

/**
 * 実行可能なエラーをさす値エラー実装
 */
public class ValueFlowError implements FlowError {

	private ValueError valueError;

	public ValueFlowError(ValueError valueError) {
		this.valueError = valueError;
	}

	@Override
	public String getErrorMessage() {
		return valueError.getMessage(true, false);
	}

	@Override
	public boolean isExecutable() {
		return true;
	}
}
