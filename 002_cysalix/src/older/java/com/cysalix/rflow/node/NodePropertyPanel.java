/*
 * Builds the node property editor: a vertical stack of titled sections for the title, the node
 * shape and the comment, followed by a read-only cache section. The three editable sections
 * implement ModelUpdater. The constructor loads each one from the given property as it is added.
 * getProperty later asks each of them, in the same order, to write its widget state into a fresh
 * default property. Pressing Enter in the title field or the shape combo box moves focus to the
 * first button of the shared ButtonPanel.
 */
package com.cysalix.rflow.node;

import com.cysalix.rflow.flow.CacheData;
import com.cysalix.rflow.flow.CacheHandler;
import com.cysalix.rflow.group.AppearanceGroup;
import com.cysalix.rflow.group.DefaultAppearanceGroup;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.tool.ButtonPanel;
import com.cysalix.rflow.tool.RflowTextField;
import com.cysalix.rflow.util.SwingUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class NodePropertyPanel extends JPanel {
	private NodeProperty property;
	/**
	 * Holds only the editable sections, in the order they were added. getProperty applies them in
	 * that order.
	 */
	private List<ModelUpdater> modelUpdaters = new ArrayList<ModelUpdater>();
	private ButtonPanel buttonPanel;

	public NodePropertyPanel(NodeProperty property, CacheData cacheData,
			CacheHandler cacheHandler, ButtonPanel buttonPanel) {
		// Must be assigned before addPropertyPanel runs, because each section reads its initial
		// values from this field. getProperty never modifies this object.
		this.property = property;
		this.buttonPanel = buttonPanel;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		int space = 10;
		setBorder(new EmptyBorder(space, space, space, space));

		// プロパティの追加
		addPropertyPanel(new TitlePanel());
		addPropertyPanel(new AppearancePanel());
		addPropertyPanel(new CommentPanel());

		// キャッシュ情報
		add(new CachePanel(cacheData, cacheHandler));
	}

	private void requestOKButtonFocus() {
		buttonPanel.getFirstButton().requestFocus();
	}

	/**
	 * Registers the section, then fills it from the stored property, then puts it on screen.
	 * Sections therefore appear in registration order.
	 */
	private void addPropertyPanel(AbstractPropertyPanel propertyPanel) {
		modelUpdaters.add(propertyPanel);
		propertyPanel.setModel(property);
		add(propertyPanel);
	}

	public NodeProperty getProperty() {
		// Starts from a default property rather than the stored one. Any field no section writes
		// keeps its default value, and the caller gets a new object.
		NodeProperty property = NodeProperty.createDefaultProperty();
		for (ModelUpdater updater : modelUpdaters) {
			updater.updateModel(property);
		}
		return property;
	}

	/**
	 * Combines JPanel with ModelUpdater so that addPropertyPanel can register a section and also
	 * add it to the layout.
	 */
	private abstract class AbstractPropertyPanel extends JPanel implements
			ModelUpdater {
	}

	private class TitlePanel extends AbstractPropertyPanel {
		private JRadioButton custom;
		private JTextField titleInput = new RflowTextField();

		public TitlePanel() {
			super();
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(new TitledBorder(Messages
					.getString("NodePropertyPanel.title")));

			// タイトルの設定
			JRadioButton def = new JRadioButton(Messages
					.getString("NodePropertyPanel.default_title"), true);
			// Has no text of its own; the text field placed beside it serves as its label.
			custom = new JRadioButton("");
			// Fires on every selection change, including the setSelected call in setModel. This
			// keeps the field editable only while the custom option is chosen.
			custom.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					titleInput.setEnabled(custom.isSelected());
				}
			});

			// レイアウトの構成
			Box defBox = Box.createHorizontalBox();
			defBox.add(def);
			defBox.add(Box.createHorizontalGlue());
			// Makes the default and custom options mutually exclusive.
			ButtonGroup group = new ButtonGroup();
			group.add(def);
			group.add(custom);

			// Starts disabled because the default option is selected at construction.
			titleInput.setEnabled(false);
			titleInput.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						requestOKButtonFocus();
					}
				}
			});
			Box customBox = Box.createHorizontalBox();
			// Caps the row height at 20 so the vertical BoxLayout does not stretch the text field.
			customBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
			customBox.add(custom);
			customBox.add(titleInput);

			add(defBox);
			add(customBox);
		}

		public void setModel(NodeProperty property) {
			String title = property.getTitle();
			// A null title means the default title. For example, a property whose title is "Load"
			// selects the custom option and shows "Load" in the field.
			boolean isTitle = title != null;
			custom.setSelected(isTitle);
			if (isTitle == true)
				titleInput.setText(title);
		}

		public void updateModel(NodeProperty property) {
			// A selected custom option with an empty field stores "" rather than null, so it still
			// counts as a custom title.
			if (custom.isSelected()) {
				property.setTitle(titleInput.getText());
			} else {
				property.setTitle(null);
			}
		}
	}

	private class AppearancePanel extends AbstractPropertyPanel {
		private JComboBox comboBox;

		public AppearancePanel() {
			super();
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setBorder(new TitledBorder(Messages
					.getString("NodePropertyPanel.node_shape")));

			// プルダウンの設定
			Vector<AppearanceGroup> groupVector = new Vector<AppearanceGroup>();
			// The leading null entry stands for the default shape. The renderer shows it with the
			// default message, and it is stored back as a null appearance group.
			groupVector.add(null);
			groupVector.addAll(Arrays
					.asList(DefaultAppearanceGroup.getAppearanceGroups()));
			comboBox = new JComboBox(groupVector);
			comboBox.setRenderer(new DefaultListCellRenderer() {
				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					// The super call applies the usual selection colours and text. Afterwards only
					// the null entry has its text replaced, while real groups get their small icon
					// added.
					super.getListCellRendererComponent(list, value, index,
							isSelected, cellHasFocus);

					AppearanceGroup group = (AppearanceGroup) value;
					if (group == null) {
						setText(Messages.getString("NodePropertyPanel.default"));
					} else {
						setIcon(group.getSmallIcon());
					}

					return this;
				}
			});
			// Caps the height at 25 so the horizontal box does not stretch the combo box
			// vertically.
			comboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
			comboBox.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						requestOKButtonFocus();
					}
				}
			});

			add(comboBox);
		}

		public void setModel(NodeProperty property) {
			comboBox.setSelectedItem(property.getAppearanceGroup());
		}

		public void updateModel(NodeProperty property) {
			// The cast is valid because the model holds only AppearanceGroup instances and null.
			property.setAppearanceGroup((AppearanceGroup) comboBox
					.getSelectedItem());
		}
	}

	private class CommentPanel extends AbstractPropertyPanel {
		private JTextArea textArea;

		public CommentPanel() {
			super();
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setBorder(new TitledBorder(Messages
					.getString("NodePropertyPanel.comment")));

			textArea = new JTextArea();
			SwingUtils.setDefaultTextComponentOption(textArea);

			add(new JScrollPane(textArea));
		}

		public void setModel(NodeProperty property) {
			// A null comment leaves the text area empty.
			if (property.getComment() != null)
				textArea.setText(property.getComment());
		}

		public void updateModel(NodeProperty property) {
			String comment = textArea.getText();
			// An empty text area is stored as null, so clearing the comment removes it. Text that
			// contains only whitespace is kept as it is.
			if (comment != null && comment.length() < 1) {
				comment = null;
			}
			property.setComment(comment);
		}
	}

	private class CachePanel extends JPanel {
		public CachePanel(CacheData data, CacheHandler cacheHandler) {
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setBorder(new TitledBorder(Messages
					.getString("NodePropertyPanel.cache")));

			// All three caption labels use the same 80 by 20 size, so the value labels line up in
			// one column.
			Dimension size = new Dimension(80, 20);
			// When data is null or not valid, only the captions are shown and every value label is
			// skipped.
			boolean isCache = data != null && data.isValid();

			// キャッシュ・ファイル
			JLabel fileLabel = new JLabel(Messages
					.getString("NodePropertyPanel.file"));
			fileLabel.setPreferredSize(size);
			fileLabel.setMaximumSize(size);

			Box fileBox = Box.createHorizontalBox();
			fileBox.add(fileLabel);
			if (isCache) {
				JLabel file = new JLabel(data.getFile().getName());
				fileBox.add(file);
			}
			fileBox.add(Box.createHorizontalGlue());

			// キャッシュ・ロケーション
			JLabel locLabel = new JLabel(Messages
					.getString("NodePropertyPanel.address"));
			locLabel.setPreferredSize(size);
			locLabel.setMaximumSize(size);
			locLabel.setMinimumSize(size);
			Box locBox = Box.createHorizontalBox();
			locBox.add(locLabel);
			if (isCache) {
				// Shows the full path, which may not fit in the row. The tooltip repeats it so it
				// can still be read in full.
				JLabel loc = new JLabel(data.getFile().getPath());
				loc.setToolTipText(loc.getText());
				locBox.add(loc);
			}
			locBox.add(Box.createHorizontalGlue());

			// キャッシュ作成日時
			JLabel dateLabel = new JLabel(Messages
					.getString("NodePropertyPanel.created_datetime"));
			dateLabel.setPreferredSize(size);
			dateLabel.setMaximumSize(size);
			Box dateBox = Box.createHorizontalBox();
			dateBox.add(dateLabel);
			// The date row needs both valid cache data and a date. The value is formatted with
			// DateFormat.getInstance, which uses the short date and time style of the default
			// locale.
			if (isCache && data.isDate()) {
				JLabel date = new JLabel(DateFormat.getInstance().format(
						data.getDate().getTime()));
				dateBox.add(date);
			}
			dateBox.add(Box.createHorizontalGlue());

			Box mainBox = Box.createVerticalBox();
			mainBox.add(fileBox);
			mainBox.add(locBox);
			mainBox.add(dateBox);
			add(mainBox);
			// The trailing glue keeps the three rows pushed to the left edge.
			add(Box.createHorizontalGlue());
		}
	}

	/**
	 * setModel copies a property into the widgets, and updateModel writes the widgets back into a
	 * property. Every section's updateModel must set every field it owns, because getProperty
	 * starts from defaults.
	 */
	private interface ModelUpdater {
		public void setModel(NodeProperty property);

		public void updateModel(NodeProperty property);
	}
}
