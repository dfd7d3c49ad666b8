package com.cysalix.rflow.ui.common.event;

/**
 * Dispatches ChangeEvents of one source. Between beginChange and the matching endChange (they
 * nest) dispatches are held back, and one event is sent at the outermost endChange if any was
 * asked for.
 */
public class ChangeEventSupport extends EventSupport<ChangeEvent, ChangeEventHandler> {

	private Object source;
	private int changeDepth;
	private boolean changed;

	public ChangeEventSupport(Object source) {
		this.source = source;
	}

	public void beginChange() {
		changeDepth++;
	}

	public void endChange() {
		// An unmatched endChange at depth 0 is ignored instead of going negative. Example: begin,
		// begin, two dispatches, end, end sends one event, at the second end.
		if (changeDepth > 0 && --changeDepth == 0 && changed) {
			changed = false;
			dispatchEvent();
		}
	}

	public void dispatchEvent() {
		if (changeDepth > 0) {
			// The flag collapses many requests inside a change into one event.
			changed = true;
			return;
		}
		dispatchEvent(new ChangeEvent(source));
	}
}
