/*
 * Defines a multi-line string key for an editor widget. Its builder holds editor display flags and
 * passes them to the key on build(). Row numbers, line highlight, occurrence marking and caret
 * trace are on by default, while no-scroll, focus transfer on tab and bracket-match hiding are
 * off. The builder also makes the key grow in both directions, and builder() returns a concrete
 * builder whose self() closes the self-typed chain.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class TextKey extends StrKey {

	private boolean rowNumber;
	private boolean lineHighlight;
	private boolean markOccurences;
	private boolean caretTrace;
	private boolean noScroll;
	private boolean transferFocusOnTab;
	private boolean hideBracketMatch;

	/**
	 * Flags are fixed at construction and have only getters, so the editor options cannot change
	 * after build().
	 */
	protected TextKey(Builder<?> builder) {
		super(builder);
		this.rowNumber = builder.rowNumber;
		this.lineHighlight = builder.lineHighlight;
		this.markOccurences = builder.markOccurences;
		this.caretTrace = builder.caretTrace;
		this.noScroll = builder.noScroll;
		this.transferFocusOnTab = builder.transferFocusOnTab;
		this.hideBracketMatch = builder.hideBracketMatch;
	}

	public static Builder<?> builder(String id, String labelKey) {
		return new Builder2(id, labelKey);
	}

	public boolean isRowNumber() {
		return rowNumber;
	}

	public boolean isLineHighlight() {
		return lineHighlight;
	}

	public boolean isMarkOccurences() {
		return markOccurences;
	}

	public boolean isCaretTrace() {
		return caretTrace;
	}

	public boolean isNoScroll() {
		return noScroll;
	}

	public boolean isTransferFocusOnTab() {
		return transferFocusOnTab;
	}

	public boolean isHideBracketMatch() {
		return hideBracketMatch;
	}

	/**
	 * Always multi-line, whatever the builder settings.
	 */
	@Override
	public boolean isMultiLine() {
		return true;
	}

	public static abstract class Builder<T extends Builder<T>> extends StrKey.Builder<T> {

		/**
		 * Defaults used when the matching setter is never called; the first four are on and the
		 * last three off.
		 */
		private boolean rowNumber = true;
		private boolean lineHighlight = true;
		private boolean markOccurences = true;
		private boolean caretTrace = true;
		private boolean noScroll = false;
		private boolean transferFocusOnTab = false;
		private boolean hideBracketMatch = false;

		/**
		 * Text editors fill the available space both horizontally and vertically unless a caller
		 * resets growth after this.
		 */
		public Builder(String id, String labelKey) {
			super(id, labelKey);
			setGrowY(true).setGrowX(true);
		}

		@Override
		public TextKey build() {
			return new TextKey(this);
		}

		public T setRowNumber(boolean rowNumber) {
			this.rowNumber = rowNumber;
			return self();
		}

		public T setLineHighlight(boolean lineHighlight) {
			this.lineHighlight = lineHighlight;
			return self();
		}

		public T setMarkOccurences(boolean markOccurences) {
			this.markOccurences = markOccurences;
			return self();
		}

		public T setCaretTrace(boolean caretTrace) {
			this.caretTrace = caretTrace;
			return self();
		}

		public T setNoScroll(boolean noScroll) {
			this.noScroll = noScroll;
			return self();
		}

		public T setTransferFocusOnTab(boolean transferFocusOnTab) {
			this.transferFocusOnTab = transferFocusOnTab;
			return self();
		}

		public T setHideBracketMatch(boolean hideBracketMatch) {
			this.hideBracketMatch = hideBracketMatch;
			return self();
		}
		
	}

	private static class Builder2 extends Builder<Builder2> {

		public Builder2(String id, String labelKey) {
			super(id, labelKey);
		}

		@Override
		protected Builder2 self() {
			return this;
		}

	}

}
