/*
 * Link condition that matches one key id against a fixed boolean, satisfied when the value map
 * holds that key and its value equals the stored flag.
 */
package com.cysalix.rflow.core.common.keyvalue;

/**
 * 選択肢、あるいはありなしの値で関連を見る時に使用するクラスです。
 *
 *
 */
public class BoolKeyLink extends KeyLink {

	private String id;
	private boolean value;

	public BoolKeyLink(Key key, String message, boolean value) {
		this(key.getId(), message, value);
	}

	public BoolKeyLink(String id, String message, boolean value) {
		super(message);
		this.id = id;
		this.value = value;
	}

	@Override
	public boolean contains(String key) {
		return this.id.equals(key);
	}

	@Override
	public boolean accept(ValueMap data) {
		// An id the map does not know yields false rather than an error.
		Key k = data.getKey(this.id);
		if (k == null)
			return false;

		Object v2 = data.getValue(k);
		return v2.equals(this.value);
	}

}
