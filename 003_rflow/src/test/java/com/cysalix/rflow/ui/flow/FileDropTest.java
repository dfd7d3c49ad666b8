package com.cysalix.rflow.ui.flow;

import static org.junit.Assert.assertEquals;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.base.FileEditManager;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.ui.app.r.console.RConsoleView;
import com.cysalix.rflow.ui.view.BasicFileNode;
import com.cysalix.rflow.ui.view.FileNode;
import com.cysalix.rflow.ui.view.FileNodeTransferable;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file of no known type, dragged from the file explorer onto a flow, becomes a node that opens
 * the file by its quoted path.
 */
public class FileDropTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void droppedFileNodeQuotesItsPath() throws Exception {
		File file = tmp.newFile("towns.tsv");
		// The .tsv file comes as a file node, just as a drag from the file explorer delivers it.
		Transferable tr = new FileNodeTransferable(new FileNode[] {new BasicFileNode(file, false)});
		String[] command = new String[1];
		// A viewer listens to the program's console and R client, which Rflow builds first when it
		// starts (R itself is not started here).
		Field console = Rflow.class.getDeclaredField("console");
		console.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> {
			RConsoleView view = new RConsoleView(FileEditManager.getInstance());
			R.initClient(view);
			try {
				console.set(Rflow.getInstance(), view);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			FlowViewer viewer = new FlowViewer(FlowModel.createEmptyFlowModel());
			viewer.loadModel(new ViewLayout());
			DropTarget target = viewer.getDropTarget();
			// The event is subclassed so that it returns tr and so that acceptDrop and
			// dropComplete, which need a real drag, do nothing.
			target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(50, 50),
					DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
				@Override
				public Transferable getTransferable() {
					return tr;
				}

				@Override
				public void acceptDrop(int dropAction) {
				}

				@Override
				public void dropComplete(boolean success) {
				}
			});
			// The flow was empty before the drop, so its first vertex is the node the drop made.
			command[0] = ((FlowNode) viewer.getGraph().getVertices().iterator().next()).getModel().getCommand();
			viewer.unloadModel();
		});
		// Reset so that later tests do not find this console on the shared instance.
		console.set(Rflow.getInstance(), null);
		// Worked example: towns.tsv gives the variable towns and the command towns <-
		// file("<path>"), with the path in double quotes.
		assertEquals("towns <- file(\"" + file.getPath() + "\")", command[0]);
	}
}
