/*
 * Holds a function's arguments as Properties, with the defaults from the constructor's list
 * installed as the Properties fallback, so getValue returns an explicitly put value when there is
 * one and the default otherwise. paramIterator walks the default parameters in list order and then
 * every other explicitly set key, and getArgList and list build on that walk. For example, with
 * defaults x=1 and y=2 plus putArgument("y","3") and putArgument("z","4"), list(true) gives "(x=1,
 * y=3, z=4)" and list(false) gives "(y=3, z=4)".
 */
package com.cysalix.rflow.node.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 
 * 関数が持つ引数と引数のデフォルト値の組をリストにして保持する
 */
public class ArgList extends Properties {
    /**
     * The ordered default entries; it is the caller's list itself, so the iterator's remove in the
     * default phase shortens it.
     */
    private List<ArgEntry> defaultList;

    public ArgList(List<ArgEntry> defaultList) {
        Properties def = new Properties();
        for (ArgEntry entry : defaultList) {
            // Properties is a Hashtable, so a null param or value here throws
            // NullPointerException.
            def.put(entry.param, entry.value);
        }
        // Properties.getProperty falls back to this protected defaults table when a key has no
        // explicit value.
        defaults = def;
        this.defaultList = defaultList;
    }

    public String getValue(String param) {
        return super.getProperty(param);
    }

    public String getValue(String param, String defaultValue) {
        return super.getProperty(param, defaultValue);
    }

    public synchronized String putArgument(String param, String value) {
        return (String) super.setProperty(param, value);
    }

    public Map<String, String> getDefaultMap() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (ArgEntry entry : defaultList) {
            map.put(entry.param, entry.value);
        }
        return map;
    }

    /**
     * Iterates the default parameters in order, then the remaining set keys.
     */
    public Iterator<String> paramIterator() {
        return new Iterator<String>() {
            private Iterator<ArgEntry> iterator = defaultList.iterator();
            // A snapshot of the explicit keys: default params are struck from it as they are
            // returned, so a param that is both default and set appears once, and keys put after
            // the iterator was made are not visited.
            private Set<Object> keys = new HashSet<Object>(keySet());
            private Iterator<Object> keyIterator = null;

            @Override
            public boolean hasNext() {
                if (iterator.hasNext()) return true;
                // The switch to the key phase happens only here, so next must be preceded by
                // hasNext once the defaults run out.
                if (keyIterator == null) {
                    keyIterator = keys.iterator();
                }
                return keyIterator.hasNext();
            }

            @Override
            public String next() {
                if (keyIterator == null) {
                    String param = iterator.next().param;
                    keys.remove(param);
                    return param;
                } else {
                    return (String) keyIterator.next();
                }
            }

            @Override
            public void remove() {
                // In the default phase this removes from defaultList itself; in the key phase only
                // from the snapshot, leaving the Properties entry in place.
                if (keyIterator == null) {
                    iterator.remove();
                } else {
                    keyIterator.remove();
                }
            }
        };
    }

    public List<ArgEntry> getArgList() {
        List<ArgEntry> list = new ArrayList<ArgEntry>();
        for (Iterator<String> ite = paramIterator(); ite.hasNext();) {
            String param = ite.next();
            String value = getValue(param);
            list.add(new ArgEntry(param, value));
        }
        return list;
    }

    public String list(boolean withDefaults) {
        String list = "(";
        String value;
        for (Iterator<String> ite = paramIterator(); ite.hasNext();) {
            String param = ite.next();
            if (withDefaults) {
                value = getValue(param);
            } else {
                // Plain get skips the defaults table, so only explicitly put parameters are
                // listed.
                value = (String) this.get(param);
                if (value == null) {
                    continue;
                }
            }
            list += (param + "=" + value + ", ");
        }
        // Drops the trailing ", " from the last pair; with no pairs the result is "()".
        if (list.length() > 1) {
            list = list.substring(0, list.length() - 2);
        }
        list += ")";
        return list;
    }

}
