package com.cysalix.rflow.core.app.r.base;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * R embedded through JRI (DevelSettings.KEY_R_PROCESS false): the same jobs as in the child
 * process.
 */
public class EmbeddedRSessionTest {

	@Test(timeout = 180000)
	public void embedded() throws Exception {
		// false starts R embedded in this process rather than as a child process.
		RSessionTest.TextConsole console = RSessionTest.start(false);
		assertTrue(R.client().isEmbedded());
		RSessionTest.checkJobs(console);
	}
}
