/*
 * A find dialog that lists the nodes of the active flow viewer whose command text contains the
 * typed word. update clears the list and reruns the substring search over the active graph's
 * vertices. It runs when the window opens, when the text changes, when the case box is toggled and
 * when the active viewer changes. Selecting rows picks the matching vertices in the viewer, and a
 * double click or Enter opens the node's editor.
 */
package com.cysalix.rflow.tool;

import com.cysalix.rflow.ActiveViewerListener;
import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.flow.FlowViewer;
import com.cysalix.rflow.flow.model.FlowNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.util.DocumentAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SearchDialog extends JDialog implements ActiveViewerListener {
	private Rflow rflow;
	
	private InputPanel input = new InputPanel();
	private OutputPanel output = new OutputPanel();
	private OptionPanel option = new OptionPanel();
	
	/**
	 * Width shared by all four panels; 20 is the height of each one-line row.
	 */
	private final static int DEFAULT_WIDTH = 170;
	private final static int DEFAULT_LINE_HEIGHT = 20;

	public SearchDialog(Dialog owner, Rflow rflow) throws HeadlessException {
		super(owner);
		init(rflow);
	}

	public SearchDialog(Frame owner, Rflow rflow) throws HeadlessException {
		super(owner);
		init(rflow);
	}
	
	private void init(Rflow rflow) {
		this.rflow = rflow;
		// Registering as a listener makes activeViewerChanged rerun the search whenever the viewer
		// switches.
		rflow.addActiveViewerListener(this);
		
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				update();
			}
		});
		
		// Closing from the window frame only hides the dialog, so the search text and results
		// remain for the next showing.
		this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		this.setTitle(Messages.getString("Action.find"));
		
		Box box = Box.createVerticalBox();
		box.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		box.add(this.input);
		box.add(this.option);
		box.add(Box.createVerticalStrut(5));
		box.add(output);
		box.add(Box.createVerticalStrut(10));
		box.add(new ButtonPanel());
		
		this.getContentPane().add(box);
		this.pack();
	}
	
	private void setTitle(FlowViewer viewer) {
		String title = Messages.getString("Action.find");
		// Viewers other than the root append ' - ' and the parent node's title.
		if (!viewer.isRootViewer()) {
			title += " - " + viewer.getGraph().getParentNode().getTitle();
		}
		setTitle(title);
	}
	
	private void update() {
		setTitle(rflow.getActiveViewer());
		
		// Results are cleared first, so an empty word leaves an empty list.
		output.model.clear();
		String word = this.input.getText();
		if (word.length() < 1) {
			return;
		}
		// In case-insensitive mode both the word and each command are lowercased, so 'Plot'
		// matches 'plot(x)'.
		if (!option.isCaseSensitive()) {
			word = word.toLowerCase();
		}
		
		// Each vertex is cast to FlowNode and its model's getAllCommand text is searched for the
		// word anywhere in it.
		for (Object o : this.rflow.getActiveViewer().getGraph().getVertices()) {
			FlowNode node = (FlowNode) o;
			String command = node.getModel().getAllCommand();
			
			if (!option.isCaseSensitive()) {
				command = command.toLowerCase();
			}
			
			if (command.contains(word)) {
				output.model.addElement(node);
			}
		}
	}
	
	private class InputPanel extends JPanel {
		
		private JTextField field;
		
		InputPanel() {
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			this.setMaximumSize(new Dimension(Integer.MAX_VALUE, DEFAULT_LINE_HEIGHT));
			this.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_LINE_HEIGHT));
			
			this.field = new RflowTextField();
			// Each document change reported by the adapter reruns update, so the results follow
			// the typing.
			this.field.getDocument().addDocumentListener(new DocumentAdapter() {
				@Override
				public void documentUpdate(DocumentEvent e) {
					SearchDialog.this.update();
				}
			});
			
			this.add(field);			
		}
		
		String getText() {
			return this.field.getText();
		}
	}
	
	private class OutputPanel extends JPanel {
		
		private JList list;
		private DefaultListModel model;
		
		OutputPanel() {
			setLayout(new BorderLayout());
			setPreferredSize(new Dimension(DEFAULT_WIDTH, 200));
			
			this.model = new DefaultListModel<FlowNode>();
			this.list = new JList<FlowNode>(model);
			this.list.setCellRenderer(new ListRenderer());
			this.list.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Picks are cleared before re-picking, so the viewer's picked vertices equal
					// the selected rows.
					SearchDialog.this.rflow.getActiveViewer().getPickedState().clearPickedVertices();
					
					JList list = (JList) e.getSource();
					for (Object o : list.getSelectedValues()) {
						FlowNode node = (FlowNode) o;
						SearchDialog.this.rflow.getActiveViewer().getPickedState().pick(node, true);
					}
				}
			});
			
			this.list.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// A click count of 2 in mousePressed fires on the second press of a double
					// click.
					if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
						int index = list.locationToIndex(e.getPoint());
						// locationToIndex returns -1 when the list is empty, so the editor is not
						// opened.
						if (index < 0) {
							return; 
						}
						OutputPanel.this.showConfigDialog(index);
					}
				}
			});
			this.list.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						int[] rows = list.getSelectedIndices();
						// Enter opens the editor only when exactly one row is selected.
						if (rows.length > 1 || rows.length < 1) {
							return;
						}
						int row = rows[0];
						OutputPanel.this.showConfigDialog(row);
					}
				}
			});
			
			add(new JScrollPane(this.list));
		}
		
		/**
		 * index is a model row, and the node is edited in whichever viewer is active at that
		 * moment.
		 */
		private void showConfigDialog(int index) {
			FlowNode node = (FlowNode) model.getElementAt(index);
			rflow.getActiveViewer().editNode(node);
		}
		
		private class ListRenderer extends DefaultListCellRenderer {
			
			public ListRenderer() {
				super();
			}
			
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				FlowNode node = (FlowNode) value;
				this.setText(node.getTitle());
				// The icon is looked up through rflow.viewer's node rendering; a null icon leaves
				// the icon the default renderer set.
				Icon icon = rflow.viewer.getRenderer().getNodeRendering().getSmallIcon(node);
				if (icon != null) {
					this.setIcon(icon);
				}
				return this;
			}
			
		}
		
	}
	
	private class OptionPanel extends JPanel {
		
		JCheckBox caseSensitive;
		
		public OptionPanel() {
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			this.setMaximumSize(new Dimension(Integer.MAX_VALUE, DEFAULT_LINE_HEIGHT));
			this.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_LINE_HEIGHT));
			
			// The box starts unchecked, so searches begin case-insensitive.
			this.caseSensitive = new JCheckBox(Messages.getString("SearchDialog.case_sensitive"), false);
			this.caseSensitive.setMaximumSize(new Dimension(Integer.MAX_VALUE, DEFAULT_LINE_HEIGHT));
			this.caseSensitive.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_LINE_HEIGHT));
			// Toggling the box reruns the search with the new case mode.
			this.caseSensitive.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					SearchDialog.this.update();
				}
			});
			
			Box box = Box.createVerticalBox();
			box.add(caseSensitive);
			
			add(Box.createHorizontalStrut(10));
			add(box);
			add(Box.createHorizontalGlue());
		}
		
		boolean isCaseSensitive() {
			return this.caseSensitive.isSelected();
		}
	}
	
	private class ButtonPanel extends JPanel {
		public ButtonPanel() {
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			this.setMaximumSize(new Dimension(Integer.MAX_VALUE, DEFAULT_LINE_HEIGHT));
			this.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_LINE_HEIGHT));

			JButton close = new JButton(Messages.getString("Button.close"));
			close.setMaximumSize(new Dimension(80, DEFAULT_LINE_HEIGHT));
			close.setPreferredSize(new Dimension(80, DEFAULT_LINE_HEIGHT));
			close.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// dispose releases the window, whereas the frame's close button only hides it.
					SearchDialog.this.dispose();
				}
			});
			
			add(Box.createHorizontalGlue());
			add(close);
			add(Box.createHorizontalGlue());
		}
	}

	/**
	 * Rebuilds the title and the results for the newly active graph.
	 */
	@Override
	public void activeViewerChanged(FlowViewer activeViewer) {
		update();
	}

}
