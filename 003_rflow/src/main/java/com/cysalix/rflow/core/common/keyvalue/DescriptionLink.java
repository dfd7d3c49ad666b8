/*
 * A description source that can say whether it is constant and can match text.
 */
package com.cysalix.rflow.core.common.keyvalue;

public interface DescriptionLink extends DescriptionProvider {

	public boolean contains(String text);

	public boolean isConstant();

	public default String getConstantDescription() {
		if (!isConstant()) {
			throw new UnsupportedOperationException("Available only if constant");
		}
		// Only a constant link may be asked without a referred key, value or map, so nulls are
		// passed.
		return getDescription(null, null, null);
	}

}
