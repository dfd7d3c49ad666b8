package com.cysalix.rflow.core.common.keyvalue;

/**
 * ValueMap whose keys are fixed at construction; the no-argument form registers no keys.
 */
public class KeysValueMap extends ValueMap {
	private Key<?>[] keys;
	
	public KeysValueMap(Key<?>... $keys) {
		keys = $keys;
		registerKeys($keys);
	}
	
	public KeysValueMap() {
		this(new Key<?>[0]);
	}
	
	/**
	 * The copy shares the same keys array rather than cloning it.
	 */
	private KeysValueMap(KeysValueMap copiedMap) {
		super(copiedMap);
		keys = copiedMap.keys;
	}
	
	@Override 
	public ValueMap copy() {
		return new KeysValueMap(this);
	}
}
