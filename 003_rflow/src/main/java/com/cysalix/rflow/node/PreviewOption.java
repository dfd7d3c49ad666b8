/*
 * Describes how a preview runs: either disabled, or enabled with a row count where 0 means all
 * rows, plus an optional bag of extra properties. OFF is a shared disabled instance. setNumber
 * returns a changed copy and leaves the receiver alone. Equality and hash consider only the
 * enabled flag and the number, never the properties.
 */
package com.cysalix.rflow.node;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class PreviewOption {
	public static final PreviewOption OFF = new PreviewOption();

	private boolean enabled;
	private long number;
	
	/**
	 * Null until the first setProperty call creates it.
	 */
	private Map<Object, Object> properties;

	public PreviewOption() {
		enabled = false;
	}
	
	public PreviewOption(long number) {
		enabled = true;
		// Negative counts are clamped to 0, which useAllRows treats as all rows; for example, -5
		// becomes 0.
		this.number = Math.max(0, number);
	}
	
	/**
	 * The property map is copied, so the copy and the source do not share one map, though the
	 * values inside it are shared.
	 */
	private PreviewOption(PreviewOption option) {
		enabled = option.enabled;
		number = option.number;
		if (option.properties != null) {
			properties = new HashMap<>(option.properties);
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean useAllRows() {
		return number == 0;
	}
	
	public long getNumber() {
		return number;
	}
	
	public String getNumberString() {
		return Long.toString(number);
	}
	
	public void setProperty(Object key, Object value) {
		if (properties == null) {
			properties = new HashMap<>(2);
		}
		
		properties.put(key, value);
	}
	
	public Object getProperty(Object key) {
		if (properties == null) {
			return null;
		}
		
		return properties.get(key);
	}
	
	/**
	 * Builds the copy through the private constructor, keeping the enabled flag and properties and
	 * replacing only the number.
	 */
	public PreviewOption setNumber(long number) {
		PreviewOption option = new PreviewOption(this);
		option.number = number;
		return option;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal options hash equally.
		return Objects.hash(enabled, number);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof PreviewOption)) {
			return false;
		}
		PreviewOption option = (PreviewOption)object;
		return new EqualsBuilder()
			.append(enabled, option.enabled)
			.append(number, option.number)
			.build();
	}
}
