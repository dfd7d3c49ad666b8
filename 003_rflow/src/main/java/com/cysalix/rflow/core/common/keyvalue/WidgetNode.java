/*
 * Base of a tree of layout descriptors: each node holds its children, a parent link, optional key
 * links, value-change handlers and a ValueMap of properties. Builders chain add, addKeys or
 * addElements, which wrap keys in KeyWidgetNode and set parent links. Some settings are resolved
 * across the tree: growY is inherited upward from descendants, and autoUpdate is looked up from
 * ancestors. Iteration covers either direct children or, through treeIterator, the whole subtree
 * in pre-order.
 */
package com.cysalix.rflow.core.common.keyvalue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class WidgetNode implements Iterable<WidgetNode> {

    /**
     * Set only by add or setParent; a null value marks the root.
     */
    private WidgetNode parent;
    private List<WidgetNode> children;
    private List<ValueChangeEventHandler> valueChangeEventHandlers;
    private List<KeyLink> keyLinks;
    /**
     * Defaults to true, so isAutoUpdate returns false only if this node and every ancestor have
     * set it to false.
     */
    private boolean autoUpdate = true;
    private boolean growY;
    private String labelPosition;
    /**
     * Created on the first setProperty or setProperties call; until then getProperty answers with
     * key defaults.
     */
    private ValueMap properties;

    public boolean isWidget() {
        return true;
    }

    /**
     * True if this node or any descendant asked to grow vertically; for example, a panel with an
     * unflagged child that has a flagged grandchild reports true.
     */
    public boolean isGrowY() {
        if (growY)
            return true;
        if (children != null) {
            for (WidgetNode child : children) {
                if (child.isGrowY())
                    return true;
            }
        }
        return false;
    }

    public WidgetNode setGrowY(boolean growY) {
        this.growY = growY;
        return this;
    }

    public int getHeight() {
        return 0;
    }

    public boolean isGrowX() {
        return true;
    }

    public int getMinWidth() {
        return 0;
    }

    public int getWidth() {
        // -1 is the base value here, unlike the 0 returned by getHeight and getMinWidth.
        return -1;
    }

    public String getLabelPosition() {
        return labelPosition;
    }

    public WidgetNode setLabelPosition(String labelPosition) {
        this.labelPosition = labelPosition;
        return this;
    }

    public void setParent(WidgetNode parent) {
        this.parent = parent;
    }

    public WidgetNode getParent() {
        return parent;
    }

    /**
     * Follows parent links upward; a node without a parent is its own root.
     */
    public WidgetNode getRoot() {
        WidgetNode result = this;
        WidgetNode p = getParent();
        while (p != null) {
            result = p;
            p = p.getParent();
        }
        return result;
    }

    public WidgetNode add(WidgetNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
        // The parent link is set after the child is added, and the child is not detached from any
        // earlier parent.
        child.setParent(this);
        return this;
    }

    public WidgetNode addKeys(Key<?>... keys) {
        for (Key<?> key : keys) {
            add(new KeyWidgetNode(key));
        }
        return this;
    }

    /**
     * Elements that are neither keys nor widget nodes are skipped silently.
     */
    public WidgetNode addElements(Object... elements) {
        for (Object element : elements) {
            if (element instanceof Key<?>) {
                add(new KeyWidgetNode((Key<?>) element));
            } else if (element instanceof WidgetNode) {
                add((WidgetNode) element);
            }
        }
        return this;
    }

    public WidgetNode addIterableElements(Iterable<?> iterableElements) {
        for (Object element : iterableElements) {
            if (element instanceof Key<?>) {
                add(new KeyWidgetNode((Key<?>) element));
            } else if (element instanceof WidgetNode) {
                add((WidgetNode) element);
            }
        }
        return this;
    }

    public int getChildCount() {
        return (children == null ? 0 : children.size());
    }

    /**
     * Out-of-range or childless lookups return null instead of throwing.
     */
    public WidgetNode getChildAt(int index) {
        if (children == null || index < 0 || index >= children.size()) {
            return null;
        } else {
            return children.get(index);
        }
    }

    public boolean isValueChangeEventHandler() {
        return valueChangeEventHandlers != null && (!valueChangeEventHandlers.isEmpty());
    }

    /**
     * When no handler has been added, a fresh empty list is returned, so adding to it registers
     * nothing; use addValueChangeEventHandler.
     */
    public List<ValueChangeEventHandler> getValueChangeEventHandlers() {
        if (valueChangeEventHandlers == null) {
            return new ArrayList<>();
        } else {
            return valueChangeEventHandlers;
        }
    }

    public void addValueChangeEventHandler(ValueChangeEventHandler handler) {
        if (valueChangeEventHandlers == null) {
            valueChangeEventHandlers = new ArrayList<ValueChangeEventHandler>();
        }
        valueChangeEventHandlers.add(handler);
    }

    public boolean isKeyLink() {
        return keyLinks != null && (!keyLinks.isEmpty());
    }

    public List<KeyLink> getKeyLinks() {
        if (keyLinks == null) {
            return new ArrayList<>();
        } else {
            return keyLinks;
        }
    }

    public boolean controlsKeyLink() {
        return false;
    }

    /**
     * Makes this node visible only when the given key's value is one of the selected strings, as
     * tested by StrKeyTest.
     */
    public WidgetNode addVisibleKeyLink(StrKey key, String... selected) {
        return addKeyLink(KeyLink.visible(StrKeyTest.create(key, selected)));
    }

    public WidgetNode addVisibleKeyLink(BoolKey key, boolean selected) {
        return addKeyLink(KeyLink.visible(BoolKeyTest.create(key, selected)));
    }

    /**
     * Links the target key to the condition that the given key holds one of the selected values;
     * the link is stored on this node, not on the target.
     */
    public WidgetNode addKeyLink(StrKey key, String targetKeyId, String... selected) {
        return addKeyLink(new KeyLink(targetKeyId, StrKeyTest.create(key, selected)));
    }

    public WidgetNode addKeyLink(BoolKey key, String targetKeyId, boolean selected) {
        return addKeyLink(new KeyLink(targetKeyId, BoolKeyTest.create(key, selected)));
    }

    public WidgetNode addKeyLink(KeyLink keyLink) {
        if (keyLinks == null) {
            keyLinks = new ArrayList<>();
        }
        keyLinks.add(keyLink);
        return this;
    }

    public WidgetNode addKeyLinks(List<KeyLink> keyLinks) {
        if (keyLinks != null) {
            for (KeyLink keyLink : keyLinks) {
                addKeyLink(keyLink);
            }
        }
        return this;
    }

    public WidgetNode setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        return this;
    }

    /**
     * Walks from this node to the root and stops at the first node with autoUpdate set; for
     * example, a child set to false under a root left at true still reports true.
     */
    public boolean isAutoUpdate() {
        WidgetNode n = this;
        while (n != null) {
            if (n.autoUpdate) {
                return true;
            }
            n = n.getParent();
        }
        return false;
    }

    /**
     * The base class only passes the call down; nodes that own text are expected to override it.
     */
    public void localize(Map<String, String> localizationProvider) {
        if (children != null) {
            for (WidgetNode child : children) {
                child.localize(localizationProvider);
            }
        }
    }

    public void localizationValues(List<String> valueList) {
        if (children != null) {
            for (WidgetNode child : children) {
                child.localizationValues(valueList);
            }
        }
    }

    /**
     * A missing translation falls back to the tag itself, so untranslated labels still show
     * something.
     */
    protected static String valueOrDefault(Map<String, String> tagToLabel, String tag) {
        String label = tagToLabel.get(tag);
        if (label == null) {
            return tag;
        } else {
            return label;
        }
    }

    public <V> WidgetNode setProperty(Key<V> key, V value) {
        if (properties == null) {
            properties = new ValueMap();
        }
        properties.putValue(key, value);
        return this;
    }

    public <V> WidgetNode setProperties(ValueMap vm) {
        if (properties == null) {
            properties = new ValueMap();
        }

        properties.putValues(vm);
        return this;
    }

    /**
     * Without a properties map the key's default is returned directly; otherwise ValueMap.getValue
     * decides.
     */
    public <V> V getProperty(Key<V> key) {
        if (properties == null) {
            return key.getDefaultValue();
        } else {
            return properties.getValue(key);
        }
    }

    @Override
    public Iterator<WidgetNode> iterator() {
        // Yields only direct children, in insertion order; remove is not supported.
        return new WidgetNodeIterator(this);
    }

    public Iterator<WidgetNode> treeIterator() {
        return new WidgetNodeTreeIterator(this);
    }

    private static class WidgetNodeIterator implements Iterator<WidgetNode> {

        private WidgetNode node;
        private int index = 0;

        public WidgetNodeIterator(WidgetNode node) {
            this.node = node;
        }

        @Override
        public boolean hasNext() {
            return index < node.getChildCount();
        }

        @Override
        public WidgetNode next() {
            WidgetNode next = node.getChildAt(index);
            index++;
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Walks this node and all descendants depth-first; for a root with children A (holding A1) and
     * B, the order is root, A, A1, B.
     */
    private static class WidgetNodeTreeIterator implements Iterator<WidgetNode> {

        private Deque<WidgetNode> stack;

        public WidgetNodeTreeIterator(WidgetNode node) {
            stack = new ArrayDeque<WidgetNode>();
            // The starting node itself is the first element returned.
            stack.add(node);
        }

        @Override
        public boolean hasNext() {
            return !stack.isEmpty();
        }

        @Override
        public WidgetNode next() {
            WidgetNode node = stack.removeLast();
            int childCount = node.getChildCount();
            // children are pushed in reverse so they come out in order (depth-first, pre-order)
            for (int i = childCount - 1; i >= 0; i--) {
                stack.addLast(node.getChildAt(i));
            }
            return node;
        }
    }

}
