/*
 * Builds paste text from a list of R objects. joinWith joins full or short names with a separator,
 * optionally quoting each one. columnSelection produces a data frame column-subset expression when
 * all objects are columns of the same data.frame, and null otherwise.
 */
package com.cysalix.rflow.ui.app.r.script;

import com.cysalix.rflow.core.app.r.base.RObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RObjectPasteSpecial implements PasteSpecial {

	private List<RObject> objects;

	public RObjectPasteSpecial(List<RObject> objects) {
		this.objects = objects;
	}

	private List<String> getNames(boolean fullName, boolean addCommas) {
		List<String> list = new ArrayList<String>(objects.size());
		for (RObject o : objects) {
			list.add(fullName ? o.getFullName() : o.getName(addCommas));
		}
		return list;
	}

	@Override
	public int getElementCount() {
		return objects.size();
	}

	@Override
	public String joinWith(String joinWith, String quote, boolean fullNames) {
		// Without a quote, names are requested with addCommas set. Quoted names are requested
		// without it.
		if (quote.isEmpty()) {
			return StringUtils.join(getNames(fullNames, true), joinWith);
		}

		List<String> list = getNames(fullNames, false);
		for (int i = 0; i < list.size(); i++) {
			list.set(i, quote + list.get(i) + quote);
		}

		return StringUtils.join(list, joinWith);
	}

	@Override
	public String columnSelection() {
		if (!isSiblings()) {
			return null;
		}

		RObject p = objects.get(0).getParent();
		if (!p.getClas().equals("data.frame")) {
			return null;
		}

		// For parent "df" with columns a and b this yields df[,c("a", "b")].
		return p.getFullName() + "[,c(" + joinWith(", ", "\"", false) + ")]";
	}

	private boolean isSiblings() {
		// A single object never counts as siblings, so columnSelection returns null for it.
		if (objects.size() == 1) {
			return false;
		}

		RObject p = objects.get(0).getParent();
		if (p == null) {
			return false;
		}

		for (int i = 1; i < objects.size(); i++) {
			if (!p.equals(objects.get(i).getParent())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isFullObjectNameSupported() {
		return true;
	}

	@Override
	public boolean isColumnSelectionSupported() {
		return true;
	}

}
