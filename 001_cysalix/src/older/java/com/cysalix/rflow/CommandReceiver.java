/*
 * Hands command strings from passCommand callers to a thread blocked in waitForCommand, first in,
 * first out; the waiting thread wakes at least every 100 ms to let R idle.
 */
package com.cysalix.rflow;

import java.util.Vector;

public class CommandReceiver {
	Rflow rflow;
	Vector<String> commands = new Vector<String>();
	private boolean commandArrived = false;
	public CommandReceiver( Rflow rflow ){
		this.rflow = rflow;
	}
	public synchronized String waitForCommand(){
		while( commandArrived == false ){
			try {
				wait(100);
				//R関数や文字列テーブルの解放も同期
				if( rflow.R != null )rflow.R.rniIdle();
			} catch (InterruptedException e) {
			}
		}
		String s = null;
		if( commands.size() > 0 ){
			s = commands.elementAt(0);
			commands.removeElementAt(0);
		}
		if( commands.size() == 0 ){
			commandArrived = false;
		}
		return s;
	}
	public synchronized void passCommand(String command){
		// Passing x stores x followed by a newline.
		if( !command.endsWith("\n") )
			command += "\n";
		commandArrived = true;
		commands.add(command);
		notifyAll();
	}
}
