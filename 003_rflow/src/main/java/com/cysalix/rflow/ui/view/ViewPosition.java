/*
 * Names the three layout slots a view can occupy and converts them to and from string ids.
 */
package com.cysalix.rflow.ui.view;

public enum ViewPosition {

    MAIN("main"), UPPER_LEFT("upper_left"), LOWER_LEFT("lower_left");

    private String id;

    private ViewPosition(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Matching is exact and case-sensitive, so null or unknown ids such as "Main" fall back to
     * defaultValue.
     */
    public static ViewPosition parse(String id, ViewPosition defaultValue) {
        if (id == null) {
            return defaultValue;
        }
        switch (id) {
        case "main":
            return MAIN;
        case "upper_left":
            return UPPER_LEFT;
        case "lower_left":
            return LOWER_LEFT;
        default:
            return defaultValue;
        }
    }
}
