/*
 * Static helpers that build a root-first node path and join it into a dotted key or a slash
 * address. getElement resolves a list of display strings back to a node. Two helpers also check
 * whether Swing tree nodes or tree paths share a direct parent.
 */
package com.cysalix.rflow.core.common.tree;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

public class TreeUtility {
    public static GeneralTreeNode[] getPath(GeneralTreeNode start) {
        Deque<GeneralTreeNode> path = new ArrayDeque<>();
        path.add(start);
        GeneralTreeNode node = start;
        while (node.getParent() != null) {
            node = node.getParent();
            path.addFirst(node);
        }

        return path.toArray(new GeneralTreeNode[path.size()]);
    }

    public static String getKey(GeneralTreeNode start) {
        // Joining uses each node's toString. For the eager node class that is the name, so a root
        // "a" with a child "b" gives "a.b". getAddress would give "a/b".
        return StringUtils.join(getPath(start), ".");
    }

    public static String getAddress(GeneralTreeNode start) {
        return StringUtils.join(getPath(start), "/");
    }

    public static GeneralTreeNode getElement(String[] keys, GeneralTreeNode from) {
        Deque<GeneralTreeNode> path = new ArrayDeque<>();
        // The first key must equal the start node's display string. An empty keys array fails here
        // with ArrayIndexOutOfBoundsException.
        if (!from.getDisplayString().equals(keys[0]))
            return null;
        path.add(from);
        GeneralTreeNode child = from;
        // Each level takes the first child whose display string matches. For keys ["a", "b", "c"],
        // a match at level i leaves i + 1 nodes in the path.
        loop: for (int i = 1; i < keys.length; i++) {
            String key = keys[i];
            for (int j = 0; j < child.getChildCount(); j++) {
                GeneralTreeNode current = child.getChildAt(j);
                if (current.getDisplayString().equals(key)) {
                    path.add(current);
                    child = current;
                    continue loop;
                }
            }
            // A size of i or less means no child matched at level i, so the lookup fails.
            if (path.size() <= i)
                return null;
        }

        return path.getLast();
    }

    public static boolean isSiblings(TreeNode[] path) {
        // Fewer than two entries count as siblings.
        if (path.length < 2)
            return true;

        int i = 0;
        // Every later entry's parent is compared with equals against the first entry's parent.
        TreeNode parent = path[i++].getParent();
        while (i < path.length) {
            if (!parent.equals(path[i].getParent()))
                return false;
            i++;
        }
        return true;
    }

    public static boolean isSiblings(TreePath[] path) {
        if (path.length < 2)
            return true;

        int i = 0;
        TreePath checked = path[0];
        // A path with one component is a root and has no parent, so it never counts as a sibling.
        if (checked.getPathCount() == 1)
            return false;
        TreePath parent = path[i++].getParentPath();
        // Only the direct parent object is compared, not the whole parent path.
        Object lastParent = parent.getLastPathComponent();
        while (i < path.length) {
            checked = path[i];
            if (checked.getPathCount() == 1)
                return false;
            parent = checked.getParentPath();
            if (!lastParent.equals(parent.getLastPathComponent()))
                return false;
            i++;
        }
        return true;
    }

}
