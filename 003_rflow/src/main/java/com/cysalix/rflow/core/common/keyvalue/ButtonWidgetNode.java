/*
 * A widget node that describes a button by its title and action string. An icon path and an
 * icon-only flag are set through setters that return the node, so calls can be chained. Of its own
 * fields, only the title is offered for localization.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.List;
import java.util.Map;

public class ButtonWidgetNode extends WidgetNode {

    private String title;
    private String action;
    private String iconPath;
    private boolean iconOnly;

    public ButtonWidgetNode(String title, String action) {
        super();
        this.title = title;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public String getAction() {
        return action;
    }

    public String getIconPath() {
        return iconPath;
    }

    public boolean isIconOnly() {
        return iconOnly;
    }

    public ButtonWidgetNode setIconPath(String path) {
        this.iconPath = path;
        return this;
    }

    public ButtonWidgetNode setIconOnly(boolean iconOnly) {
        this.iconOnly = iconOnly;
        return this;
    }

    @Override
    public boolean isGrowX() {
        return false;
    }

    @Override
    public void localize(Map<String, String> map) {
        // The title is passed through valueOrDefault with the map before the superclass localizes
        // its own strings.
        title = valueOrDefault(map, title);
        super.localize(map);
    }

    @Override
    public void localizationValues(List<String> occurrences) {
        super.localizationValues(occurrences);
        occurrences.add(title);
    }

}
