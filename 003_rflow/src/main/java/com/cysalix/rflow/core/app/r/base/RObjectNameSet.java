/*
 * Collects object names with the search path entry each was found in, either from parallel arrays
 * of names, indexes and entry names, or from one entry name shared by all. The list can be
 * iterated, extended and sorted so that names from the first entry come first.
 */
package com.cysalix.rflow.core.app.r.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RObjectNameSet implements Iterable<RObjectName> {

	private static final Comparator<RObjectName> DEFAULT_SORTER = new DefaultSorter();
	private List<RObjectName> objectNames;

	public RObjectNameSet(String[] names, int[] searchIndexes,
			String[] searchNames) {
		// names and searchIndexes are parallel arrays and must have the same length.
		if (names.length != searchIndexes.length)
			throw new IllegalArgumentException();
		// The first entry is always renamed global and the others lose their first package:
		// prefix, so package:stats becomes stats; this rewrites the caller's array.
		searchNames[0] = "global";
		for (int i = 1; i < searchNames.length; i++)
			searchNames[i] = searchNames[i]
					.replaceFirst("package:", "");
		objectNames = new ArrayList<RObjectName>();
		// Search indexes are 1-based: index 1 maps to searchNames[0], i.e. global, and index 3 to
		// searchNames[2].
		for (int i = 0; i < names.length; i++)
			objectNames.add(new RObjectName(names[i], searchIndexes[i],
					searchNames[searchIndexes[i] - 1]));
	}

	public RObjectNameSet(String[] names, String searchName) {
		objectNames = new ArrayList<RObjectName>();
		for (int i = 0; i < names.length; i++)
			objectNames.add(new RObjectName(names[i], -1, searchName));
	}

	@Override
	public Iterator<RObjectName> iterator() {
		return objectNames.iterator();
	}

	public String[] getNames() {
		String[] names = new String[getLength()];
		for (int i = 0; i < names.length; i++)
			names[i] = objectNames.get(i).getName();
		return names;
	}

	public List<RObjectName> getObjectNames() {
		return objectNames;
	}

	public void addObjectName(RObjectName objectName) {
		objectNames.add(objectName);
	}

	public int getLength() {
		return objectNames.size();
	}

	public void sort() {
		Collections.sort(objectNames, DEFAULT_SORTER);
	}

	private static class DefaultSorter implements Comparator<RObjectName> {

		public int compare(RObjectName o1, RObjectName o2) {
			// Entries with search index 1 come first, then names in order within each group:
			// (b,1), (a,2), (c,1) sort to b, c, a.
			if (o1.getSearchIndex() == 1) {
				if (o2.getSearchIndex() != 1)
					return -1;
			} else {
				if (o2.getSearchIndex() == 1)
					return 1;
			}
			return o1.getName().compareTo(o2.getName());
		}
	}
}
