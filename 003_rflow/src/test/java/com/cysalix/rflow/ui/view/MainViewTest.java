package com.cysalix.rflow.ui.view;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RSessionTest;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.base.Project;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.ui.app.r.console.RConsoleView;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;

import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main view's active flow, which the explorers (search, tasks, backups, breakpoints) follow.
 */
public class MainViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** An explorer tab made active keeps the flow; closing the flow's tab lets it go. */
	@Test(timeout = 180000)
	public void activeFlowStaysWhileAnExplorerIsActive() throws Exception {
		// the explorers need the R client; a flow view joins the console and the main view (in
		// its window) that Rflow.start sets up, and keeps its data in the project
		RSessionTest.start(true);
		JFrame frame = new JFrame();
		// Kept so that finally can put it back; meanwhile the test works in a project under the
		// temporary folder.
		Project project = Rflow.project();
		set(Rflow.class, "project", Project.createProject(tmp.getRoot()));
		try {
			SwingUtilities.invokeAndWait(() -> {
				MainView mainView = new MainView();
				set(Rflow.class, "console", new RConsoleView(FileEditManager.getInstance()));
				set(Rflow.class, "mainView", mainView);
				frame.add(mainView);
				frame.pack();
				FlowModel flow = FlowModel.createEmptyFlowModel();
				// Opening a viewer for the flow's root makes that flow the active one.
				View flowView = mainView.openViewer(flow.getRootNode(), ViewOpenType.OPEN_NEW);
				assertSame(flow, mainView.getActiveFlowModel());

				// An explorer at the front becomes the active view, yet the active flow model
				// stays the same.
				mainView.getTaskExplorer().toFront();
				assertSame(mainView.getTaskExplorer(), mainView.getActiveView());
				assertSame(flow, mainView.getActiveFlowModel());

				// Only closing the flow's own tab clears it.
				flowView.closeTab();
				assertNull(mainView.getActiveFlowModel());
			});
		} finally {
			// the views' tab updates posted meanwhile still ask the main view
			SwingUtilities.invokeAndWait(frame::dispose);
			set(Rflow.class, "console", null);
			set(Rflow.class, "mainView", null);
			set(Rflow.class, "project", project);
		}
	}

	/** Sets a field of Rflow's instance, or a static field of another class. */
	private static void set(Class<?> clazz, String field, Object value) {
		try {
			Field f = clazz.getDeclaredField(field);
			f.setAccessible(true);
			// Rflow's fields belong to its single instance; for any other class the field is
			// static, so the target is null.
			f.set(clazz == Rflow.class ? Rflow.getInstance() : null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** R is left as found: no client (the tests without R start from there). */
	@AfterClass
	public static void stopR() {
		// The session manager is shut down before the client field is cleared.
		R.sessionManager().shutdown();
		set(R.class, "r", null);
	}
}
