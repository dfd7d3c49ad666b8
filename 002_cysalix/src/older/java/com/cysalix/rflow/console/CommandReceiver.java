/*
 * Queues commands for a consumer thread. passCommand flattens a command tree into a FIFO queue,
 * placing children before their parent. waitForCommand blocks until something is queued and
 * returns the next command that has text to run. Both use the object's monitor; the timed wait
 * releases it, so producers can enqueue while a consumer waits.
 */
package com.cysalix.rflow.console;

import com.cysalix.rflow.Rflow;

import java.util.LinkedList;
import java.util.Queue;

public class CommandReceiver {

	private Rflow rflow;
	private Queue<Command> commands;
	private boolean commandArrived;

	
	/**
	 * コンストラクタ
	 * @param rflow 
	 */
	public CommandReceiver(Rflow rflow) {
		this.rflow = rflow;
		this.commands = new LinkedList<>();
		this.commandArrived = false;
	}

	
	/**
	 * キューに登録されたコマンドを取得<br>
	 * キューに登録されたコマンドがない場合、command登録まで待機
	 * @return キューに登録されたコマンド
	 */
	public synchronized Command waitForCommand() {
		while (!commandArrived) {
			try {
				wait(50);
				rflow.R.rniIdle();
			} catch (InterruptedException e) {
			}
		}
		Command c = null;
		if (!commands.isEmpty()) {
			c = commands.poll();
		}
		if (commands.isEmpty()) {
			commandArrived = false;
		}
		//実行する文字列を持たないコマンドは完了扱いにして次のコマンドを取得
		if (!c.hasCommand()) {
			c.finish();
			return waitForCommand();
		} else {
			return c;
		}
	}

	
	/**
	 * 文字列を受け取り、コマンドとして追加
	 * @param command 文字列
	 */
	public synchronized void passCommand(String command) {
		passCommand(new BasicCommand(command));
	}

	
	/**
	 * コマンドを受け取り、キューに追加
	 * @param command コマンド
	 */
	public synchronized void passCommand(Command command) {
		// Example: for "a\nb" the queue receives a, then b, then their parent. The parent has no
		// text, so it is finished as soon as it is dequeued after its children.
		for (int i = 0; i < command.getCommandCount(); i++) {
			this.passCommand(command.getCommands()[i]);
		}
		this.commandArrived = true;
		this.commands.offer(command);
		notifyAll();
	}

	
	/**
	 * キューに登録されたコマンドをすべて削除
	 */
	public synchronized void discardAllCommand() {
		// Discarded commands get no finish call here.
		commands.clear();
		commandArrived = false;
	}
}
