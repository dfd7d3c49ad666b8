/*
 * The explorer panel: a tabbed pane fills the whole BorderLayout and holds a file tab and a
 * function tab. Both explorers are built from the same Rflow instance, and their tab labels come
 * from message resources. The getters give other code access to each tab's explorer.
 */
package com.cysalix.rflow.explorer;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.resource.Messages;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Represents Explorer panel.
 *
 */
public class Explorer extends JPanel {
	private JTabbedPane tabbedPane;
	private FileExplorer fileExplorer;
	private FunctionExplorer functionExplorer;

	/** Initialize */
	public Explorer(Rflow rflow) {
		setLayout(new BorderLayout());

		fileExplorer = new FileExplorer(rflow);
		functionExplorer = new FunctionExplorer(rflow);
		tabbedPane = new JTabbedPane();
		tabbedPane.add(fileExplorer, Messages.getString("Explorer.file")); //$NON-NLS-1$
		tabbedPane.add(functionExplorer, Messages.getString("Explorer.function")); //$NON-NLS-1$
		add(tabbedPane);
	}

	public FunctionExplorer getFunctionExplorer() {
		return functionExplorer;
	}

	public FileExplorer getFileExplorer() {
		return fileExplorer;
	}

}// end class
