/*
 * Replaces a segment of the flow graph with a single free node whose code is the script generated
 * for that segment. The constructor passes a null task and a NodeTaskEntry running from the
 * segment's end to its start, so the selection is the only target; only the title and comment
 * options are shown, and attachments are left out. On finish, merge removes the segment's nodes
 * and their edges, adds the new node at their centroid, and reconnects the former predecessor and
 * successors, recording all of it as one named undoable edit.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.flow.FlowEdge;
import com.cysalix.rflow.core.flow.FlowModel;
import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.core.flow.FlowSegment;
import com.cysalix.rflow.core.flow.FlowUtil;
import com.cysalix.rflow.core.flow.task.NodeTaskEntry;
import com.cysalix.rflow.node.base.FreeNodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.NamedCompoundEdit;

import java.awt.Window;
import java.awt.geom.Point2D;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;

public class RScriptizeView extends RScriptExportView {
	private String title;
	private FlowViewer viewer;
	private FlowSegment segment;

	public RScriptizeView(Window parent, String title, FlowViewer viewer, FlowModel flowModel, FlowSegment segment) {
		// The super constructor calls initExportModel before title, viewer and segment are
		// assigned here.
		super(parent, flowModel, null, new NodeTaskEntry(segment.getEnd(), segment.getStart()));
		this.title = title;
		this.viewer = viewer;
		this.segment = segment;
	}

	@Override
	protected void initExportModel() {
		// Saved flow settings are not read here: the target is fixed to the selection and the
		// newline to LF.
		exportModel.putValue(ExportModel.TARGET, ExportModel.TARGET_SELECTION);
		exportModel.putValue(ExportModel.NEWLINE, ExportModel.NEWLINE_LF);
	}

	@Override
	protected WidgetNode getWidgetNode() {
		return new PanelWidgetNode().addKeys(ExportModel.TITLE, ExportModel.COMMENT);
	}

	public static void show(Window parent, String title, FlowViewer viewer, FlowModel flowModel, FlowSegment segment) {
		RScriptizeView view = new RScriptizeView(parent, title, viewer, flowModel, segment);
		view.showDialog(parent, title, true, null);
	}

	@Override
	protected boolean viewWillClose(int code) {
		if (code == 1) {
			return merge();
		} else {
			return super.viewWillClose(code);
		}
	}

	@Override
	protected String getFinishButtonTitle() {
		return Messages.getString("Button.ok") + " ";
	}

	@Override
	protected Icon getFinishButtonIcon() {
		return Icons.getIcon("16/tick.png"); //$NON-NLS-1$
	}

	private boolean merge() {
		// The stream runs back from the segment end; the sublist starts at the segment start. For
		// example, with stream [A, B, C, D] and start B, subNodes is [B, C, D].
		List<FlowNode> allSubNodes = FlowUtil.getStreamSimple(segment.getEnd());
		List<FlowNode> subNodes = allSubNodes.subList(allSubNodes.indexOf(segment.getStart()), allSubNodes.size());
		// The script is generated before any node is removed, while the segment's nodes are still
		// in the graph.
		String script = getScript();
		NamedCompoundEdit edit = new NamedCompoundEdit(title);
		// Everything between beginUpdate and the endUpdate in finally is grouped into one undo
		// step named by the title.
		viewer.getUndoableEditSupport().beginUpdate(edit);
		try {
			// The predecessor and the successors are captured before removal, because removing
			// vertices drops their edges.
			FlowNode previous = subNodes.get(0).getPreviousNode();
			Set<FlowNode> nexts = segment.getEnd().getNexts();
			Set<FlowEdge> deletedEdges = new HashSet<>();
			for (FlowNode subNode : subNodes) {
				deletedEdges.addAll(subNode.getIncidentEdges());
				viewer.getGraph().removeVertex(subNode);
			}
			viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createDeleteEdit(subNodes.toArray(new FlowNode[] {}), deletedEdges.toArray(new FlowEdge[] {})));

			FreeNodeModel model = new FreeNodeModel(script);
			FlowNode newNode = new FlowNode(model);
			// The node gets an initial location and is then moved to the centroid of the removed
			// nodes.
			viewer.getGraphLayout().initLocation(newNode);
			viewer.getGraph().addVertex(newNode);
			Point2D centroid = viewer.getGraphLayout().getCentroid(subNodes);
			viewer.getGraphLayout().forceMove(newNode, centroid.getX(), centroid.getY());
			viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddNodeEdit(newNode));

			Set<FlowEdge> addedEdges = new HashSet<>();
			if (previous != null) {
				FlowEdge edge = new FlowEdge(previous, newNode);
				addedEdges.add(edge);
				viewer.getGraph().addEdge(edge);
			}
			if (!nexts.isEmpty()) {
				for (FlowNode next : nexts) {
					FlowEdge edge = new FlowEdge(newNode, next);
					addedEdges.add(edge);
					viewer.getGraph().addEdge(edge);
				}
			}
			// An edge edit is recorded only when at least one edge was added.
			if (!addedEdges.isEmpty()) {
				viewer.fireUndoableEditUpdate(viewer.undoableEditFactory.createAddEdgeEdit(addedEdges.toArray(new FlowEdge[] {})));
			}
			return true;
		} finally {
			viewer.getUndoableEditSupport().endUpdate();
		}

	}

	@Override
	protected boolean isIncludeAttach() {
		return false;
	}
}
