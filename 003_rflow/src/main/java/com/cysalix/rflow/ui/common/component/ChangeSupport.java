/*
 * Collects ChangeListeners and notifies them all with a ChangeEvent carrying a given source. The
 * factory methods return document, undoable-edit, item, action and change listeners that turn any
 * such event into one fireStateChanged call. This lets a component report edits to its fields as a
 * single change notice. The listener queue exists only while at least one listener is registered.
 */
package com.cysalix.rflow.ui.common.component;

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

/**
 * コンポーネント内容変更通知用サポートクラス。
 */
public class ChangeSupport {

	/** チェンジリスナリスト */
	private Queue<ChangeListener> listeners;

	public void addChangeListener(ChangeListener l) {
		// The queue is created lazily on first add.
		if (listeners == null) {
			// A concurrent queue lets listeners be added or removed during fireStateChanged
			// without a ConcurrentModificationException.
			listeners = new ConcurrentLinkedQueue<ChangeListener>();
		}
		// The same listener can be added twice and will then be notified twice.
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		if (listeners == null) return;
		// Removes only one occurrence of the listener.
		listeners.remove(l);
		// Dropping the empty queue lets fireStateChanged return at once.
		if (listeners.size() == 0) listeners = null;		
	}

	/**
	 * 通知処理を行う。
	 * @param source 変更を通知元。
	 */
	public void fireStateChanged(Object source) {
		if (listeners == null) return;
		// One event object is shared by every listener in this round.
		ChangeEvent e = new ChangeEvent(source);
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}

	/**
	 * Documentイベント発生を通知するListener生成。
	 */
	public DocumentListener getDocumentListener(Object src) {
		// All three document callbacks are treated alike, and the event details are discarded.
		return new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				fireStateChanged(src);
			}
			public void insertUpdate(DocumentEvent e) {
				fireStateChanged(src);
			}
			public void changedUpdate(DocumentEvent e) {
				fireStateChanged(src);
			}
		};
	}

	/**
	 * UndoableEditイベント発生を通知するListener生成。
	 */
	public UndoableEditListener getUndoableEditListener(Object src) {
		return new UndoableEditListener() {
			public void undoableEditHappened(UndoableEditEvent ev) {
				fireStateChanged(src);
			}
		};
	}

	/**
	 * ItemEventイベント発生を通知するListener生成。
	 */
	public ItemListener getItemListener(Object src) {
		return new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				fireStateChanged(src);
			}
		};
	}

	/**
	 * ActionEventイベント発生を通知するListener生成。
	 */
	public ActionListener getActionListener(Object src) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireStateChanged(src);
			}
		};
	}

	/**
	 * ChangeEventイベント発生を通知するListener生成。
	 */
	public ChangeListener getChangeListener(Object src) {
		return new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				fireStateChanged(src);
			}
		};
	}
}
