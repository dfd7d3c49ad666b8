/*
 * Shows the current project's tree in a scroll pane and keeps it current: the constructor
 * registers the view for Rflow events, and each time a project starts the tree gets a fresh model
 * from the projects manager.
 */
package com.cysalix.rflow.ui.base;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.base.ProjectsManager;
import com.cysalix.rflow.core.base.RflowEventHandler;
import com.cysalix.rflow.ui.common.view.View;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

/**
 * The current project's folders and flow files.
 */
@SuppressWarnings("serial")
public class ProjectView extends View implements RflowEventHandler {
	private ProjectsManager manager;
	private ProjectTree tree;

	public ProjectView(ProjectsManager manager) {
		this.manager = manager;
		setTitle("Project");
		setIcon(Icons.getIcon("16/package.png"));
		setIconOnly(true);
		setLayout(new BorderLayout());
		tree = new ProjectTree(manager);
		add(new JScrollPane(tree), BorderLayout.CENTER);
		Rflow.getInstance().addRflowEventHandler(this);
	}

	@Override
	public void rflowWillShutdown() {
	}

	@Override
	public void rflowProjectDidStart() {
		// A new model for each project, so the previous project's nodes are not kept in the tree.
		tree.setModel(manager.createCurrentProjectTreeModel());
	}

	@Override
	public void rflowProjectWillEnd() {
	}
}
