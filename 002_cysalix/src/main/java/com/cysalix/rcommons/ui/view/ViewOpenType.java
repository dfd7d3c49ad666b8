/*
 * Three ways a view can be opened; the enum itself carries no behaviour.
 */
package com.cysalix.rcommons.ui.view;

public enum ViewOpenType {
    OPEN,
    OPEN_NEW,
    OPEN_ALWAYS_NEW
}
