/*
 * Displays a list-and-details key as a table whose model is the key's current value, a
 * KeysTableModel, and shows the selected row's ValueMap as a detail widget built by WidgetFactory.
 * loadContent builds the table and adds it. updateWidget swaps in the model only when the key
 * value now refers to a different object, and the table is unloaded when the view stops being
 * displayable. When the last column's ValueMapKey lists more than one class, inserting a row opens
 * a popup of ValueMap types, built from the key's menu tree or from the class map. The chosen
 * AddAction inserts that map, selects the new row and queues detail editing.
 */
package com.cysalix.rflow.ui.common.keyvalue;

import com.cysalix.rflow.core.common.keyvalue.HasValueLink;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.ListAndDetailsKey;
import com.cysalix.rflow.core.common.keyvalue.MenuElement;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueLink;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.feature.search.ListSearchResult;
import com.cysalix.rflow.core.feature.search.SearchResult;
import com.cysalix.rflow.node.ui.Operation;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.table.GeneralTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

/**
 *
 * Widget for  {@link ListAndDetailsKey}
 */
public class ListAndDetailsKeyWidget extends LabeledWidget {

    private static final Logger LOGGER =
            Logger.getLogger(ListAndDetailsKeyWidget.class.getName());

    /**
     * Created in loadContent and null before it, which is why updateWidget, select and
     * viewDidBecomeUndisplayable check it.
     */
    private GeneralTable table;


    public ListAndDetailsKeyWidget(ValueMap valueMap,
            WidgetNode widgetNode) {
        super(valueMap, widgetNode);
    }


    @Override
    protected void loadContent() {
        setLayout(new BorderLayout());
        // The key is passed as a TableKey, and subclasses can supply a different table by
        // overriding createTable.
        table = createTable(getKey());
        add(table, BorderLayout.CENTER);
        updateWidgetValue();
    }

    protected GeneralTable createTable(final TableKey key) {
        return new ValueMapTable(key);
    }


    public GeneralTable getTable() {
        return table;
    }


    @Override
    public void updateWidget() {
        // Compares by identity, so the model is reset only when the key value has been replaced by
        // another KeysTableModel object; repeated calls with the same model leave the table alone.
        if (table != null && table.getInnerModel() != getTableModel()) {
            table.setModel(getTableModel(), getValueMap());
        }
    }


    public boolean startEditing() {
        return false;
    }


    @Override
    public void select(SearchResult result) {
        // Only list search results map to a row; other result types, and calls made before
        // loadContent, are ignored.
        if (result instanceof ListSearchResult && table != null) {
            table.select((ListSearchResult) result);
        }
    }


    @Override
    public void clearSelection() {
        table.clearDetailSelection();
    }


    @Override
    protected void viewDidBecomeDisplayable() {
        super.viewDidBecomeDisplayable();
        // Refreshes on redisplay so that a model replaced while the view was hidden is picked up.
        updateWidget();
    }


    @Override
    protected void viewDidBecomeUndisplayable() {
        super.viewDidBecomeUndisplayable();
        if (table != null) {
            // The table object is kept, so updateWidget can use it again when the view becomes
            // displayable.
            table.unload();
        }
    }


    @Override
    protected Object getValue() {
        // The value is not read from this widget; the rows live in the KeysTableModel that
        // getTableModel returns.
        throw new UnsupportedOperationException();
    }


    public ListAndDetailsKey getKey() {
        return (ListAndDetailsKey) super.getKey();
    }


    protected boolean isError() {
        return false;
    }


    /**
     * The key's value must be a KeysTableModel; any other type fails the cast with a
     * ClassCastException.
     */
    protected KeysTableModel getTableModel() {
        return (KeysTableModel) getKeyValue();
    }

    /**
     * The List part of @ListAndDetailsKeyWidget.
     */
    protected class ValueMapTable extends GeneralTable {

		public ValueMapTable(TableKey key) {
			super(key);
		}

        /**
         * Takes the last column's key as the one describing the row objects; for a model with 3
         * columns it reads column index 2.
         */
        protected ValueMapKey getValueMapKey() {
            GeneralTableModel model = ListAndDetailsKeyWidget.this.getTableModel();
            return (ValueMapKey) model.getColumnKey(model.getColumnCount() - 1);
        }

        @Override
        protected void insert(final ActionEvent actionEvent,final int row) {
        	Map<String, String> classMap = getValueMapKey().getClassMap();
        	// With no class map, or only one class, there is nothing to choose, so the plain table
        	// insert runs without a menu.
        	if(classMap == null || classMap.size() <= 1){
        		super.insert(actionEvent, row);
        		return;
        	}

            JPopupMenu menu = new JPopupMenu();

            // A menu tree on the key takes precedence and gives nested submenus; otherwise there
            // is one flat entry per class-map entry.
            if(ListAndDetailsKeyWidget.this.getKey().getMenu() != null) {
            	for (MenuElement element: ListAndDetailsKeyWidget.this.getKey().getMenu().getChildren()) {
					createMenu(menu, element, row);
				}
			} else {
				Set<Map.Entry<String, String>> entrySet = classMap.entrySet();
				for (Map.Entry<String, String> entry : entrySet) {
					String value = entry.getValue();
					Object object = null;
					// Each class name is loaded and instantiated through its no-argument
					// constructor; on failure the error is logged, object stays null and that
					// entry is skipped.
					try {
						Class<?> clazz = Class.forName(value);
						object = clazz.newInstance();
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Failed to create instance of: " + value, e);
					}
					// Classes that do not produce a ValueMap give no menu entry.
					if(object instanceof ValueMap) {
						AddAction action = new AddAction((ValueMap)object, row);
						menu.add(action);
					}
				}
			}
			showPopupMenu(menu, actionEvent.getSource());
        }

