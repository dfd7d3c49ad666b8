/*
 * An R completion that matches only the part of the typed text after a namespace operator or after
 * the last $ or @. Its ordering puts names starting with a letter first, then sorts ascending
 * without regard to case.
 */
package com.cysalix.rflow.ui.app.r.script;

import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;

public class RCompletion extends BasicCompletion {

	public RCompletion(CompletionProvider provider, String replacementText, String shortDesc, String summary) {
		super(provider, replacementText, shortDesc, summary);
	}

	public RCompletion(CompletionProvider provider, String replacementText, String shortDesc) {
		super(provider, replacementText, shortDesc);
	}

	public RCompletion(CompletionProvider provider, String replacementText) {
		super(provider, replacementText);
	}

	/**
	 * Plain completions report that they are not functions.
	 */
	public boolean isFunction() {
		return false;
	}

	/**
	 * "::" is checked before $ and @. For example, "stats::lm" gives "lm", "pkg:::f" gives "f"
	 * because the third colon is also skipped, "df$col" gives "col" and "obj@slot" gives "slot".
	 */
	protected String replacePart(String alreadyEntered) {
		int i = alreadyEntered.indexOf("::");
		if (i >= 0) {
			int n = 2;
			if (alreadyEntered.length() > i + 2 && alreadyEntered.charAt(i + 2) == ':') {
				n = 3;
			}
			return alreadyEntered.substring(i + n);
		}
		else if ((i = alreadyEntered.lastIndexOf('$')) >= 0) {
			return alreadyEntered.substring(i + 1);
		}
		else if ((i = alreadyEntered.lastIndexOf('@')) >= 0) {
			return alreadyEntered.substring(i + 1);
		}
		else {
			return alreadyEntered;
		}
	}

	@Override
	public String getAlreadyEntered(JTextComponent comp) {
		String entered = super.getAlreadyEntered(comp);
		// Empty input is returned as is, without being trimmed.
		if (entered.equals("")) {
			return "";
		}
		else {
			return replacePart(entered);
		}
	}

	@Override
	public int compareTo(Completion arg0) {
		if (arg0 == this) {
			return 0;
		}
		Completion c1 = arg0;
		Completion c2 = this;

		String s1 = c1.toString();
		String s2 = c2.toString();

		// names starting with a letter sort first
		boolean isFirstAlpha1 = (s1.length() > 0 && Character.isLetter(s1.charAt(0)));
		boolean isFirstAlpha2 = (s2.length() > 0 && Character.isLetter(s2.charAt(0)));

		if (isFirstAlpha1 != isFirstAlpha2) {
			// When exactly one of the two names starts with a letter, that one sorts first. Here
			// -1 means this completion comes before the other.
			return isFirstAlpha2 ? -1 : 1;
		}

		// Both names are in the same group, so they sort ascending and ignore case.
		return s2.compareToIgnoreCase(s1);
	}
}
