/*
 * Defines a key holding a Double. It converts to and from strings with Double's own methods and
 * accepts any YAML number. Its builder gives a minimum width of 50.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.util.YamlEx;

public class DoubleKey extends AtomicKey<Double> {

	public DoubleKey(String id, String title, double defaultValue) {
		super(id, title, defaultValue);
	}

	protected DoubleKey(Builder<?> builder) {
		super(builder);
	}

	public static Builder<?> builder(String id, String title) {
		return new Builder2(id, title);
	}

	@Override
	protected String getYamlType() {
		return "double";
	}

	@Override
	public String valueToString(Object value) {
		return Double.toString((double) value);
	}

	@Override
	public Object stringToValue(String value) {
		return Double.valueOf(value);
	}

	@Override
	public Object yamlValueToValue(YamlEx yaml, Object yamlValue) throws Exception {
		// A YAML integer such as 3 is widened to 3.0. A non-numeric value raises an exception.
		if (yamlValue instanceof Double) {
			return yamlValue;
		}
		if (yamlValue instanceof Number) {
			return ((Number) yamlValue).doubleValue();
		}
		throw new Exception("Uncompatible value for DoubleKey");
	}

	/**
	 * Double is immutable, so sharing the same instance is enough.
	 */
	@Override
	public Double copyValue(Double value) {
		return value;
	}

	@Override
	public Class<?> getJavaClass() {
		return Double.class;
	}

	private static class Builder2 extends Builder<Builder2> {

		public Builder2(String id, String title) {
			super(id, title);
		}

		@Override
		protected Builder2 self() {
			return this;
		}

	}

	public static abstract class Builder<T extends Builder<T>> extends Key.Builder<Double, T> {

		public Builder(String id, String title) {
			super(id, title);
			this.setMinWidth(50);
		}

		@Override
		protected abstract T self();

		public DoubleKey build() {
			return new DoubleKey(this);
		}

	}
}
