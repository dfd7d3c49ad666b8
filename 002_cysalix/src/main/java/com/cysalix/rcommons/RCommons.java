/*
 * Exposes one static logger, looked up by the package name, for shared use.
 */
package com.cysalix.rcommons;

import java.util.logging.Logger;

public class RCommons {
	public static final Logger LOGGER = Logger
			.getLogger("com.cysalix.rcommons");
}
