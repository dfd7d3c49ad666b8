/*
 * Static shortcuts that build a SimpleNote with the info, warning or error type from a message.
 */
package com.cysalix.rflow.core.common.note;

public class NoteFactory {

	public static Note info(String message) {
		return new SimpleNote(Note.TYPE_INFO, message);
	}

	public static Note warning(String message) {
		return new SimpleNote(Note.TYPE_WARNING, message);
	}

	public static Note error(String message) {
		return new SimpleNote(Note.TYPE_ERROR, message);
	}

}
