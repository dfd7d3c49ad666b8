/*
 * Keeps a fixed-size ring of R workspace snapshots for undo and redo, each stored under .UNDO_ENV
 * as an environment named "a" plus a two-digit slot index, next to the Task saved in that slot.
 * save copies the global bindings into the cursor's slot, undo steps the cursor back and restores
 * that slot into .GlobalEnv, and redo steps it forward. The first undo of a run also keeps the
 * live workspace as "b00" so the last redo can bring it back; clearUndoing drops it when the run
 * ends. State is held by the single static instance.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.task.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages Undo/Redo stack using native R functions. This class should be used in the main R session
 * ({@code .GlobalEnv}) only. It uses a global environment '.UNDO_ENV' which stores objects and
 * commands for undo operation.
 */
@Deprecated
public class RUndoManager implements PropertyChangeListener {
	private static RUndoManager instance = new RUndoManager();

	/**
	 * Pads slot indexes to two digits, so slot 2 is stored as "a02".
	 */
	private static final NumberFormat NUMBER_FORMAT = new DecimalFormat("00");

	private int maxSize = 3;
	private boolean full = false;
	private boolean cursorAtEnd = true;
	/**
	 * start is the oldest used slot and end is one past the newest, so equal values mean either
	 * empty or full, which the full flag tells apart.
	 */
	private int start = 0, end = 0;
	private int cursor = 0;
	private boolean undoing = false;

	/**
	 * Filled with nulls in the constructor so that set can address every slot index.
	 */
	private List<Task> histories = new ArrayList<>(maxSize);

	private RUndoManager() {
		for (int i = 0; i < maxSize; ++i) {
			histories.add(null);
		}
	}

	public static RUndoManager getInstance() {
		return instance;
	}

	// return size of full buffer
	private int size() {
		if (end < start) {
			// Wrapped case: with maxSize 3, start 2 and end 1 the ring holds slots 2 and 0, so 3 -
			// 2 + 1 = 2.
			return maxSize - start + end;
		}
		if (end == start) {
			return (full) ? maxSize : 0;
		}
		return end - start;
	}

	// return size of current buffer
	private int cursorSize() {
		// Counts the snapshots from start up to the cursor, which is how many undos are still
		// possible.
		if (cursorAtEnd) {
			return size();
		}
		if (cursor < start) {
			return maxSize - start + cursor;
		}
		if (cursor == start) {
			return 0;
		}
		return cursor - start;
	}

	public void save(Task task) {
		if (!isUndoEnabled()) {
			return;
		}

		// overwrite entire buffer if full with main cursor at end
		if (cursorAtEnd && full) {
			// When every slot is used, the oldest slot is dropped so the write below can reuse it;
			// for example, start 0, end 0 and full move start to 1.
			start = increment(start);
		}
		// overwrite redo buffer
		save("a" + NUMBER_FORMAT.format(cursor));
		// The task shares its snapshot's slot index so redo can return it.
		histories.set(cursor, task);

		if (cursorAtEnd) {
			// end only advances when appending at the tail; after an undo, the write replaces the
			// slot at the cursor and end stays where it is.
			end = increment(end);
		}

		cursor = increment(cursor);
		if (end == start) {
			full = true;
		}
		if (cursor == end) {
			cursorAtEnd = true;
		}
		// A new save ends any undo run.
		clearUndoing();
	}

	private void save(String command) {
		// ls(.GlobalEnv) skips names that start with a dot by default, so .UNDO_ENV is not copied
		// into its own snapshot.
		String script = "{" + "assign(\""
				+ command
				+ "\", new.env(), envir = .UNDO_ENV);"
				+ "invisible(lapply("
				+ "ls(.GlobalEnv), function(x){assign(x, .GlobalEnv[[x]], envir = .UNDO_ENV$" + command + ")}))"
				+ "}";
		R.client().silentIdleEval(script);

	}

	public boolean canUndo() {
		return isUndoEnabled() && cursorSize() > 0;
	}

	public void undo() {
		if (!canUndo()) {
			return;
		}

		// Only the first undo of a run stores the live workspace; a later undo would replace it
		// with an already restored state.
		if (!undoing) {
			save("b" + NUMBER_FORMAT.format(0));
		}
		cursor = decrement(cursor);
		cursorAtEnd = false;
		undoing = true;
		restore("a" + NUMBER_FORMAT.format(cursor));

		R.client().fireItemStructureChanged();
	}

	public boolean canRedo() {
		return isUndoEnabled() && !cursorAtEnd;
	}

	public Task redo() {
		if (!canRedo()) {
			return null;
		}
		Task task = histories.get(cursor);
		cursor = increment(cursor);
		// Stepping onto end means moving past the newest snapshot, so the pre-undo workspace in
		// b00 is restored instead of a slot.
		if (cursor == end) {
			restore("b" + NUMBER_FORMAT.format(0));
			cursorAtEnd = true;
			clearUndoing();
		} else {
			restore("a" + NUMBER_FORMAT.format(cursor));
		}
		R.client().fireItemStructureChanged();
		return task;
	}

	private void restore(String command) {
		String script = "{"
				+ "rm(list = ls());"
				+ "invisible(lapply(ls(.UNDO_ENV$"
				+ command
				+ "), function(x){assign(x, .UNDO_ENV$"
				+ command + "[[x]], envir = .GlobalEnv)}))"
				+ "}";
		R.client().silentIdleEval(script);
	}

	private void clearUndoing() {
		if (!undoing) {
			return;
		}
		undoing = false;
		String script = "rm(\"b" + NUMBER_FORMAT.format(0) + "\", envir = .UNDO_ENV)";
		R.client().silentIdleEval(script);
	}

	public void clear() {
		R.client().silentIdleEval("rm(list = ls(envir = .UNDO_ENV), envir = .UNDO_ENV)");
		start = 0;
		end = 0;
		cursor = 0;
		full = false;
		cursorAtEnd = true;
		undoing = false;
		for (int i = 0; i < maxSize; ++i) {
			histories.set(i, null);
		}
	}

	private int increment(int i) {
		// With maxSize 3, increment(2) gives 0 and decrement(0) gives 2.
		if (++i >= maxSize) {
			i = 0;
		}
		return i;
	}

	private int decrement(int i) {
		if (--i < 0) {
			i = maxSize - 1;
		}
		return i;
	}

	private boolean isUndoEnabled() {
		return false;
	}

	private void refresh() {
		if (!isUndoEnabled()) {
			clear();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		refresh();
	}

}
