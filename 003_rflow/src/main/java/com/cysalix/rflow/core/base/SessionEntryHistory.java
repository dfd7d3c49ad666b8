/*
 * Keeps at most ten session entries in insertion order. Adding beyond the limit evicts and
 * disposes the oldest entries, and iteration runs from newest to oldest.
 */
package com.cysalix.rflow.core.base;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * This class represents a history of the session entries.
 * 
 */
public class SessionEntryHistory {

    private int limit = 10;

    private Deque<SessionEntry> entries = new ArrayDeque<SessionEntry>();

    public SessionEntryHistory() {
    }

    public void add(SessionEntry entry) {
        entries.addLast(entry);

        while (entries.size() > limit) {
            entries.removeFirst().dispose();
        }
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public Iterator<SessionEntry> entriesIterator() {
        return entries.descendingIterator();
    }

    /**
     * Removes only the first equal entry and does not dispose it, unlike eviction and removeAll.
     */
    public void remove(SessionEntry sessionEntry) {
        entries.remove(sessionEntry);
    }

    public void removeAll() {
        Iterator<SessionEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            SessionEntry entry = iterator.next();
            entry.dispose();
            iterator.remove();
        }
    }
}
