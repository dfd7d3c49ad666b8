/*
 * Queues command strings for R: offer adds one from any thread, and poll blocks until one is
 * there, keeping R busy with idle processing while it waits. Both methods lock the queue's
 * monitor, and queueIsEmpty follows the queue's state so waiting can start without looking at the
 * queue.
 */
package com.cysalix.rflow.core.app.r.base;

import java.util.ArrayDeque;
import java.util.Queue;

import org.rosuda.REngine.JRI.JRIEngine;

public class RServerCommandQueue {

	private boolean queueIsEmpty = true;
	private Queue<String> queue = new ArrayDeque<String>();
	private JRIEngine jriEngine;

	public RServerCommandQueue(JRIEngine jriEngine) {
		this.jriEngine = jriEngine;
	}

	public synchronized String poll() {
		String command = null;
		while (command == null) {
			while (queueIsEmpty) {
				try {
					// wait releases the monitor so offer can add a command during the 50 ms, and
					// rniIdle lets R handle events between waits.
					wait(50);
					jriEngine.getRni().rniIdle();
				} catch (InterruptedException e) {
				}
				if (!queue.isEmpty())
					command = queue.poll();
			}
			// commands queued before this call are taken here
			if (command == null && !queue.isEmpty())
				command = queue.poll();
		}
		// Kept in step with the queue so the next poll only waits when nothing is left.
		queueIsEmpty = queue.isEmpty();
		return command;
	}

	public synchronized void offer(String command) {
		queue.offer(command);
		queueIsEmpty = false;
	}
}
