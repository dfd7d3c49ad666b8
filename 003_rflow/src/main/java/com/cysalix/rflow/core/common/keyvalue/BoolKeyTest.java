/*
 * Tests whether a boolean key holds an expected value.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class BoolKeyTest extends BasicKeyTest {

    private boolean value;

    public BoolKeyTest(String id, boolean checkEnabled, boolean value) {
        super(id, checkEnabled);
        this.value = value;
    }

    /**
     * Skips the enabled check, so a disabled key is still tested on its stored value.
     */
    public static BoolKeyTest ignoreEnabled(BoolKey key, boolean value) {
        return new BoolKeyTest(key.getId(), false, value);
    }

    public static BoolKeyTest create(BoolKey key, boolean value) {
        return new BoolKeyTest(key.getId(), true, value);
    }

    @Override
    protected boolean disabled() {
        return !value;
    }

    @Override
    protected boolean test(ValueMap viewModel, Key<?> key) {
        return viewModel.getValue(key).equals(value);
    }

    @Override
    protected void setValue(ValueMap viewModel, Key<?> key, boolean bool) {
        viewModel.putValue(key, Boolean.valueOf(bool ? value : !value));
    }

}
