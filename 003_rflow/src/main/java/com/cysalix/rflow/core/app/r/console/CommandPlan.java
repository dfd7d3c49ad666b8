package com.cysalix.rflow.core.app.r.console;

/**
 * The plan of building all {@link Command} in a {@link CommandPack}.
 */
public class CommandPlan {

	/**
	 * All three flags are fixed when the plan is built; there are no setters.
	 */
	private boolean loadCache;
	private boolean browse;
	private boolean doNotSaveCache;

	/**
	 * Returns a plan which specifies doing nothing.
	 * 
	 * @return a plan which specifies doing nothing.
	 */
	public static CommandPlan getEmptyPlan() {
		// Every call gives a new instance with all three flags false.
		return new CommandPlan(false, false, false);
	}

	public CommandPlan(boolean loadCache, boolean browse,
			boolean doNotSaveCache) {
		this.loadCache = loadCache;
		this.browse = browse;
		this.doNotSaveCache = doNotSaveCache;
	}

	/**
	 * True if loading cache before executing scripts.
	 * 
	 * @return true if loading cache before executing scripts.
	 */
	public boolean isLoadCache() {
		return loadCache;
	}

	/**
	 * True if setting browse mode to starts.
	 * 
	 * @return true if setting browse mode to starts.
	 */
	public boolean isBrowse() {
		return browse;
	}

	/**
	 * True if doNotSaveCache when finish executing scripts.
	 * 
	 * @return true if doNotSaveCache when finish executing scripts.
	 */
	public boolean isDoNotSaveCache() {
		return doNotSaveCache;
	}

}
