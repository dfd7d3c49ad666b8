/*
 * Builds a Swing editor for a NodeProperty that stacks a title section, a node-shape section and a
 * read-only cache section vertically. The title and shape sections implement ModelUpdater. Each is
 * filled from the stored property when it is added, and getProperty later asks each one to write
 * its current choice into a copy of that property. Edits in either section go through one shared
 * ChangeSupport, which passes them on to registered ChangeListeners with the outer panel as
 * source.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.core.flow.CacheData;
import com.cysalix.rflow.node.group.AppearanceGroup;
import com.cysalix.rflow.node.group.DefaultAppearanceGroup;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.util.TitledSeparator;
import com.cysalix.rflow.ui.component.ChangeSupport;
import com.cysalix.rflow.ui.component.RflowTextField;
import com.cysalix.rflow.ui.component.VerticalLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

@SuppressWarnings("unused")
@Deprecated
public class NodePropertyPanel extends JPanel {

	/**
	 * Two-way contract: setModel pushes a property's values into the widgets, and updateModel
	 * writes the widgets' current state back into a property.
	 */
	private static interface ModelUpdater {

		public void setModel(NodeProperty property);

		public void updateModel(NodeProperty property);

	}

	@SuppressWarnings("serial")
	private abstract class AbstractPropertyPanel extends JPanel implements
			ModelUpdater {
	}

	@SuppressWarnings("serial")
	private class CachePanel extends JPanel {

		public CachePanel(CacheData data) {

			Dimension labelSize = new Dimension(80, 20);
			// A null or invalid CacheData still produces all three captioned lines, but each one
			// has no value label.
			boolean valid = data != null && data.isValid();

			JLabel fileNameLabel = new JLabel(Messages.getString("NodePropertyPanel.file")); //$NON-NLS-1$
			fileNameLabel.setPreferredSize(labelSize);
			fileNameLabel.setMaximumSize(labelSize);
			Box fileNameLine = Box.createHorizontalBox();
			fileNameLine.add(fileNameLabel);
			if (valid) {
				fileNameLine.add(new JLabel(data.getFile().getName()));
			}
			fileNameLine.add(Box.createHorizontalGlue());

			JLabel filePathLabel = new JLabel(Messages.getString("NodePropertyPanel.address")); //$NON-NLS-1$
			filePathLabel.setPreferredSize(labelSize);
			filePathLabel.setMaximumSize(labelSize);
			filePathLabel.setMinimumSize(labelSize);
			Box filePathLine = Box.createHorizontalBox();
			filePathLine.add(filePathLabel);
			if (valid) {
				JLabel filePathText = new JLabel(data.getFile().getPath());
				filePathText.setToolTipText(filePathText.getText());
				filePathLine.add(filePathText);
			}
			filePathLine.add(Box.createHorizontalGlue());

			JLabel dateLabel = new JLabel(Messages.getString("NodePropertyPanel.created_datetime")); //$NON-NLS-1$
			dateLabel.setPreferredSize(labelSize);
			dateLabel.setMaximumSize(labelSize);
			Box dateLine = Box.createHorizontalBox();
			dateLine.add(dateLabel);
			// The date needs its own isDate check on top of validity, so a valid cache without a
			// date leaves only the caption on that line.
			if (valid && data.isDate()) {
				dateLine.add(new JLabel(DateFormat.getInstance().format(
						data.getDate().getTime())));
			}
			dateLine.add(Box.createHorizontalGlue());

			Box content = Box.createVerticalBox();
			content.add(fileNameLine);
			content.add(filePathLine);
			content.add(dateLine);

			setLayout(new VerticalLayout());
			add(new TitledSeparator(Messages.getString("NodePropertyPanel.cache"))); //$NON-NLS-1$
			add(content);
			add(Box.createHorizontalGlue());

		}

	}

	@SuppressWarnings("serial")
	private class AppearancePanel extends AbstractPropertyPanel {

		private JComboBox<AppearanceGroup> comboBox;

		public AppearancePanel() {

			Vector<AppearanceGroup> items = new Vector<AppearanceGroup>();
			// The leading null entry stands for the default shape. The renderer gives it the
			// localized "default" text, and updateModel passes null straight to setAppearanceGroup
			// when it is selected.
			items.add(null);
			items.addAll(Arrays.asList(DefaultAppearanceGroup
					.getAppearanceGroups()));
			comboBox = new JComboBox<AppearanceGroup>(items);
			comboBox.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					// The super call sets the text from value.toString() and clears the icon. So
					// non-null groups show their small icon next to that text, and the null entry
					// shows text only.
					super.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);
					AppearanceGroup item = (AppearanceGroup) value;
					if (item == null) {
						setText(Messages.getString("NodePropertyPanel.default")); //$NON-NLS-1$
					} else {
						setIcon(item.getSmallIcon());
					}
					return this;
				}
			});
			// The listener is attached here, before addPropertyPanel calls setModel, so the
			// initial selection made from the property also goes through it.
			comboBox.addActionListener(changeSupport
					.getActionListener(NodePropertyPanel.this));

			setLayout(new VerticalLayout());
			add(new TitledSeparator(Messages.getString("NodePropertyPanel.node_shape"))); //$NON-NLS-1$
			add(comboBox);

		}

		@Override
		public void setModel(NodeProperty property) {
			comboBox.setSelectedItem(property.getAppearanceGroup());
		}

		@Override
		public void updateModel(NodeProperty property) {
			AppearanceGroup item = (AppearanceGroup) comboBox.getSelectedItem();
			property.setAppearanceGroup(item);
		}

	}

	@SuppressWarnings("serial")
	private class TitlePanel extends AbstractPropertyPanel implements
			MouseListener {

		private JRadioButton custom;

		private JTextField titleInput;

		public TitlePanel() {

			titleInput = new RflowTextField();

			setLayout(new VerticalLayout());

			// The default option starts selected. The custom radio has an empty label because the
			// text field next to it acts as its caption.
			JRadioButton def = new JRadioButton(Messages.getString("NodePropertyPanel.default_title"), //$NON-NLS-1$
					true);
			custom = new JRadioButton(""); //$NON-NLS-1$
			custom.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					titleInput.setEnabled(custom.isSelected());
					// Item events fire on both selection and deselection of the custom radio. So
					// the field's enabled state follows the radio, and listeners hear of every
					// switch between default and custom titles.
					fireStateChanged(NodePropertyPanel.this);
				}

			});

			Box defaultTitle = Box.createHorizontalBox();
			defaultTitle.add(def);
			defaultTitle.add(Box.createHorizontalGlue());

			ButtonGroup userTitle = new ButtonGroup();
			userTitle.add(def);
			userTitle.add(custom);

			// Starts disabled to match the preselected default option. setModel enables it
			// indirectly, through the item listener, when the property has a title.
			titleInput.setEnabled(false);
			// Only mousePressed acts: it switches to the custom option and focuses the field, so
			// the user can start typing without first clicking the radio.
			titleInput.addMouseListener(this);
			// Every document edit, whether typing or setText in setModel, is reported as a change
			// through the shared ChangeSupport.
			titleInput.getDocument().addUndoableEditListener(
					changeSupport.getUndoableEditListener(NodePropertyPanel.this));
			Box customTitle = Box.createHorizontalBox();
			customTitle.add(custom);
			customTitle.add(titleInput);

			add(new TitledSeparator(Messages.getString("NodePropertyPanel.title"))); //$NON-NLS-1$
			add(defaultTitle);
			add(customTitle);

		}

		@Override
		public void setModel(NodeProperty property) {
			String title = property.getTitle();
			// A null title means the default title is used. In that case the text field is left
			// untouched rather than cleared.
			boolean isCustom = title != null;
			custom.setSelected(isCustom);
			if (isCustom) {
				titleInput.setText(title);
			}
		}

		@Override
		public void updateModel(NodeProperty property) {
			// An empty text field still yields an empty-string title, not null. Only the default
			// radio maps to null.
			if (custom.isSelected()) {
				property.setTitle(titleInput.getText());
			} else {
				property.setTitle(null);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			custom.setSelected(true);
			titleInput.requestFocusInWindow();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

	}

	private NodeProperty property;

	/**
	 * Holds the panels in the order addPropertyPanel registered them, which is the order
	 * getProperty applies their updates.
	 */
	private List<ModelUpdater> modelUpdaters = new ArrayList<NodePropertyPanel.ModelUpdater>();

	private ChangeSupport changeSupport = new ChangeSupport();

	/**
	 * property must be assigned before the addPropertyPanel calls, because each one calls setModel
	 * on it right away.
	 */
	public NodePropertyPanel(NodeProperty property, CacheData data) {
		this.property = property;
		setLayout(new VerticalLayout());
		addPropertyPanel(new TitlePanel());
		addPropertyPanel(new AppearancePanel());
		// The cache section is display-only and is not registered as a ModelUpdater, so it never
		// affects getProperty.
		add(new CachePanel(data));
	}

	private void addPropertyPanel(AbstractPropertyPanel panel) {
		modelUpdaters.add(panel);
		panel.setModel(property);
		add(panel);
	}

	public NodeProperty getProperty() {
		// Updates go into a copy, and the stored property is left as the panel's starting point.
		// Each call builds a fresh result from the current widget state.
		NodeProperty property = this.property.copy();
		for (ModelUpdater modelUpdater : modelUpdaters) {
			modelUpdater.updateModel(property);
		}
		return property;
	}

	public void addChangeListener(ChangeListener l) {
		changeSupport.addChangeListener(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeSupport.removeChangeListener(l);
	}

	/**
	 * Public so the inner panels can report changes. They pass the outer panel as the source.
	 */
	public void fireStateChanged(Object source) {
		changeSupport.fireStateChanged(source);
	}

}
