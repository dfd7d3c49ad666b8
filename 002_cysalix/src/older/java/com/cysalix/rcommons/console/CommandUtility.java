/*
 * Turns a block of R source into a command. Blank text gives a single newline command, and text
 * that parseToNodes returns null for is sent whole. Otherwise each parsed sentence becomes a child
 * BasicCommand under one group.
 */
package com.cysalix.rcommons.console;

import com.cysalix.rcommons.r.RClient;
import com.cysalix.rcommons.r.SentenceInfo;

import org.apache.commons.lang3.StringUtils;

public class CommandUtility {

	public static Command getLineSeparatedCommand(RClient r, String s) {
		if (StringUtils.isBlank(s)) {
			return (new BasicCommand("\n"));
		}
		SentenceInfo[] infos = r.parseToNodes(s, true);

		if (infos == null) {
			return (new BasicCommand(s));
		}
		BasicCommand[] commands = new BasicCommand[infos.length];
		for (int i = 0; i < commands.length; i++) {
			SentenceInfo info = infos[i];
			// Without a source line the parsed line is sent and no source is kept; otherwise the
			// source line serves as both text and source.
			if (info.getSrcLine() == null) {
				commands[i] = new BasicCommand(info.getLine(), info.isComment(), info.getSrcLine());
			} else {
				commands[i] = new BasicCommand(info.getSrcLine(), info.isComment(), info.getSrcLine());
			}
		}

		return new BasicCommand(commands);
	}
}
