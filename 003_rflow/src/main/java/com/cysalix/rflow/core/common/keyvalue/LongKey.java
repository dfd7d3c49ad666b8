/*
 * Atomic key for Long values. Strings convert through Long.toString and Long.valueOf, copies
 * return the same boxed value because Long is immutable, and YAML accepts any Number narrowed with
 * longValue. The builder sets a minimum width of 50.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.util.YamlEx;

public class LongKey extends AtomicKey<Long> {
	public static abstract class Builder<T extends Builder<T>> extends Key.Builder<Long, T> {
		public Builder(String keyName, String label) {
			super(keyName, label);
			setMinWidth(50);
		}
		
		@Override protected abstract T self();
		public LongKey build() {
			return new LongKey(this);
		}
	}
	
	private static class Builder2 extends Builder<Builder2> {
		public Builder2(String keyName, String lable) {
			super(keyName, lable);
		}
		
		@Override protected Builder2 self() {
			return this;
		}
	};
	
	public static Builder<?> builder(String keyName, String lable) {
		return new Builder2(keyName, lable);
	}
	
	protected LongKey(LongKey.Builder<?> builder) {
		super(builder);
	}

	@Override
	public String valueToString(Object value) {
		// The unboxing cast throws NullPointerException on null and ClassCastException on a
		// non-Long.
		return Long.toString((long)value);
	}

	@Override 
	public Object stringToValue(String text) {
		// Text that is not a decimal long throws NumberFormatException.
		return Long.valueOf(text);
	}

	@Override 
	public Long copyValue(Long value) {
		return value;
	}
	
	@Override 
	public Class<?> getJavaClass() {
		return Long.class;
	}
	
	@Override 
	public Object yamlValueToValue(YamlEx yaml, Object yamlValue) throws Exception {
		if( yamlValue instanceof  Long ) return yamlValue;
		// Other numbers are narrowed: 3.9 becomes 3, and an out-of-range BigInteger keeps only its
		// low 64 bits.
		if( yamlValue instanceof Number ) return ((Number) yamlValue).longValue();
		throw new Exception("Uncompatible value for LongKey");
	}
}
