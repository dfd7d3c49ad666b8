/*
 * Builds flows from node models. Each inner layout of an if, loop or subflow node runs from the
 * shared in tunnel, through its models, to the shared out tunnel. script() generates R from the
 * flow's last node. writeAndRead saves a flow, rewrites a class name in the saved XML, and loads
 * the file again through GraphReader. The remaining tests drive single pieces directly: subflow
 * commands, tunnel singletons, graph-adjusting undo edits, error levels, the loop check and task
 * packs.
 */
package com.cysalix.rflow.node.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cysalix.rflow.core.app.r.console.Executor;
import com.cysalix.rflow.core.flow.CompatibilityWarning;
import com.cysalix.rflow.core.flow.ElementReader;
import com.cysalix.rflow.core.flow.ElementWriter;
import com.cysalix.rflow.core.flow.ErrorLevel;
import com.cysalix.rflow.core.flow.FlowDataReader;
import com.cysalix.rflow.core.flow.FlowDataWriter;
import com.cysalix.rflow.core.flow.FlowError;
import com.cysalix.rflow.core.flow.FlowGraph;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowProperties;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.flow.FlowSettings;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.GraphReader;
import com.cysalix.rflow.core.flow.GraphWriter;
import com.cysalix.rflow.core.flow.ViewLayout;
import com.cysalix.rflow.core.flow.task.NodeTask;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.core.flow.task.NodeTaskGroup;
import com.cysalix.rflow.core.flow.task.NodeTaskPack;
import com.cysalix.rflow.core.node.UnknownNodeModel;
import com.cysalix.rflow.core.task.Task;
import com.cysalix.rflow.core.task.TaskGroup;
import com.cysalix.rflow.node.NodeModel;
import com.cysalix.rflow.ui.common.component.OptionPaneChoiceHandler;
import com.cysalix.rflow.ui.flow.UndoableEditFactory;

import java.awt.Dimension;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.undo.UndoableEdit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A small flow (an R command node, an if node, a loop): its R script, and its flow file written
 * and read back; then the rules of the subflow and tunnel nodes, model errors and undo.
 */
