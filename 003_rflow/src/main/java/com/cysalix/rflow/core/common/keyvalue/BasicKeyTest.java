/*
 * A condition on one key's value, where the key is found by id in the view model. accept first
 * checks that the key is enabled when asked to, returning disabled() if it is not, and otherwise
 * delegates to the subclass's test. contains reports which key ids the result depends on,
 * including the ids reached through the key's links when the enabled state is checked.
 */
package com.cysalix.rflow.core.common.keyvalue;

public abstract class BasicKeyTest implements KeyTest {

	private String id;
	private boolean checkEnabled;

	private Key<?> key;

	public BasicKeyTest(String id, boolean checkEnabled) {
		this.id = id;
		this.checkEnabled = checkEnabled;
	}

	/**
	 * The key is looked up once and cached, so later calls reuse it even with a different view
	 * model.
	 */
	private Key<?> getKey(ValueMap viewModel) {
		if (key == null) {
			key = viewModel.getKey(id);
		}
		return key;
	}

	@Override
	public boolean contains(ValueMap viewModel, String checkId) {
		if (!checkEnabled) {
			return id.equals(checkId);
		}
		if (id.equals(checkId)) {
			return true;
		}
		// The enabled state may also depend on the key's links
		Key<?> key = getKey(viewModel);
		if (key != null && key.isKeyLink()) {
			for (KeyLink keyLink : key.getKeyLinks()) {
				if (keyLink.contains(viewModel, checkId)) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean accept(ValueMap viewModel) {
		Key<?> key = getKey(viewModel);
		// An id that is missing from the view model makes the test fail rather than throw.
		if (key == null) {
			return false;
		}
		if (checkEnabled && !viewModel.isEnabled(key))
			return disabled();
		return test(viewModel, key);
	}

	protected abstract boolean disabled();

	protected abstract boolean test(ValueMap viewModel, Key<?> key);

	public void setValue(ValueMap viewModel, boolean bool) {
		setValue(viewModel, key, bool);
	}

	protected abstract void setValue(ValueMap viewModel, Key<?> key, boolean bool);

}
