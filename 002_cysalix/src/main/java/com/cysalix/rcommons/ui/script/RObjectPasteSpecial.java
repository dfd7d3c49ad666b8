/*
 * Turns a list of R objects into paste text. Their names are joined with a separator and optional
 * quotes. When all the objects share one data.frame parent, it can instead build a column-subset
 * expression on that parent.
 */
package com.cysalix.rcommons.ui.script;

import com.cysalix.rcommons.r.RObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RObjectPasteSpecial implements PasteSpecial {
    /**
     * The objects to paste; every method reads this list in its given order and never changes it.
     */
    private List<RObject> objects;

    public RObjectPasteSpecial(List<RObject> objects) {
        this.objects = objects;
    }


    /**
     * A new list is built on each call, so joinWith can overwrite its entries in place.
     */
    private List<String> getNames(boolean fullObjectName) {
        List<String> names = new ArrayList<>(objects.size());
        for (RObject obj : objects) {

            names.add(fullObjectName ? obj.getFullName() : obj.getName());
        }
        return names;
    }

    @Override
    public int getElementCount() {
        return objects.size();
    }


    @Override
    public String joinWith(String sep, String quote, boolean fullObjectName) {
        // An empty quote string skips the wrapping loop and joins the bare names.
        if (quote.isEmpty())
            return StringUtils.join(getNames(fullObjectName), sep);
        else {
            List<String> values = getNames(fullObjectName);
            for (int i = 0; i < values.size(); i++) {
                values.set(i, quote + values.get(i) + quote);
            }
            return StringUtils.join(values, sep);
        }
    }

    @Override
    public String columnSelection() {
        // Column selection needs at least two objects with one common parent; otherwise null tells
        // the caller the option does not apply.
        if (!isSiblings())
            return null;

        RObject parent = objects.get(0).getParent();

        if (!parent.getClas().equals("data.frame"))
            return null;

        // Uses short names, quoted and comma-separated; for columns a and b of a parent whose full
        // name is df this yields df[,c("a", "b")].
        return parent.getFullName() + "[,c(" + joinWith(", ", "\"", false) + ")]";
    }

    private boolean isSiblings() {

        // A single object is never treated as having siblings, so column selection always needs
        // two or more.
        if (objects.size() == 1)
            return false;

        RObject parent = objects.get(0).getParent();

        if (parent == null)
            return false;

        // Every later object's parent is compared with equals against the first object's parent.
        for (int i = 1; i < objects.size(); i++) {
            if (!parent.equals(objects.get(i).getParent()))
                return false;
        }

        return true;

    }


    @Override
    public boolean isFullObjectNameSupported() {
        return true;
    }

    @Override
    public boolean isColumnSelectionSupported() {
        return true;
    }
}
