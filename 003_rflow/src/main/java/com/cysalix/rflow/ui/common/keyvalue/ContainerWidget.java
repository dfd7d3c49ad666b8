/*
 * Keeps the components added to a container widget and hands lookups, refreshes, editing and
 * search selection on to those that are Widgets. addChild records every component in one list and
 * only the Widget instances in a second list. Every traversal in this class walks that second list
 * in insertion order, so the order of addChild calls sets which child wins a key lookup or
 * receives focus first. Both lists are created on first use, so a container with no children
 * allocates nothing.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.feature.search.KeySearchResult;
import com.cysalix.rflow.core.feature.search.SearchResult;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Super class for all widget that contain other widgets.
 */
public abstract class ContainerWidget extends Widget {

    /**
     * Every component passed to addChild, Widget or not, in insertion order; null until the first
     * add.
     */
    private List<Component> components;
    /**
     * Only the Widget components from addChild, in insertion order; stays null when none were
     * added.
     */
    private List<Widget> children;

    public ContainerWidget(ValueMap valueMap, WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }


    protected void addChild(Component comp) {
        if (components == null) {
            components = new ArrayList<>();
        }
        components.add(comp);

        if (!(comp instanceof Widget)) {
            return;
        }

        if (children == null) {
            children = new ArrayList<>();
        }
        children.add((Widget) comp);
    }

    /**
     * Returns a shared empty list when nothing was added, so callers can iterate without a null
     * check.
     */
    public List<Component> getComponentChildren() {
        return components == null ? Collections.<Component>emptyList() : components;
    }

    /**
     * Unlike getComponentChildren, returns null, not an empty list, when no Widget child was
     * added.
     */
    public List<Widget> getChildren() {
        return children;
    }

    @Override
    public Widget getWidget(Key<?> key) {
        if (children != null) {
            for (Widget widget : children) {
                Widget result = widget.getWidget(key);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public void updateImmediately() {
        // Children are refreshed only while this container is displayable.
        if (children != null && isDisplayable()) {
            for (Widget widget : children) {
                widget.updateImmediately();
            }
        }
    }

    @Override
    public void updateWidget() {
        if (children != null) {
            for (Widget widget : children) {
                // Children are refreshed through updateWidgetValue, not through their own
                // updateWidget override.
                widget.updateWidgetValue();
            }
        }
    }

    @Override
    public boolean startEditing() {
        if (children == null) return false;
        for (Widget child : children) {
            // Hidden children are skipped; the first visible child that accepts editing stops the
            // search.
            if (child.isShowing() && child.startEditing()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void select(SearchResult searchResult) {
        // Only key results are routed; any other result type is ignored at this level.
        if (searchResult instanceof KeySearchResult && children != null) {
            KeySearchResult keySearchResult = (KeySearchResult) searchResult;
            for (Widget widget : children) {

                if (! (widget instanceof KeyWidget) ) {
                    // Non-key children, such as nested containers, get the whole result and look
                    // for the key themselves; they are reached only if they come before the
                    // matching key widget.
                    widget.select(searchResult);

                } else {
                    KeyWidget keyWidget = (KeyWidget) widget;
                    // A matching key widget gets the inner result, and the loop stops at the first
                    // match.
                    if (keyWidget.getKey().equals(keySearchResult.getKey())) {
                        widget.select(keySearchResult.getResult());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void clearSelection() {
        if (children == null) return;
        for (Widget child : children) {
            child.clearSelection();
        }
    }
}
