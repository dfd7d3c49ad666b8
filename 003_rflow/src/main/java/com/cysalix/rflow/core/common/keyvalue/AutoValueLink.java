/*
 * Records which key ids take part in an automatic value link and whether the link is hidden. It
 * also lazily supplies a boolean key, defaulting to true, that stores the link's on/off state.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class AutoValueLink {

	private String[] keys;
	private boolean hidden;
	private BoolKey saveKey;

	public AutoValueLink(boolean hidden, String... keys) {
		this.keys = keys;
		this.hidden = hidden;
	}

	/**
	 * Stores only the ids of the given keys, so isLinked compares plain strings.
	 */
	public AutoValueLink(boolean hidden, Key<?>... keys) {
		this.keys = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			this.keys[i] = keys[i].getId();
		this.hidden = hidden;
	}

	public String[] getKeys() {
		return keys;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isLinked(String key) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].equals(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The key is built on the first call only. A later call with a different key returns the same
	 * key, whose id came from the first one; for example, key "size" gives "size@auto".
	 */
	public BoolKey getSaveKey(Key<?> key)
	{
		if(saveKey == null)
			saveKey = BoolKey.builder(key.getId() + "@auto", "Auto Value Link")
					.setDefaultValue(true)
					.setHidden(true)
					.setNoSave(isHidden() || key.isNoSave()).build();
		return saveKey;
	}
}
