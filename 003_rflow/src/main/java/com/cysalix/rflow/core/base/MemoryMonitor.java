/*
 * Logs JVM memory use from a daemon thread: initial heap and non-heap sizes once, then every WAIT
 * milliseconds current usage in megabytes and the heap used/max ratio.
 */
package com.cysalix.rflow.core.base;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Logger;

public class MemoryMonitor extends Thread {
	private static final Logger LOGGER = Logger.getLogger(MemoryMonitor.class
			.getName());
	/**
	 * 10240 ms, about ten seconds between reports.
	 */
	private static final int WAIT = 5120 * 2;

	public MemoryMonitor() {
		super("MemoryMonitor");
		setDaemon(true);
	}

	@Override
	public void run() {
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		MemoryUsage h = memory.getHeapMemoryUsage();
		MemoryUsage n = memory.getNonHeapMemoryUsage();
		LOGGER.info("nonheap init:" + mb(n.getInit()) + " heap init:"
				+ mb(h.getInit()) + " max:" + mb(h.getMax()));
		while (true) {
			try {
				// An interrupt only ends this sleep early; logging continues.
				Thread.sleep(WAIT);
			} catch (InterruptedException e) {
			}
			h = memory.getHeapMemoryUsage();
			n = memory.getNonHeapMemoryUsage();
			LOGGER.info("\nn used:" + mb(n.getUsed()) + "\nh used:"
					+ mb(h.getUsed()) + "\nused/max:" + per(h));
		}
	}

	private long mb(long v) {
		// Integer division truncates, e.g. 1,572,864 bytes gives 1.
		return v / 1024 / 1024;
	}

	private String per(MemoryUsage usage) {
		long max = usage.getMax();
		// getMax is -1 when no maximum is defined, making the ratio negative.
		double d = (double) usage.getUsed() / (double) max;
		// Default-locale percent format, so 0.25 prints as 25%.
		NumberFormat f = DecimalFormat.getPercentInstance();
		return f.format(d);
	}
}