        /**
         * Places the menu just below the source component, at its x and at its y plus its height,
         * using those values as coordinates on this table. Example: a source at (10, 5) that is 20
         * high opens the menu at (10, 25). A source that is not a component, or that sits inside a
         * popup menu, opens it at (0, 0).
         */
        protected void showPopupMenu(JPopupMenu menu, Object source) {
			int x = 0;
			int y = 0;
			if(source instanceof Component) {
				Component comp = (Component) source;
				if (!(comp.getParent() instanceof JPopupMenu)) {
					x = comp.getX();
					y = comp.getY() + comp.getHeight();
				}
			}
			menu.show(ValueMapTable.this, x, y);
		}

        /**
         * Recursive builder. A leaf maps its id through the class map to a class name and adds an
         * AddAction. An inner element becomes a JMenu titled by the element and is filled
         * depth-first. The parent must be a JPopupMenu or a JMenu; any other parent receives
         * nothing.
         */
        private void createMenu(Object parent, MenuElement element, int row){
        	if(element.isLeaf()){
        		String value = getValueMapKey().getClassMap().get(element.getId());
				Object object = null;
				try {
					Class<?> clazz = Class.forName(value);
					object = clazz.newInstance();
					// A leaf whose class cannot be loaded or instantiated, or is not a ValueMap,
					// is left out.
					if(object instanceof ValueMap){
						AddAction action = new AddAction((ValueMap)object, row);
						if(parent instanceof JPopupMenu){
							((JPopupMenu)parent).add(action);
						}else if(parent instanceof JMenu){
							((JMenu)parent).add(action);
						}
					}
				} catch (Exception e) {
					// do nothing
				}
        	}else{
        		JMenu menu = new JMenu(element.getTitle());
        		for (MenuElement child : element.getChildren()) {
    				createMenu(menu, child, row);
    			}
        		// The submenu is attached after its children are added, so a branch with no usable
        		// leaves still appears as an empty submenu.
        		if(parent instanceof JPopupMenu){
					((JPopupMenu)parent).add(menu);
				}else if(parent instanceof JMenu){
					((JMenu)parent).add(menu);
				}
        	}
        }

		/**
		 * Inserts one ValueMap at a fixed row. The map is instantiated while the menu is built, so
		 * each time the popup opens it holds fresh instances.
		 */
		private class AddAction  extends
        		LoggableAction {
        	private ValueMap valueMap;
        	private int row;

        	public AddAction(ValueMap valueMap, int row) {
        		// Only Operation maps set a title and icon here; other ValueMaps get an entry with
        		// no name set by this constructor.
        		if(valueMap instanceof Operation){
        			Operation op = (Operation) valueMap;
        			putValue(NAME, op.getTitle());
        			putValue(SMALL_ICON, op.getSmallIcon());
        		}
        		this.valueMap = valueMap;
        		this.row = row;
        	}

			@Override
			public void action(ActionEvent actionEvent) {
                // Selects column 0 of the inserted row so the detail view switches to the new map.
                ListAndDetailsKeyWidget.this.getTableModel().insertNewRow(row, valueMap);
                ListAndDetailsKeyWidget.this.getTable().setCellSelection(row, 0);

      		    // Detail editing is queued on the event thread, so it runs only after the current
      		    // action and its selection handling have finished.
      		    SwingUtilities.invokeLater(new Runnable() {
      				@Override
      				public void run() {
      					startDetailEditing();
      				}
      			});
			}
        }

        /**
         * For each value-link name the new map declares, a ValueLink is created when both the
         * owner map and the new map have a key for that name. If either map lacks HasValueLink,
         * nothing is linked.
         */
        @Deprecated
        private void updateValueLink(ValueMap valueMap,ValueMap newMap){
        	if(valueMap instanceof HasValueLink && newMap instanceof HasValueLink){
          		HasValueLink newMapLink = (HasValueLink)newMap;
          		HasValueLink onwerLink = (HasValueLink)valueMap;

          		for(String name:newMapLink.getValueLinkNames()){
          			Key<?> key = onwerLink.getValueLinkKey(name);
          			Key<?> newMapKey = newMapLink.getValueLinkKey(name);
          			if(key != null && newMapKey != null){
          				ValueLink.create(valueMap, key, newMap, newMapKey, true);
          			}
          		}
          	}
        }

        @Override
        protected Component createDetail(Object object) {
            // The row object must be a ValueMap; it is linked to the owning widget's map before
            // its widget is created.
            ValueMap mapValue = (ValueMap) object;
            updateValueLink(ListAndDetailsKeyWidget.this.getValueMap(),mapValue);

            return WidgetFactory.getInstance().create(mapValue);
        }

        @Override
        protected TableCellRenderer getRenderer(Key<?> key) {
            // Columns keyed by a ValueMapKey render through OpRenderer; all other columns use the
            // inherited renderer.
            if (key instanceof ValueMapKey) {
                return new OpRenderer();
            }
            return super.getRenderer(key);
        }


        /**
         * Renders cells with the standard look and adds an Operation's small icon. The icon is set
         * to null for other values, because the same component is returned for every cell and
         * would otherwise keep the previous icon.
         */
        protected class OpRenderer extends GeneralTableRenderer {
            protected OpRenderer() {
                super();
            }


            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row,
                    int column) {
                super.getTableCellRendererComponent(table, value, isSelected,
                        hasFocus, row, column);
                Icon icon = null;
                if (value instanceof Operation) {
                    icon = ((Operation) value).getSmallIcon();
                }
                setIcon(icon);
                return this;
            }
        } // inner class OpRenderer
        
    } // inner class ValueMapTable
    
}
