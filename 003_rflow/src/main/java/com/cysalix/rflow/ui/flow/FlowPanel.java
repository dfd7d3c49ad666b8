/*
 * Lays out a flow viewer inside a scroll pane, with an optional code bar above it tied to the
 * viewer. The code bar is loaded and unloaded as the panel joins and leaves a visible hierarchy,
 * and keyboard focus enters the panel at the viewer.
 */
package com.cysalix.rflow.ui.flow;

import com.cysalix.rflow.core.flow.FlowNode;
import com.cysalix.rflow.ui.base.CodeBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class FlowPanel extends JPanel {

	private FlowViewer viewer;
	
	public FlowPanel(FlowNode node, FlowViewer viewer, boolean hasCodeBar) {
		
		this.viewer = viewer;
		
		setLayout(new BorderLayout());
		add(new FlowViewerScrollPane(this.viewer), BorderLayout.CENTER);
		
		if (hasCodeBar) {
			
			CodeBar codeBar = new CodeBar(this.viewer);
			codeBar.clear();
			codeBar.setPreferredSize(null);
			
			// load and unload follow the code bar's ancestor being added and removed, so it only
			// stays active while it is in a shown hierarchy.
			codeBar.addAncestorListener(new AncestorListener() {
				
				public void ancestorRemoved(AncestorEvent event) {
					
					codeBar.unload();
					
				}
				
				public void ancestorMoved(AncestorEvent event) {
				}
				
				public void ancestorAdded(AncestorEvent event) {
					
					codeBar.load();
					
				}
				
			});
			
			this.viewer.setCodeBar(codeBar);
			add(codeBar, BorderLayout.NORTH);
			
		}
		
        setFocusTraversalPolicyProvider(true);
        // Focus traversal into the panel starts at the viewer, not at the code bar that sits above
        // it.
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
        	
            @Override
            public Component getFirstComponent(Container container) {
            	
                return FlowPanel.this.viewer;
                
            }
            
        });
		
	}
	
	public FlowViewer getViewer() {
		
		return viewer;
		
	}
	
	public FlowViewer getActiveViewer() {
		
		return viewer;
		
	}

}
