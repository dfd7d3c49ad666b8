package com.cysalix.rflow.core.common.keyvalue;

import java.util.Map;

/**
 * Base for keys whose values are structured; they have no one-line text form, so both string
 * conversions throw.
 */
public abstract class NonAtomicKey<V> extends Key<V> {
	public NonAtomicKey(String keyName, V defaultValue) {
		super(keyName, defaultValue);
	}
	
	public NonAtomicKey(String keyName, String label, V defaultValue) {
		super(keyName, label, defaultValue);
	}
	
	public NonAtomicKey(Map<?, ?> attributes) {
		super(attributes);
	}

	protected NonAtomicKey(Builder<V, ?> builder) {
		super(builder);
	}

	/**
	 * Reports false, telling callers to treat the value as structured rather than as a single text
	 * value.
	 */
	@Override
	public boolean isAtomic() {
		return false;
	}
	
	@Override
	public Object stringToValue(String text) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String valueToString(Object value) {
		throw new UnsupportedOperationException();
	}
}
