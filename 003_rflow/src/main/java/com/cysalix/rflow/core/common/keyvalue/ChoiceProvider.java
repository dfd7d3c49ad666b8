/*
 * Supplies choices that are worked out from the current ValueMap. It tells the key whether those
 * choices carry labels or descriptions, and by default says they carry neither.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface ChoiceProvider {

	List<Choice> EMPTY = Collections.emptyList();

	List<Choice> getChoices(ValueMap values);

	public default boolean isLabel() {
		return false;
	}

	public default boolean isDescription() {
		return false;
	}

	public default boolean isExclusive() {
		return false;
	}

	public default List<Choice> toChoices(String... chs) {
		return strArrayToChoices(chs);
	}

	/**
	 * Returns the shared empty list for a null array and skips null entries, so {"a", null, "b"}
	 * gives two choices.
	 */
	public static List<Choice> strArrayToChoices(String[] chs) {
		if (chs == null) {
			return EMPTY;
		}
		List<Choice> r = new ArrayList<>(chs.length);
		for (String ch : chs) {
			if (ch != null) {
				r.add(new Choice(ch));
			}
		}
		return r;
	}

}
