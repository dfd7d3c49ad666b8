package com.cysalix.rflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RSessionTest;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.core.base.UserFolder;
import com.cysalix.rflow.core.base.WorkingDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start-up through Rflow as far as it runs without a window: the settings file read, then
 * projects loaded and ended.
 */
public class RflowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startUpLoadsSettingsAndProjects() throws Exception {
		Rflow rflow = Rflow.getInstance();
		// Kept so the finally block can point the settings back at the user's own file.
		File settingsBefore = UserFolder.getUserSettings();
		// loading a project changes the process directory: it is put back at the end
		File dirBefore = new File(System.getProperty("user.dir"));
		try {
			// Settings are redirected to a temporary file, so the save and load below never touch
			// the user's settings.
			UserFolder.setUserSettings(tmp.newFile("settings.yaml").getPath());
			Settings saved = new Settings();
			saved.putValue(Settings.CODE_FONT_SIZE, 15.0);
			saved.putValue(Settings.RESTORE_SESSION, false);
			// Saved before loadSettings so that the load reads exactly these two values.
			saved.save();

			rflow.loadSettings();
			assertEquals(15.0, Rflow.settings().getValue(Settings.CODE_FONT_SIZE), 0.0);
			assertFalse(Rflow.isDevel());

			if (R.client() == null) {
				// a client with no R behind it: the working directory is taken without asking R
				Rflow.settings().putValue(Settings.CREATE_R_SERVER, false);
				R.initClient(new RSessionTest.TextConsole());
			}
			final List<String> events = new ArrayList<String>();
			rflow.addRflowEventHandler(new RflowEventHandler() {
				public void rflowWillShutdown() {
				}

				public void rflowProjectDidStart() {
					// Events are recorded by project folder name, so the assertion below checks
					// the order of every start and end.
					events.add("start " + Rflow.project().getLocation().getName());
				}

				public void rflowProjectWillEnd() {
					events.add("end " + Rflow.project().getLocation().getName());
				}
			});
			File a = tmp.newFolder("a");
			rflow.loadProject(Project.createProject(a), true, null);
			assertTrue(Project.isProject(a));
			assertEquals(a, WorkingDirectory.getWorkingDirectory());
			assertEquals(a, rflow.getDefaultDirForSelection());

			// loading another project ends the current one first
			rflow.loadProject(Project.createProject(tmp.newFolder("b")), true, null);
			rflow.unloadProject();
			assertTrue(Rflow.project().isDummyProject());
			assertEquals(Arrays.asList("start a", "end a", "start b", "end b"), events);

			// a quick project asks to be saved at its end once a file is added to it
			rflow.loadEmptyProject(true);
			assertFalse(Rflow.project().checkDirty());
			assertTrue(new File(Rflow.project().getLocation(), "m.csv").createNewFile());
			assertTrue(Rflow.project().checkDirty());
			rflow.unloadProject();
		} finally {
			// Restored even when an assertion fails; CREATE_R_SERVER is set back to true whether
			// or not the test changed it.
			WorkingDirectory.setWorkingDirectory(dirBefore);
			UserFolder.setUserSettings(settingsBefore.getPath());
			Rflow.settings().putValue(Settings.CREATE_R_SERVER, true);
		}
	}
}
