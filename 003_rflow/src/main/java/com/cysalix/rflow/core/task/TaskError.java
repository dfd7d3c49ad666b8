/*
 * Error or warning record for a task run: the title and description are ValueMap entries, and the
 * throwable is kept in a plain field. A record is empty when both strings are empty. Task.isError
 * uses this to tell a real error from the default empty TaskError.
 */
package com.cysalix.rflow.core.task;

import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.resource.Messages;

/**
 * Error report of {@link Task} execution.
 * 
 *
 */
public class TaskError extends ValueMap
{
	private static final StrKey KEY_TITLE = StrKey.builder("title").build();	// e.g. node title
	private static final StrKey KEY_DESCRIPTION = StrKey.builder("description").build();	// e.g. error message
	
	/**
	 * Kept only in this field, not under a key.
	 */
	private Throwable exception;
	
	public TaskError()
	{
		registerKeys(new Key[]{KEY_TITLE, KEY_DESCRIPTION});
	}
	
	public TaskError(Throwable throwable)
	{
		// The throwable must be non-null. The title comes from the resource messages, and the
		// description is getMessage(), which may be null.
		this(
			Messages.getString("Error.title.error"),
			throwable.getMessage(),
			throwable);
	}
	
	public TaskError(String title, String description, Throwable throwable)
	{
		putValueQuietly(KEY_TITLE, title);
		putValueQuietly(KEY_DESCRIPTION, description);
		exception = throwable; 
	}
	
	public String getTitle()
	{
		return getValue(KEY_TITLE);
	}
	
	public String getDescription()
	{
		return getValue(KEY_DESCRIPTION);
	}
	
	public Throwable getException()
	{
		return exception;
	}
	
	@Override
	public boolean isEmpty()
	{
		// Empty only when both title and description are empty.
		return isStringEmpty(KEY_TITLE) && isStringEmpty(KEY_DESCRIPTION);
	}
	
	@Override
	public String toString()
	{
		// Shows only the description, which may be null.
		return getDescription();
	}
}
