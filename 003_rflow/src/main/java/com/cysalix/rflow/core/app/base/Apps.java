/*
 * Keeps a fixed registry of three apps (file, R and DB) in that order, and lets callers list them
 * or look one up by id.
 */
package com.cysalix.rflow.core.app.base;

import java.util.ArrayList;
import java.util.List;

public class Apps {
    private static List<App> appList = new ArrayList<>();

    public static final App FILE = new App("file", "File", "16/folders.png");

    public static final App R = new App("r", "R", "16/rflow_16.png");

    public static final App DB = new App("db", "DB", "16/database.png");

    static {
        appList.add(FILE);

        appList.add(R);

        appList.add(DB);
    }

    public static List<App> getApps() {
        return new ArrayList<App>(appList);
    }

    /**
     * Does a linear scan by id and returns null when no registered app matches.
     */
    public static App get(String id) {
        for (App app : appList) {
            if (app.getId().equals(id)) return app;
        }
        return null;
    }
}
