/*
 * Shows a catalog key's value, a KeysTableModel, as a table of value maps inside a labeled widget.
 * loadContent builds the table, and updateWidget swaps in a new model when the key value changes.
 * The table is unloaded when the view becomes undisplayable. Adding a row either falls back to the
 * table's default add or opens a popup of concrete ValueMap types, built from the key's menu or
 * its class map. Picking one appends a row, selects it and opens its detail widget, which is
 * linked to the parent map through shared value-link names.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.CatalogKey;
import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.MenuElement;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueLink;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.node.ui.UIModel;
import com.cysalix.rflow.ui.common.table.GeneralTable;
import com.cysalix.rflow.ui.common.util.LoggableAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

public class CatalogKeyWidget extends LabeledWidget {

	private GeneralTable table;

	public CatalogKeyWidget(ValueMap valueMap, WidgetNode widgetNode) {
		super(valueMap, widgetNode);

	}

	@Override
	protected void loadContent() {
		setLayout(new BorderLayout());

		table = new ValueMapTable(getKey());
		add(table, BorderLayout.CENTER);

		updateWidgetValue();
	}

	@Override
	protected Object getValue() {
		throw new UnsupportedOperationException();
	}

	@Override
	public CatalogKey getKey() {
		return (CatalogKey)super.getKey();
	}

	@Override
	protected boolean isError() {
		return false;
	}

	public GeneralTable getTable() {
		return table;
	}

	@Override
	public void updateWidget() {
		// The models are compared by identity, so the table is reset only when the key holds a
		// different model object. Before loadContent runs, table is null and nothing happens.
		if (table != null && table.getInnerModel() != getTableModel()) {
			table.setModel(getTableModel(), getValueMap());
		}
	}

	@Override
	public boolean startEditing() {
		return false;
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();

		if (table != null) {
			table.unload();
		}
	}

	private KeysTableModel getTableModel() {
		// The key's value must be a KeysTableModel; any other type throws ClassCastException here.
		return (KeysTableModel) getKeyValue();
	}

	private class ValueMapTable extends GeneralTable {

		public ValueMapTable(TableKey tableModel) {
			super(tableModel);
		}

		private ValueMapKey getValueMapKey() {
			GeneralTableModel model = CatalogKeyWidget.this.getTableModel();
			// The last column's key is taken as the one holding the row value maps, and its class
			// map drives the add menu.
			return (ValueMapKey) model.getColumnKey(model.getColumnCount() - 1);
		}

		@Override
		protected void add(ActionEvent e) {
			// キーが持つクラスマップを取得
			Map classMap = getValueMapKey().getClassMap();
			// With no class map or a single entry there is nothing to choose, so the default add
			// is used.
			if (classMap == null || classMap.size() <= 1) {
				super.add(e);
				return;
			}

			JPopupMenu menu = new JPopupMenu();
			// メニューが定義されていれば、メニューを作成
			if (CatalogKeyWidget.this.getKey().getMenu() != null) {
				for (MenuElement element : CatalogKeyWidget.this.getKey().getMenu().getChildren()) {
					createMenu(menu, element);
				}
			} else {
				// クラスマップからmenu作成
				for (Map.Entry entry : (Set<Map.Entry>) classMap.entrySet()) {
					// Each class map value is a class name. Only classes that can be built with a
					// no-argument constructor and that are ValueMaps become menu items; the others
					// print a stack trace and are left out.
					String s = (String) entry.getValue();
					Object object = null;
					try {
						object = Class.forName(s).newInstance();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (object instanceof ValueMap) {
						menu.add(new AddAction((ValueMap) object));
					}
				}
			}

			// メニューを表示
			int x = 0;
			int y = 0;
			// The popup opens at the source component's x and bottom edge when the source is a
			// Component, otherwise at the table's top-left corner.
			if (e.getSource() instanceof Component) {
				Component component = (Component) e.getSource();
				x = component.getX();
				y = component.getY() + component.getHeight();
			}
			menu.show(this, x, y);
		}

		private void createMenu(Object parent, MenuElement element) {
			// Leaves become AddActions for the class mapped to the element id. Branches become
			// submenus that are filled recursively before being attached to the parent.
			if (element.isLeaf()) {

				// An id missing from the class map gives a null name, so Class.forName throws and
				// the catch below skips the entry.
				String className = getValueMapKey().getClassMap().get(
						element.getId());

				try {
					ValueMap createdMap = (ValueMap) Class.forName(className)
							.newInstance();

					AddAction action = new AddAction(createdMap);
					if (parent instanceof JPopupMenu) {
						((JPopupMenu) parent).add(action);
					} else if (parent instanceof JMenu) {
						((JMenu) parent).add(action);
					}
				} catch (Exception ex) {
					// entries whose class cannot be instantiated are skipped
				}
			} else {

				JMenu menu = new JMenu(element.getTitle());
				for (MenuElement child : element.getChildren()) {
					createMenu(menu, child);
				}
				if (parent instanceof JPopupMenu) {
					((JPopupMenu) parent).add(menu);
				} else if (parent instanceof JMenu) {
					((JMenu) parent).add(menu);
				}
			}
		}

		private class AddAction extends LoggableAction {

			private ValueMap valueMap;

			public AddAction(ValueMap valueMap) {
				// Only UIModel instances supply a title and small icon; other value maps get an
				// item with no name or icon.
				if (valueMap instanceof UIModel) {
					UIModel model = ((UIModel) valueMap);
					putValue(Action.NAME, model.getTitle());
					putValue(Action.SMALL_ICON, model.getSmallIcon());
				}
				this.valueMap = valueMap;
			}

			@Override
			public void action(ActionEvent e) {
				// The row is appended at the end, so row count minus one selects it, in column 0.
				CatalogKeyWidget.this.getTableModel().addNewRow(valueMap);

				CatalogKeyWidget.this.getTable().setCellSelection(
						CatalogKeyWidget.this.getTableModel().getRowCount() - 1,
						0);
				// Detail editing is deferred to a later event-dispatch turn, so it runs after the
				// current action and the selection change.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						ValueMapTable.this.startDetailEditing();
					}
				});
			}
		}

		private void updateValueLink(ValueMap parentMap, ValueMap object) {
			// Linking only applies when both the parent and the child map implement HasValueLink.
			if (!(parentMap instanceof HasValueLink)
					|| !(object instanceof HasValueLink)) {
				return;
			}

			HasValueLink link = (HasValueLink) object;
			HasValueLink parentLink = (HasValueLink) parentMap;
			// For each link name on the child, the parent's and child's keys with that name are
			// joined by ValueLink.create. A name that is missing on either side is skipped.
			for (String s : link.getValueLinkNames()) {
				Key key1 = parentLink.getValueLinkKey(s);
				Key key2 = link.getValueLinkKey(s);
				if (key1 == null || key2 == null) {
					continue;
				}
				ValueLink.create(parentMap, key1, object, key2, true);
			}
		}

		@Override
		protected Component createDetail(Object value) {
			ValueMap map = (ValueMap) value;
			// The links are made each time a detail is created, before WidgetFactory builds the
			// widget for the row's map.
			updateValueLink(CatalogKeyWidget.this.getValueMap(), map);

			return WidgetFactory.getInstance().create(map);
		}

		@Override
		protected TableCellRenderer getRenderer(Key key) {
			// Value-map columns get a renderer that adds the model's small icon. Other keys keep
			// the default renderer.
			if (key instanceof ValueMapKey) {
				return new UIModelRenderer();
			} else {
				return super.getRenderer(key);
			}
		}

		protected class UIModelRenderer extends GeneralTableRenderer {

			protected UIModelRenderer() {
			}

			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);

				Icon icon = null;
				if (value instanceof UIModel) {
					icon = ((UIModel) value).getSmallIcon();
				}
				// The icon is cleared for values that are not UIModel, so a reused renderer does
				// not keep the previous cell's icon.
				setIcon(icon);
				return this;
			}
		}
	}
}
