/*
 * Key-value properties of a flow node, holding a default-title flag, a custom title and an
 * appearance-group choice. getTitle yields the custom title only while the default flag is off.
 * The group is stored as a DefaultAppearanceGroup name or as "default", which reads back as null.
 * Equality compares only the effective title and group, not the raw stored values.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.node.group.AppearanceGroup;
import com.cysalix.rflow.node.group.DefaultAppearanceGroup;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.component.ObjectUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a flow node
 *
 */
public class NodeProperty extends ValueMap {

    /**
     * Choice value meaning no appearance group; getAppearanceGroup turns it into null.
     */
    private static final String GROUP_DEFAULT = "default";

    public static final BoolKey DEFAULT_TITLE;
    public static final StrKey TITLE;
    public static final ChoiceKey GROUP;

    static {
        // Defaults to true, so a new property reports no custom title.
        DEFAULT_TITLE = BoolKey.builder("default_title", "Default Title").setDefaultValue(true).build();
        TITLE = StrKey.builder("title", "Title").setKeyLink(DEFAULT_TITLE, "EDITABLE_OFF", true)
                        .setLabelPosition("none").build();

        // The "default" choice comes first, followed by one choice per DefaultAppearanceGroup,
        // named by the enum constant and shown with the group's title and icon.
        List<Choice> choices = new ArrayList<Choice>();
        choices.add(new Choice(GROUP_DEFAULT, Messages.getString("NodePropertyPanel.default")));
        for (DefaultAppearanceGroup group : DefaultAppearanceGroup.values()) {
            choices.add(new Choice(group.name(), group.getAppearanceGroup().getTitle(), group.getAppearanceGroup()
                            .getSmallIcon()));
        }
        GROUP = ChoiceKey.builder("group", "Group").setChoices(choices).setLabelPosition("none").build();
    }

    public NodeProperty() {
        registerKeys(DEFAULT_TITLE, TITLE, GROUP);
    }

    public static NodeProperty createDefaultProperty() {
        return new NodeProperty();
    }

    /**
     * Returns null while the default flag is set, even if TITLE still holds text.
     */
    public String getTitle() {
        if (getValue(DEFAULT_TITLE))
            return null;
        return getValue(TITLE);
    }

    /**
     * null switches back to the default title but keeps the old TITLE value; a non-null title
     * clears the flag and stores the text.
     */
    public void setTitle(String title) {
        if (title == null) {
            putValue(DEFAULT_TITLE, Boolean.TRUE);
        } else {
            putValue(DEFAULT_TITLE, Boolean.FALSE);
            putValue(TITLE, title);
        }
    }

    public AppearanceGroup getAppearanceGroup() {
        String key = getValue(GROUP);

        // The "default" choice maps to no group; any other value is looked up by enum name.
        if (GROUP_DEFAULT.equals(key))
            return null;

        return DefaultAppearanceGroup.getGroup(key);
    }

    /**
     * null, or a group that DefaultAppearanceGroup.valueOf does not match, is stored as "default".
     */
    public void setAppearanceGroup(AppearanceGroup group) {
        String key = GROUP_DEFAULT;
        if (group != null) {
            DefaultAppearanceGroup defaultAppearanceGroup = DefaultAppearanceGroup.valueOf(group);
            if (defaultAppearanceGroup != null) {
                key = defaultAppearanceGroup.name();
            }
        }
        putValue(GROUP, key);
    }

    @Override
    public NodeProperty copy() {
        return (NodeProperty) super.copy();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeProperty))
            return false;
        NodeProperty prop = (NodeProperty) obj;
        // Uses the effective title, so two properties with different hidden TITLE text are equal
        // while both use the default title.
        return (ObjectUtilities.equals(getTitle(), prop.getTitle()) &&
                ObjectUtilities.equals(getAppearanceGroup(), prop.getAppearanceGroup()));
    }
}
