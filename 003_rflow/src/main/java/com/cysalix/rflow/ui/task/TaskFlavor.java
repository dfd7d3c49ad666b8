/*
 * Single DataFlavor that marks transfers carrying Task lists, with static helpers that read those
 * lists from a Transferable. getTasks returns null when the flavor is missing or reading fails;
 * getTasksCopied passes that null on, otherwise giving fresh copies.
 */
package com.cysalix.rflow.ui.task;

import com.cysalix.rflow.core.common.util.Utility;
import com.cysalix.rflow.core.task.Task;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

public class TaskFlavor extends DataFlavor {

	private static final TaskFlavor instance = new TaskFlavor();

	private TaskFlavor() {
		super(Task.class, "Task");
	}

	public static TaskFlavor getInstance() {
		return instance;
	}

	public static boolean isTaskFlavorSupported(Transferable transferable) {
		return transferable.isDataFlavorSupported(getInstance());
	}

	/**
	 * Any exception while reading the data is swallowed, and null is returned.
	 */
	public static List<Task> getTasks(Transferable transferable) {
		List<Task> tasks = null;

		if (isTaskFlavorSupported(transferable)) {

			try {
				tasks = Utility.cast(transferable.getTransferData(getInstance()));

			} catch (Exception e) {
				return null;
			}
		}

		return tasks;
	}

	/**
	 * Each task goes through copyTask, so the result does not share the task objects held by the
	 * transfer source; order is kept.
	 */
	public static List<Task> getTasksCopied(Transferable transferable) {
		List<Task> tasks = getTasks(transferable);

		if (tasks == null) {
			return null;
		}

		List<Task> copied = new ArrayList<Task>(tasks.size());
		for (int i = 0; i < tasks.size(); ++i) {
			copied.add(tasks.get(i).copyTask());
		}

		return copied;
	}
}