public class FlowNodesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Top-level nodes are separated by a blank line, and inner lines are indented two spaces. The
	 * if has no else part because its else layout is left unconnected.
	 */
	private static final String SCRIPT = "x <- 1\n\nif (x > 0) {\n  y <- x\n}\n\nrepeat {\n  break\n}\n";

	private static ViewLayout inner(NodeModel... models) {
		// The chain has two more slots than there are models, for the in tunnel at the front and
		// the out tunnel at the end; with one model it is in, model, out.
		NodeModel[] chain = new NodeModel[models.length + 2];
		chain[0] = TunnelNodeModel.inModel;
		System.arraycopy(models, 0, chain, 1, models.length);
		chain[chain.length - 1] = TunnelNodeModel.outModel;
		return new ViewLayout(chain);
	}

	private static ViewLayout smallFlow() {
		// This is a new subflow's first layout; the test below shows that a fresh subflow has its
		// in and out unconnected.
		ViewLayout unconnectedElse = new SubflowNodeModel().getLayouts()[0];
		return new ViewLayout(new NodeModel[] {new FreeNodeModel("x <- 1"),
				new IfNodeModel("x > 0", new ViewLayout[] {inner(new FreeNodeModel("y <- x")), unconnectedElse}),
				new LoopNodeModel(LoopType.REPEAT, null, inner(new FreeNodeModel("break")))});
	}

	private static String script(ViewLayout flow) {
		// getVertices is cast through a raw Set so its vertices can be read as FlowNode. The first
		// node found without successors is the one the script is generated from.
		for (FlowNode node : (Set<FlowNode>) (Set) flow.getGraph().getVertices()) {
			if (node.getNexts().isEmpty()) {
				return Executor.getScriptExecutor().getScript(node, null, FlowRunOption.createScriptOption());
			}
		}
		throw new AssertionError("no last node");
	}

	private ViewLayout writeAndRead(ViewLayout flow, String oldName, String newName) throws Exception {
		File file = folder.newFile("small.rflow");
		new FlowDataWriter().write(file, new ElementWriter[] {
				new GraphWriter(flow, new FlowSettings(), new NodeTaskGroup(), new FlowProperties())});
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Files.write(file.toPath(), xml.replace(oldName, newName).getBytes(StandardCharsets.UTF_8));
		GraphReader reader = new GraphReader(new OptionPaneChoiceHandler(null), new Dimension(600, 400));
		new FlowDataReader().read(file, new ElementReader[] {reader});
		return reader.getViewLayout();
	}

	@Test
	public void smallFlowExportsItsRScript() {
		assertEquals(SCRIPT, script(smallFlow()));
	}

	/** Saved and opened again, with the script node under its old type name SentenceNodeModel. */
	@Test
	public void flowFileReadsBackTheSameFlow() throws Exception {
		// If the reader could not map the old name to FreeNodeModel, the node would come back as
		// an UnknownNodeModel, which the loop below rejects.
		ViewLayout read = writeAndRead(smallFlow(), FreeNodeModel.class.getName(),
				"com.cysalix.rflow.node.base.SentenceNodeModel");
		assertEquals(SCRIPT, script(read));
		for (FlowNode node : (Set<FlowNode>) (Set) read.getGraph().getVertices()) {
			assertFalse(node.getModel() instanceof UnknownNodeModel);
		}
	}

	@Test
	public void subflowFlowCommandNeedsInConnectedToOut() {
		SubflowNodeModel box = new SubflowNodeModel(inner(new FreeNodeModel("a <- 1"), new FreeNodeModel("b <- 2")));
		assertTrue(box.isInOutConnected());
		assertEquals("a <- 1\nb <- 2\n", box.getFlowCommand(false, new FlowRunOption()));

		// The node after the in tunnel is the "a <- 1" node; once it is disabled, its line is left
		// out of the command.
		box.getIn().getNextNode().getModel().setDisabled(true);
		assertEquals("b <- 2\n", box.getFlowCommand(false, new FlowRunOption()));

		SubflowNodeModel empty = new SubflowNodeModel();
		assertFalse(empty.isInOutConnected());
		// With in and out unconnected, the command is an empty string rather than an error.
		assertEquals("", empty.getFlowCommand(false, new FlowRunOption()));
	}

	@Test
	public void tunnelsStaySingletonsAndUnmodifiable() throws Exception {
		// copy() hands back the same instance, so tunnels can be compared by identity.
		assertSame(TunnelNodeModel.inModel, TunnelNodeModel.inModel.copy());
		assertFalse(TunnelNodeModel.inModel.equals(TunnelNodeModel.outModel));
		assertFalse(TunnelNodeModel.outModel.isModifiable());

		TunnelNodeModelController controller = new TunnelNodeModelController();
		// Recreating the out tunnel from its own option properties yields the shared outModel, not
		// a new instance.
		assertSame(TunnelNodeModel.outModel, controller.createModel(
				controller.getOptionProperties(TunnelNodeModel.outModel), null, "", new ViewLayout[0]));
	}

	/** Undo runs the markers in reverse, so the replayed changes happen while adjusting. */
	@Test
	public void graphAdjustingMarkersUndoAndRedo() {
		FlowGraph graph = new FlowGraph();
		UndoableEditFactory factory = new UndoableEditFactory(new ViewLayout(), null);
		UndoableEdit on = factory.createGraphAdjustingEdit(true, graph);
		UndoableEdit off = factory.createGraphAdjustingEdit(false, graph);
		// Trace: undoing off turns adjusting on, and undoing on turns it off; redo then replays on
		// and off in their original order.
		off.undo();
		assertTrue(graph.isAdjusting());
		on.undo();
		assertFalse(graph.isAdjusting());
		on.redo();
		assertTrue(graph.isAdjusting());
		off.redo();
		assertFalse(graph.isAdjusting());
	}

	@Test
	public void errorLevelIsTheHighestOfTheModelErrors() {
		assertEquals(ErrorLevel.NONE, new FreeNodeModel("x").getErrorLevel());
		// The warning is added to the list that super.getErrors() returns, so that list has to be
		// mutable here.
		NodeModel warned = new FreeNodeModel("x") {
			@Override
			public List<FlowError> getErrors() {
				List<FlowError> errors = super.getErrors();
				errors.add(CompatibilityWarning.getInstance());
				return errors;
			}
		};
		assertEquals(ErrorLevel.WARNING, warned.getErrorLevel());
	}

	/** An edge from a node to itself is a loop, so it is refused. */
	@Test
	public void edgeFromANodeToItselfIsALoop() {
		FlowNode first = null;
		// The loop keeps the last node with no incoming edge that the set's iteration reaches.
		for (FlowNode node : (Set<FlowNode>) (Set) smallFlow().getGraph().getVertices()) {
			if (node.inDegree() == 0) {
				first = node;
			}
		}
		assertFalse(FlowUtil.checkLoop(first, first));
	}

	/** A node run on its own hands out every task the executor builds for it. */
	@Test
	public void singleNodeRunHandsOutEveryBuiltTask() throws Exception {
		Task one = new TaskGroup();
		Task two = new TaskGroup();
		Executor executor = new Executor(null) {
			@Override
			public List<Task> buildTasks(NodeTask task, NodeTask previous, FlowRunOption runOption) {
				return Arrays.asList(one, two);
			}
		};
		// Any node will do, since buildTasks ignores the node it is given.
		FlowNode node = (FlowNode) smallFlow().getGraph().getVertices().iterator().next();
		NodeTaskPack pack = new NodeTaskPack(new NodeTaskEntry(node), new FlowRunOption(), executor);
		assertTrue(pack.hasNext());
		assertSame(one, pack.next());
		assertTrue(pack.hasNext());
		assertSame(two, pack.next());
		assertFalse(pack.hasNext());
		// Past the last task, next() gives null rather than throwing.
		assertNull(pack.next());
	}
}
