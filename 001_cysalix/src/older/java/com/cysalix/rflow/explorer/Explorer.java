/*
 * Builds a Swing panel holding a tabbed pane with a function-explorer tab and a parts-explorer tab
 * built from the given Rflow, and returns each tab's panel by its position.
 */
package com.cysalix.rflow.explorer;

import com.cysalix.rflow.Rflow;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class Explorer extends JPanel {

    JTabbedPane tabbedPane;

    /**
     * The tabbed pane is added with no constraint, so BorderLayout puts it in the center and it
     * fills the whole panel.
     */
    public Explorer(Rflow rflow) {
        setLayout(new BorderLayout());
        tabbedPane = new JTabbedPane();
        tabbedPane.add(new FunctionExplorerPanel(), "関数");
        tabbedPane.add(new PartsExplorerPanel(rflow), "部品");
        add(tabbedPane);
    }

    public FunctionExplorerPanel getFunctionExplorerPanel() {
        // Tab indexes are fixed by insertion order: functions at index 0, parts at index 1.
        return (FunctionExplorerPanel) tabbedPane.getComponent(0);
    }

    public PartsExplorerPanel getPartsExplorerPanel() {
        return (PartsExplorerPanel) tabbedPane.getComponent(1);
    }

}
