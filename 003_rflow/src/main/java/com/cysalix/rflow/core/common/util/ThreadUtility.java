/*
 * Runs tasks on one shared pool of daemon threads named Global-N.
 */
package com.cysalix.rflow.core.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class ThreadUtility {
	
	/**
	 * The SynchronousQueue stores no tasks, so each task goes to an idle thread or to a new one;
	 * threads beyond two exit after 60 idle seconds.
	 */
	private static final ExecutorService GLOBAL_SERVICE = new ThreadPoolExecutor(2,Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory("Global-%d", true));
	
	public static BasicThreadFactory threadFactory(String namingFormat, boolean isDaemon) {
		return new BasicThreadFactory.Builder()
				.namingPattern(namingFormat)
				.daemon(isDaemon)
				.build();
	}

	public static void execute(Runnable command){
		GLOBAL_SERVICE.execute(command);
	}
	
}
