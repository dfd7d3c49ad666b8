/*
 * Passes command strings from offering threads to one polling thread. poll blocks until a command
 * arrives, waking every 50 ms to run R's idle processing. Because wait releases the monitor, offer
 * can enqueue a command and clear the empty flag meanwhile.
 */
package com.cysalix.rcommons.r;

import java.util.LinkedList;

import org.rosuda.REngine.JRI.JRIEngine;

public class RServerCommandQueue {
	private boolean queueIsEmpty = true;
	private LinkedList<String> queue = new LinkedList<String>();
	private JRIEngine jriEngine;
	
	public RServerCommandQueue(JRIEngine jriEngine){
		this.jriEngine = jriEngine;
	}
	
	public synchronized String poll(){
		String command = null;
		while( command == null){
			while(queueIsEmpty){
				try{
					wait(50);
					jriEngine.getRni().rniIdle();
				}catch (InterruptedException e) {}
				if(!queue.isEmpty()) command = queue.poll();
			}
			if(command == null && !queue.isEmpty()) command = queue.poll();
		}
		queueIsEmpty = queue.isEmpty();
		return command;
	}
	
	public synchronized void offer(String command){
		queue.offer(command);
		queueIsEmpty = false;
	}	

}
