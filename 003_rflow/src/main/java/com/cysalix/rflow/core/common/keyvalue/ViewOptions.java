/*
 * Immutable pair of view flags, wizard and tab, set only through ViewOptionsBuilder; a flag whose
 * setter is never called stays false.
 */
package com.cysalix.rflow.core.common.keyvalue;

public class ViewOptions {

	private boolean wizard;
	private boolean tab;

	public static ViewOptionsBuilder builder() {
		return new ViewOptionsBuilder();
	}

	private ViewOptions(ViewOptionsBuilder builder) {
		this.wizard = builder.wizard;
		this.tab = builder.tab;
	}

	public boolean isWizard() {
		return wizard;
	}

	public boolean isTab() {
		return tab;
	}

	public static class ViewOptionsBuilder {
		private boolean wizard;
		private boolean tab;

		public ViewOptionsBuilder setWizard(boolean wizard) {
			this.wizard = wizard;
			return this;
		}

		public ViewOptionsBuilder setTab(boolean tab) {
			this.tab = tab;
			return this;
		}

		/**
		 * Copies the builder's current flags, so later setter calls leave options already built
		 * unchanged.
		 */
		public ViewOptions build() {
			return new ViewOptions(this);
		}
	}

}
