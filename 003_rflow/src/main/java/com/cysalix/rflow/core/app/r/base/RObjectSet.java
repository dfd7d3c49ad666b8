/*
 * Holds one page of R objects out of a larger listing: offset is where the page starts, size is
 * the full count, and further objects can be attached apart from the page. treeIterator walks the
 * page and every object's children depth first, reading the lists as they are at each call.
 */
package com.cysalix.rflow.core.app.r.base;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RObjectSet {

	private List<RObject> objects;
	private int offset;
	private int limit;
	private int size;
	private List<RObject> extraObjects;

	public static RObjectSet createEmptySet() {
		return new RObjectSet(new ArrayList<RObject>(0), 0, 0, 0);
	}

	public RObjectSet(List<RObject> objects, int offset, int limit, int size) {
		this.objects = objects;
		this.offset = offset;
		this.limit = limit;
		this.size = size;
	}

	public List<RObject> getObjects() {
		return objects;
	}

	public int getOffset() {
		return offset;
	}

	public int getLimit() {
		return limit;
	}

	public int getSize() {
		return size;
	}

	public boolean isLimitExceeded() {
		// More remain after this page when offset plus the loaded count is below size: offset 100,
		// 50 objects and size 180 leave 30 more, as getExceededCount reports.
		return (offset + objects.size() < size);
	}

	public int getExceededCount() {
		return Math.max(0, size - offset - objects.size());
	}

	public void addExtraObjects(List<RObject> objects) {
		// The first call copies the given list; later calls append to that copy.
		if (this.extraObjects == null)
			this.extraObjects = new ArrayList<RObject>(objects);
		else
			this.extraObjects.addAll(objects);
	}

	public List<RObject> getExtraObjects() {
		return extraObjects;
	}

	public Iterator<RObject> treeIterator() {
		return new TreeIterator();
	}

	/**
	 * Uses the deque as a stack, pushing lists in reverse so the first element comes out first:
	 * roots A and B, with A having children a1 and a2, come out as A, a1, a2, B.
	 */
	private class TreeIterator implements Iterator<RObject> {

		private ArrayDeque<RObject> deque = new ArrayDeque<RObject>();

		public TreeIterator() {
			for (int i = objects.size() - 1; i >= 0; i--)
				deque.addLast(objects.get(i));
		}

		public RObject next() {
			// On an empty deque removeLast throws NoSuchElementException, so callers check hasNext
			// first.
			RObject next = deque.removeLast();
			List<RObject> children = next.getChildren();
			if (children != null) {
				for (int i = children.size() - 1; i >= 0; i--)
					deque.addLast(children.get(i));
			}
			return next;
		}

		public boolean hasNext() {
			return !deque.isEmpty();
		}
	}
}
