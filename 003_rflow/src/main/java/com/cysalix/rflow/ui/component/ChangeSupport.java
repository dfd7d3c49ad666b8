/*
 * Holds a set of ChangeListeners and sends one ChangeEvent to all of them. It also hands out
 * adapters that turn document, undoable-edit, item, action and change events into that same
 * notification with a fixed source. The queue is created on the first add and dropped when the
 * last listener is removed, so firing with no listeners returns at once.
 */
package com.cysalix.rflow.ui.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

public class ChangeSupport {
    private Queue<ChangeListener> listeners;

    public void addChangeListener(ChangeListener listener) {
        if (listeners == null) {
            this.listeners = new ConcurrentLinkedQueue<ChangeListener>();
        }
        // Duplicates are kept, so a listener added twice is notified twice per fire, and each
        // remove call takes out only one occurrence.
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.size() == 0) {
            // Dropping the empty queue lets fireStateChanged take its early return instead of
            // building an event for nobody.
            listeners = null;
        }
    }

    public void fireStateChanged(Object source) {
        if (listeners == null) {
            return;
        }
        ChangeEvent e = new ChangeEvent(source);
        // The concurrent queue's iterator tolerates listeners being added or removed from inside
        // stateChanged without a ConcurrentModificationException.
        for (ChangeListener l : listeners) {
            l.stateChanged(e);
        }
    }

    public DocumentListener getDocumentListener(
            final Object source) {
        // Each adapter discards the incoming event, so listeners learn only the source given here,
        // whatever kind of edit occurred.
        return new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                fireStateChanged(source);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                fireStateChanged(source);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                fireStateChanged(source);
            }
        };
    }

    public UndoableEditListener getUndoableEditListener(
            final Object source) {
        return new UndoableEditListener() {
            @Override
            public void undoableEditHappened(UndoableEditEvent e) {
                fireStateChanged(source);
            }
        };
    }

    public ItemListener getItemListener(final Object source) {
        return new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                fireStateChanged(source);
            }
        };
    }

    public ActionListener getActionListener(final Object source) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireStateChanged(source);
            }
        };
    }

    public ChangeListener getChangeListener(final Object source) {
        return new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                fireStateChanged(source);
            }
        };
    }
}
