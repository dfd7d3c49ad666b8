/*
 * Keeps one pool of objects per key in a single shared instance backed by an unsynchronized
 * HashMap. get hands out a pooled object or makes a new one with the given Callable, and stock
 * puts an object back into the pool for its key.
 */
package com.cysalix.rflow.ui.common.base;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This class is a manager for reusable components.
 * This class is workable only in single thread environment.
 */
@Deprecated
public class ReusableComponentManager {
	
	private static final ReusableComponentManager instance = new ReusableComponentManager();
	
	private Map<Object, Deque<Object>> map = new HashMap<>();
	
	private ReusableComponentManager() {}
	
	/**
	 * Gets the instance.
	 */
	public static ReusableComponentManager getInstance() {
		return instance;
	}
	
	/**
	 * The first get for a key fills its pool with up to 10 new objects and returns one of them;
	 * later calls on an empty pool create a new object directly and return null if the Callable
	 * throws.
	 */
	public Object get(Object sample, Callable creater) {
		Deque deque = map.get(sample);
		if (deque == null) {
			deque = init(sample, 10, creater);
		}
		if (deque.isEmpty()) {
			try {
				return creater.call();
			} catch (Exception e) {
				e.printStackTrace(); // TODO logging
				return null;
			}
		} else {
			return deque.poll();
		}
	}
	
	public void stock(Object sample, Object object) {
		Deque deque = map.get(sample);
		if (deque == null) {
			deque = new ArrayDeque<>();
			map.put(sample, deque);
		}
		deque.add(object);
	}
	
	private Deque init(Object sample, int count, Callable creater) {
		Deque deque = new ArrayDeque<>();
		for (int i = 0; i < count; i++) {
			try {
				deque.add(creater.call());
			} catch (Exception e) {
				e.printStackTrace(); // TODO logging
				break;
			}
		}
		map.put(sample, deque);
		return deque;
	}
}
