package com.cysalix.rflow.core.app.base;

/**
 * An application area of the program (files, R, databases); see {@link Apps}.
 */
public class App {

    /**
     * All three values are fixed at construction.
     */
    private final String id;
    private final String title;
    private final String iconPath;

    /**
     * @param iconPath icon image path, relative to the icon folder
     */
    public App(String id, String title, String iconPath) {
        this.id = id;
        this.title = title;
        this.iconPath = iconPath;
    }

    public String getId() {
        return id;
    }
}
