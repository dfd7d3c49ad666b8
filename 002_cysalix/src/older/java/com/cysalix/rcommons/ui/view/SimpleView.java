/*
 * Minimal view that can't be closed, has an empty title and is keyed by itself.
 */
package com.cysalix.rcommons.ui.view;

public class SimpleView extends View {
    public Object getKey() {
        return this;
    }

    public boolean isClosable() {
        return false;
    }

    public String getTitle() {
        return "";
    }
}
