/*
 * Property tab of the edit dialog, with one sub-panel for the appearance group and one for the
 * comment. Each sub-panel is filled from the constructor's model through setModel and writes back
 * through updateModel when setPropertiesToModel runs. The sub-panels are kept in modelUpdaters in
 * the order they were added, so values are written in display order. The constructor's model only
 * supplies the starting values; the values are written to whichever model setPropertiesToModel
 * receives.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.group.DefaultAppearanceGroup;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

@SuppressWarnings("serial")
class NodePropertyPanel extends JPanel {
	private NodeModel model;
	private List<ModelUpdater> modelUpdaters = new ArrayList<>();
	
	NodePropertyPanel(NodeModel model) {
		this.model	= model;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		int space	= 20;
		setBorder(new EmptyBorder(space, space, space, space));
		addPropertyPanel(new AppearancePanel());
		addPropertyPanel(new CommentPanel());
	}
	
	/**
	 * Registers the sub-panel for write-back, fills its fields from the model, then adds it to the
	 * layout.
	 */
	private void addPropertyPanel(AbstractPropertyPanel propertyPanel) {
		modelUpdaters.add(propertyPanel);
		propertyPanel.setModel(model);
		add(propertyPanel);
	}
	
	/**
	 * Writes every sub-panel's current input into the given model's NodeProperty.
	 */
	void setPropertiesToModel(NodeModel model) {
		for (ModelUpdater updater : modelUpdaters) {
			updater.updateModel(model);
		}
	}
	
	private abstract class AbstractPropertyPanel extends JPanel implements ModelUpdater {
	}
	
	private class AppearancePanel extends AbstractPropertyPanel {
		private JComboBox comboBox;
		
		public AppearancePanel() {
			super();
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setBorder(new TitledBorder("ノードの形状"));
			Vector<AppearanceGroup> groupVector = new Vector<>();
			// The leading null entry stands for the default look; choosing it clears the node's
			// group.
			groupVector.add(null);
			groupVector.addAll(Arrays.asList(DefaultAppearanceGroup.getAppearanceGroups()));
			comboBox = new JComboBox(groupVector);
			comboBox.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
					// The super call sets colors and the value's text and clears any icon; the
					// null entry gets a label instead, and groups keep their text and gain their
					// small icon.
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					
					AppearanceGroup group	= (AppearanceGroup) value;
					if (group == null) {
						setText("(デフォルト)");
					} else {
						setIcon(group.getSmallIcon());
					}
					return this;
				}
			});
			// Caps the height at 25 pixels so the vertical BoxLayout does not stretch the combo
			// box, while the width stays unbounded.
			comboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
			
			add(comboBox);
		}
		
		@Override
		public void setModel(NodeModel model) {
			// The stored group is matched against the list with equals; a group not in the list
			// leaves the current selection unchanged.
			comboBox.setSelectedItem(model.getProperty().getAppearanceGroup());
		}

		@Override
		public void updateModel(NodeModel model) {
			model.getProperty().setAppearanceGroup((AppearanceGroup) comboBox.getSelectedItem());
		}
		
	}
	
	private class CommentPanel extends AbstractPropertyPanel {
		private JTextArea textArea;
		
		public CommentPanel() {
			super();
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(new TitledBorder("コメント"));
			textArea = new JTextArea();
			add(new JScrollPane(textArea));
		}
		
		@Override
		public void setModel(NodeModel model) {
			// A null comment leaves the text area empty.
			if (model.getProperty().getComment() != null) {
				textArea.setText(model.getProperty().getComment());
			}
		}

		@Override
		public void updateModel(NodeModel model) {
			String comment	= textArea.getText();
			// Empty text is stored as null, so clearing the area returns the comment to unset. For
			// example, "" becomes null, while " " is kept as is.
			if (comment != null && comment.length() < 1) {
				comment	= null;
			}
			model.getProperty().setComment(comment);
		}
	}
	
	private interface ModelUpdater {
		void setModel(NodeModel model);
		void updateModel(NodeModel model);
	}
}
