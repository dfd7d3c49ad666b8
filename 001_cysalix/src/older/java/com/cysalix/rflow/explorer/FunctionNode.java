/*
 * Tree node whose user object is its display title and that can also carry an R function name,
 * source text and an AppearanceGroup, each of which may be null. Each has method tests its field
 * for null. getFunction and getSource return new String copies or null, while getGroup returns the
 * stored group as it is. getTitle converts the user object to a string.
 */
package com.cysalix.rflow.explorer;

import com.cysalix.rflow.group.AppearanceGroup;

import javax.swing.tree.DefaultMutableTreeNode;

public class FunctionNode extends DefaultMutableTreeNode {

    private String function;
    private String source;
    private AppearanceGroup group;

    public FunctionNode(String title) {
        this(title, null, null, null);
    }

    public FunctionNode(String title, AppearanceGroup group) {
        this(title, null, null, group);
    }

    public FunctionNode(String title, String function) {
        this(title, function, null);
    }

    public FunctionNode(String title, String function, String source) {
        this(title, function, source, null);
    }

    public FunctionNode(String title, String function, String source, AppearanceGroup group) {
        super(title);
        this.function = function;
        this.source = source;
        this.group = group;
    }

    public String getTitle() {
        return getUserObject().toString();
    }

    public boolean hasFunction() {
        if (function != null) {
            return true;
        }
        return false;
    }

    public String getFunction() {
        if (hasFunction()) {
            return new String(function);
        }
        return null;
    }

    public boolean hasSource() {
        if (source != null) {
            return true;
        }
        return false;
    }

    public String getSource() {
        if (hasSource()) {
            return new String(source);
        }
        return null;
    }

    public boolean hasGroup() {
        if (group != null) {
            return true;
        }
        return false;
    }

    public AppearanceGroup getGroup() {
        return group;
    }
}
