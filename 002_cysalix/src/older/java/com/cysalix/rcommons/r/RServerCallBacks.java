/*
 * Serves as R main-loop callbacks that forward console output, busy state and console reads to a
 * remote client over Thrift; the message, file-chooser and history callbacks do nothing. A console
 * read runs the blocking Thrift call on a pool thread while the R thread loops in idleLoop, so R
 * keeps handling idle events until the reply arrives.
 */
package com.cysalix.rcommons.r;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.thrift.TException;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;
import org.rosuda.REngine.JRI.JRIEngine;

public class RServerCallBacks implements RMainLoopCallbacks {
	
	private ExecutorService executorService = Executors.newCachedThreadPool();
	private RClientThrift.Client client;
	private JRIEngine engine;
	
	public RServerCallBacks(RClientThrift.Client client, JRIEngine engine){
		this.client = client;
		this.engine = engine;
	}

	@Override
	public void rWriteConsole(Rengine re, String text, int oType) {
		try {
			client.rWriteConsole(text, oType);
		} catch (TException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void rBusy(Rengine re, int which) {
		try {
			client.rBusy(which);
		} catch (TException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A single shared task: each read overwrites its prompt and flags, so reads must not overlap.
	 */
	private ReadConsole readConsole = new ReadConsole();
	@Override
	public String rReadConsole(Rengine re, String prompt, int addToHistory) {		
		try {
			readConsole.prompt = prompt;
			readConsole.addToHistory = addToHistory;
			readConsole.callIsDone = false;
			Future<String> f = executorService.submit(readConsole);
			idleLoop();
			// f.get yields the remote reply or rethrows its failure, in which case a newline is
			// returned as the console input.
			return f.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "\n";
	}	
	
	// keeps R responsive while waiting for the remote console input
	private synchronized void idleLoop(){
		// Rechecks every 50 ms; wakeup sets the flag and calls notifyAll, which ends the wait
		// early.
		while(!readConsole.callIsDone){
			try {
				wait(50);
				int lock = engine.tryLock();
				if(lock != 0){
					engine.getRni().rniIdle();
				}
				engine.unlock(lock);
			} catch (InterruptedException e) {}
		}
	}
	
	private synchronized void wakeup(){
		readConsole.callIsDone = true;
		notifyAll();
	}

	private class ReadConsole implements Callable<String>{		
		String prompt;
		int addToHistory;
		boolean callIsDone;
		
		@Override
		public String call() throws Exception {
			try{
				String reply =  client.rReadConsole(prompt, addToHistory);
				return reply;
			}finally{
				// Runs in finally, so the idle loop ends even when the remote call throws.
				wakeup();
			}
		}		
	}
	
	
	@Override
	public void rShowMessage(Rengine re, String message) {		
	}

	@Override
	public String rChooseFile(Rengine re, int newFile) {
		return null;
	}

	public void rFlushConsole(Rengine re) {		
	}

	@Override
	public void rSaveHistory(Rengine re, String filename) {
	}

	@Override
	public void rLoadHistory(Rengine re, String filename) {		
	}

}
