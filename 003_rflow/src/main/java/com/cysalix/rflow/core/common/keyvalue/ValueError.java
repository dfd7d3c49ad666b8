/*
 * Describes a validation message with a numeric severity, an optional key and an optional parent
 * and child tree. It also offers default helpers for level tests, the outermost key and a
 * localized level title.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.resource.Messages;

import java.util.Comparator;
import java.util.List;

public interface ValueError {
    public static final int ALL = 0;
    public static final int INFO = 1;
    public static final int NOTICE = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;

    /**
     * Sorts by descending level, so errors come first, then warnings, then lower levels.
     */
    public static final Comparator<ValueError> LEVEL_COMPARATOR = new Comparator<ValueError>() {
        @Override
        public int compare(ValueError arg0, ValueError arg1) {
            return Integer.compare(arg1.getLevel(), arg0.getLevel());
        }
    };

    public int getLevel();

    public String getMessage(boolean full, boolean highlight);

    public Key<?> getKey();
    public boolean isContainer();
    public List<ValueError> getChildren();

    public ValueError getParent();
    public void setParent(ValueError parent);

    public boolean isHighPriority();

    default boolean isError() {
        return getLevel() == ERROR;
    }

    default boolean isWarning() {
        return getLevel() == WARNING;
    }

    /**
     * Walks up to the root and returns the outermost non-null ancestor key, or the error's own key
     * if no ancestor has one. With own key A, a parent with no key and a grandparent with key C,
     * the result is C.
     */
    default Key<?> getParentKey() {
        Key<?> key = getKey();

        for (ValueError parent = getParent(); parent != null; parent = parent.getParent()) {
            Key<?> k = parent.getKey();
            if (k != null) {
                key = k;
            }
        }

        return key;
    }

    /**
     * NOTICE, INFO, ALL and any unknown level share the info title.
     */
    default String getLevelName() {
        switch (getLevel()) {
        case WARNING:
            return Messages.getString("Error.title.warning");
        case ERROR:
            return Messages.getString("Error.title.error");
        case NOTICE:
        case INFO:
        case ALL:
        default:
            return Messages.getString("Message.log.info");
        }
    }
}
