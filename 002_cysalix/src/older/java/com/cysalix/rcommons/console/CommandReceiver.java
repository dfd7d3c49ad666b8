/*
 * Queues incoming command packs and hands their commands out one at a time. passCommand wraps a
 * string or command in a pack, attaches the receiver's pack listeners and sets commandArrived.
 * getCommand draws the next command from the head pack and flattens it depth-first into commands,
 * children before their group. It returns only entries that carry text and finishes text-less
 * groups along the way. dispose finishes what it can, discards the rest, and makes later waits
 * return an empty command.
 */
package com.cysalix.rcommons.console;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class CommandReceiver {

	private String name;
	private LinkedList<CommandPackListener> listeners = new LinkedList<CommandPackListener>();
	/**
	 * Flattened entries from the current pack; each group sits after its children.
	 */
	private LinkedList<Command> commands = new LinkedList<Command>();
	private Queue<CommandPack> commandPacks = new LinkedList<CommandPack>();
	/**
	 * Set by passCommand, cleared only once both queues are empty.
	 */
	private boolean commandArrived = false;
	private boolean active = true;

	public CommandReceiver(String name) {
		this.name = name;
	}

	public CommandReceiver createReceiver(String name) {
		CommandReceiver cr = new CommandReceiver(name);
		return cr;
	}

	public String getName() {
		return name;
	}

	public void checkFinished() {
		while (!commands.isEmpty()) {

			// 終了チェック
			if (!commands.peek().hasCommand()) {
				commands.poll().finish();
			} else {
				break;
			}
		} 

		// packsは未処理＆commandsは空っぽの時にだけチェックする
		if (commands.isEmpty()) {
			while (!commandPacks.isEmpty()) {

				// 終了チェック
				if (!commandPacks.peek().hasNext()) {
					commandPacks.poll().finish();
				} else {
					break;
				}
			}
			if (commandPacks.isEmpty()) {
				commandArrived = false;
			}
		}
	}

	/**
	 * どれでも良いかからコマンドが来てないかを確認する。
	 */
	public synchronized Command waitForCommand() throws CommandBuildFailedException {
		// Returns null at once when nothing is pending; it never blocks.
		if (!commandArrived) {
			return null;
		}

		if (!active) {
			// After dispose, a fresh empty command is returned and the queues are left alone.
			return new BasicCommand("");
		}

		return getCommand();
	}

	/**
	 * コマンドを一つ返す。ない場合はnullを返す。
	 * 
	 * @throws CommandBuildFailedException
	 */
	public synchronized Command getCommand() throws CommandBuildFailedException {
		Command c = null;
		// A new command is drawn only when commands is empty; a pack returning null is exhausted,
		// so it is finished and dropped.
		if (commands.isEmpty() && !commandPacks.isEmpty()) {
			// ぱっけーじが来た。終了はnullのときに判定
			while (!commandPacks.isEmpty()) {
				c = commandPacks.peek().nextCommand();
				if (c != null) {
					break;
				}

				// nullを取得したので終了。
				commandPacks.poll().finish();
			}
			if (c != null) {
				// Flattens and recurses to take the first entry. For example, group G with
				// children a and b becomes [a, b, G]. The first call returns a and the second b.
				// The third finishes G and then the empty pack, and returns null.
				addCommand(commands, c);
				return getCommand();
			} else {
				commandArrived = false;
				return null;
			}
		} else if (!commands.isEmpty()) {
			c = commands.poll();
		}

		if (c == null) {
			return null;
		}
		// コマンド一覧もパックも空っぽになってたら、コマンドは来てないことにする。
		if (commands.isEmpty() && commandPacks.isEmpty()) {
			commandArrived = false;
		}
		if (!c.hasCommand()) {
			c.finish();
			if (commandArrived) {
				// まだコマンドが控えている場合はそれを利用
				return getCommand();
			}
			return null;
		} else {
			return c;
		}
	}

	public synchronized boolean isCommand() {
		return commandArrived;
	}

	/**
	 * 次に実行されるコマンドを取り出さずに返す。ない場合はnullを返す。
	 * 
	 * @throws CommandBuildFailedException
	 */
	public synchronized Command checkNextCommand() throws CommandBuildFailedException {
		// Looks ahead without changing either queue: first the first entry in commands that has
		// text, otherwise what the first non-empty pack would yield.
		if (!commands.isEmpty()) {
			for (Iterator<Command> ite = commands.iterator(); ite.hasNext();) {
				Command command = ite.next();
				if (command.hasCommand()) {
					return command;
				}
			}
		}
		if (commandPacks.isEmpty()) {
			return null;
		}
		Command c = null;
		for (Iterator<CommandPack> packIterator = commandPacks.iterator(); packIterator.hasNext();) {
			c = packIterator.next().checkNextCommand();
			if (c != null) {
				break;
			}
		}
		if (c == null) {
			return null;
		}
		// コマンドを蓄える(実際にコマンドを蓄えるわけではない
		Queue<Command> list = new LinkedList<Command>();
		addCommand(list, c);
		for (Iterator<Command> ite = list.iterator(); ite.hasNext();) {
			Command command = ite.next();
			if (command.hasCommand()) {
				return command;
			}
		}
		return null;
	}

	/**
	 * コマンドを蓄える。
	 */
	private synchronized void addCommand(Queue<Command> list, Command command) {
		// まず子を調べる。

		Command[] cArray = command.getCommands();
		if (cArray != null) {
			for (int i = 0; i < cArray.length; i++) {
				addCommand(list, cArray[i]);
			}
		}
		// 自分をリストに蓄える
		list.offer(command);
	}

	public synchronized void passCommand(String command) {
		passCommand(new BasicCommand(command));
	}

	public synchronized void passCommand(Command command) {
		// Every input goes through the pack queue as a one-shot BasicCommandPack.
		passCommand(new BasicCommandPack(command));
	}

	public synchronized void passCommand(CommandPack command) {
		// Listeners are copied at queue time; listeners added to the receiver later do not reach
		// packs already queued.
		for (CommandPackListener l : listeners) {
			command.addCommandListener(l);
		}
		commandArrived = true;
		// Pending fires before the pack joins the queue; notifyAll then wakes any thread waiting
		// on this receiver.
		command.fireCommandPending();
		commandPacks.offer(command);
		notifyAll();
	}

	public void dispose() {
		// もう呼び出しはないので終了してないコマンドは全部終了する
		checkFinished();
		discardAllCommand();
		active = false;
	}

	public synchronized void discardAllCommand() {
		for (Command c : commands) {
			c.discard();
		}
		commands.clear();
		for (Iterator<CommandPack> ite = commandPacks.iterator(); ite.hasNext();) {
			CommandPack pack = ite.next();
			// Packs that are not discardable stay queued and keep commandArrived true.
			if (pack.isDiscardable()) {
				pack.discard();
				ite.remove();
			}
		}
		commandArrived = !commandPacks.isEmpty();
	}

	public void addCommandPackListener(CommandPackListener l) {
		listeners.add(l);
	}

	public void removeCommandPackListener(CommandPackListener l) {
		listeners.remove(l);
	}
}
