/*
 * Single-method contract for objects that can be asked to refresh themselves.
 */
package com.cysalix.rflow.ui.common.component;

public interface Refreshable {

    public void refresh();

}
