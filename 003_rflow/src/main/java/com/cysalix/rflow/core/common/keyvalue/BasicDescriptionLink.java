/*
 * Connects a set of key ids to a description provider. It reports which ids it covers and hands
 * description requests on to the provider.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.HashSet;
import java.util.Set;

public class BasicDescriptionLink implements DescriptionLink {

	private String id;
	private Set<String> idSet;
	private DescriptionProvider descriptionProvider;

	/**
	 * A single id is kept in a plain field and no set is built; any other count, including zero,
	 * goes into a set.
	 */
	public BasicDescriptionLink(DescriptionProvider descriptionProvider, String... ids) {
		if (ids.length == 1) {
			this.id = ids[0];
		} else {
			this.idSet = new HashSet<>(ids.length);
			for (String key : ids)
				this.idSet.add(key);
		}
		this.descriptionProvider = descriptionProvider;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	@Override
	public boolean contains(String checkId) {
		// With no set, the single id is compared directly, and a null id counts as matching every
		// id.
		if (idSet == null)
			return id == null || id.equals(checkId);
		return idSet.contains(checkId);
	}

	@Override
	public String getDescription(Key<?> key, Object value, ValueMap viewModel) {
		return descriptionProvider.getDescription(key, value, viewModel);
	}

}
