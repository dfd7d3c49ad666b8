/*
 * Edits the argument list of an R add-on builder model. The view is a table of RArgKeyEntry rows,
 * each pairing an argument name with a key model, under a toolbar with an R help action. Selecting
 * a row shows a DetailPanel whose combo box changes the entry's key-model class and swaps in a
 * matching editor widget. When the widget becomes displayable it binds the table to the model's
 * ARGS value and listens for TYPE changes to show or hide the help button. A one-time hierarchy
 * search finds the enclosing preview tab pane, so help pages can open beside the editor.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.base.KeyModel;
import com.cysalix.rflow.core.app.r.RAddonBuilderModel;
import com.cysalix.rflow.core.app.r.RArgKeyEntry;
import com.cysalix.rflow.core.app.r.RStrKeyModel;
import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.common.keyvalue.BatchAddSupport;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceBatchAddSupport;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceProvider;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RBrowser;
import com.cysalix.rflow.ui.app.r.RHelpView;
import com.cysalix.rflow.ui.app.r.RJavaUI;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.component.SwitchPanel;
import com.cysalix.rflow.ui.common.keyvalue.Widget;
import com.cysalix.rflow.ui.common.keyvalue.WidgetFactory;
import com.cysalix.rflow.ui.common.table.GeneralTable;
import com.cysalix.rflow.ui.common.table.UIGeneralTableModel;
import com.cysalix.rflow.ui.common.view.View;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.common.view.ViewTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.pushingpixels.substance.api.renderers.SubstanceDefaultListCellRenderer;

/**
 * The ValueMap must be an RAddonBuilderModel, because getBuilderModel casts it without a check.
 * The widget also serves as the choice provider for the argument column.
 */
public class RArgEntryWidget extends Widget implements ChoiceProvider,HierarchyListener,ValueChangeEventHandler {
	/**
	 * Created in loadContent; it is null before that, which updateWidget guards against.
	 */
	private ValueMapTable table;
	/**
	 * Stays null until hierarchyChanged finds an ancestor carrying a preview view. RHelp uses it
	 * to decide whether help opens in a side tab.
	 */
	private ViewTabbedPane previewTabpane;
	private JButton rHelpButton;
	
	public RArgEntryWidget(ValueMap map, WidgetNode node) {
		super(map,node);
	}

	@Override
	protected void loadContent() {
		setLayout(new BorderLayout());
		
		table = new ValueMapTable(RAddonBuilderModel.ARGS);
		add(table,BorderLayout.CENTER);
		

		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		JLabel title = new JLabel(RAddonBuilderModel.ARGS.getTitle());
		toolbar.add(title);
		toolbar.add(Box.createHorizontalStrut(2));
		// The button returned for the action is kept so that valueChanged can hide it when the
		// builder type is not the default.
		rHelpButton = toolbar.add(new RHelp());
		rHelpButton.setFocusable(false);
		add(toolbar,BorderLayout.NORTH);
		
		// The listener removes itself once the preview tab pane has been found.
		addHierarchyListener(this);
		
		
	}

	@Override
	public void updateImmediately() {
		// There is nothing to flush until a row has been selected and createDetail has built the
		// detail panel.
		if(table.detailPanel==null)
			return;
		// This is the editor currently shown for the selected entry's key model. Only a Widget can
		// have pending edits to push.
		Component comp = table.detailPanel.panel.get();
		if(comp instanceof Widget) {
			((Widget)comp).updateImmediately();
		}
	}

	@Override
	public boolean startEditing() {
		return false;
	}
	
	/**
	 * With condition false the table is always rebound. With true it is rebound only when the
	 * model's ARGS table model differs from the one the table currently holds.
	 */
	private void updateWidget(boolean condition) {
		if(table==null)
			return;
		
		if(!condition || table.getInnerModel()!=getTableModel()) {
			table.setModel(getTableModel(), getValueMap());
		}
	}
	
	public void updateWidget() {
		updateWidget(true);
	}
	
	@Override
	protected void viewDidBecomeDisplayable() {
		super.viewDidBecomeDisplayable();
		// Rebinding is forced here because viewDidBecomeUndisplayable unloaded the table.
		updateWidget(false);
		// This registration is paired with the removal in viewDidBecomeUndisplayable, so the
		// handler is attached only while the widget is displayable.
		getValueMap().addEventHandler(this);
	}

	@Override
	protected void viewDidBecomeUndisplayable() {
		super.viewDidBecomeUndisplayable();
		if(table!=null) {
			table.unload();
		}
		getValueMap().removeEventHandler(this);
	}

	private RAddonBuilderModel getBuilderModel() {
		return (RAddonBuilderModel)getValueMap();
	}

	private KeysTableModel getTableModel() {
		return getValueMap().getValue(RAddonBuilderModel.ARGS);
	}

	private class ValueMapTable extends GeneralTable {
		private DetailPanel detailPanel;

		public ValueMapTable(TableKey tableKey) {
			super(tableKey);
		}
		
		protected UIGeneralTableModel createUIGeneralTableModel(KeysTableModel model) {
			return new ArgsTableModel(model);
		}
		
		/**
		 * Shows every row through one editable choice column whose cell value is the RArgKeyEntry
		 * itself.
		 */
		private class ArgsTableModel extends UIGeneralTableModel {
			private ChoiceKey argKey;

			public ArgsTableModel(KeysTableModel model) {
				super(model, true);
				// Because the choice key is editable, the user can pick a suggested argument from
				// getChoices or type a new name.
				argKey = ChoiceKey.builder("arg","").setChoiceEditable(true).setChoiceProvider(RArgEntryWidget.this).build();
			}
			
			/**
			 * Returns the same key for any column index, since the table has a single column.
			 */
			public Key<?> getColumnKey(int col) {
				return argKey;
			}
			public Key<?>[] getColumnKeys() {
				return new Key<?>[] {argKey};
			}
			/**
			 * A typed String renames the existing entry's argument in place and keeps its key
			 * model. Other values go through the default handling.
			 */
			public void setValueAt(Object value, int row, int col) {
				if(value instanceof String) {
					((RArgKeyEntry)getValueAt(row, col)).setArgument(value.toString());
				} else {
					super.setValueAt(value, row, col);
				}
			}
			
		}
		
		/**
		 * One DetailPanel is created lazily and reused for every selected row; setEntry rebinds it
		 * to the new entry.
		 */
		protected Component createDetail(Object valueObj) {
			if(detailPanel==null)
				detailPanel = new DetailPanel();
			detailPanel.setEntry((RArgKeyEntry) valueObj);
			return detailPanel;
		}
		
		protected BatchAddSupport<?> getBatchAddSupport() {
			final ArgsTableModel model = (ArgsTableModel)getModel();
			return new ChoiceBatchAddSupport(model.argKey) {
				public void apply(List<String> sel, Key<?> key, ValueMap map) {
					// Collects the string form of each existing row, so that selected choices
					// already present are not added twice.
					Set<String> mset = new HashSet<String>();
					
					for(int i=0;i<model.getModelRowCount();i++) {
						mset.add(model.getValueAt(i, 0).toString());
					}
					
					// The additions are grouped into one value change. endValueChange sits in
					// finally so it runs even if adding a row throws.
					model.beginValueChange();
					try {
						for(Object o : sel) {
							String item = o.toString();
							if(!mset.contains(item)) {
								// A new row gets a string key model whose key id equals the
								// argument name.
								RStrKeyModel str = new RStrKeyModel();
								str.setKeyId(item);
								RArgKeyEntry ent = new RArgKeyEntry();
								ent.setArgument(item);
								ent.setKeyModel(str);
								
								model.addNewRow(ent);
							}
						}
					} finally {
						model.endValueChange();
					}
				}
			};
		}
	}

	/**
	 * Lets the user choose the key-model type of the selected entry and shows the editor widget
	 * for that model.
	 */
	private class DetailPanel extends JPanel implements ActionListener {
		private JComboBox<String> types;
		private SwitchPanel panel;
		private RArgKeyEntry entry;
		private Map<String,KeyModel> typeModels;
		private Map<Class<?>,String> classToKey;

		DetailPanel() {
			Set<String> keySet = RArgKeyEntry.KEY_MODEL.getClassMap().keySet();
			String[] keys = keySet.toArray(new String[keySet.size()]);
			
			typeModels = new HashMap<String,KeyModel>(keys.length);
			classToKey = new HashMap<Class<?>,String>(keys.length);
			// Creates one instance of every registered key-model class up front; the combo
			// renderer uses these only for their title and icon. classToKey maps a model class
			// back to its combo key. A missing or non-instantiable class stops construction with a
			// RuntimeException.
			for(int i=0;i<keys.length;i++) {
				String key = keys[i];
				try {
					Class<?> cls = Class.forName(RArgKeyEntry.KEY_MODEL.getClassMap().get(key));
					typeModels.put(key, (KeyModel)cls.newInstance());
					classToKey.put(cls, key);
				} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			
			types = new JComboBox<String>(keys);
			// The listener is attached before any entry is set, so setSelectedItem in setEntry can
			// trigger actionPerformed.
			types.addActionListener(this);
			types.setRenderer(new TypesRenderer());
			
			JPanel typePanel = new JPanel(new MigLayout(new LC().insets("0","0","4","0").fill()));
			typePanel.add(types);
			
			panel = new SwitchPanel();
			
			//do layout
			setLayout(new BorderLayout());
			add(typePanel,BorderLayout.NORTH);
			add(panel,BorderLayout.CENTER);
		}
		/**
		 * Set an entry object to UI
		 * @param entry
		 */
		public void setEntry(RArgKeyEntry entry) {
			this.entry =entry;
			refreshKeyModelUI();
			// The entry must be assigned first, because a resulting actionPerformed reads it. That
			// call returns early, since the selected class matches the entry's model.
			types.setSelectedItem(classToKey.get(entry.getKeyModel().getClass()));
		}
		
		private void refreshKeyModelUI() {
			// A new editor widget is built for the key model each time, replacing the one held by
			// the switch panel.
			panel.set(WidgetFactory.getInstance().create(entry.getKeyModel()));
		}
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			String k = types.getSelectedItem().toString();
			String cname = RArgKeyEntry.KEY_MODEL.getClassMap().get(k);
			try {
				Class<?> cls = Class.forName(cname);
				// Reselecting the current type keeps the existing model and all of its settings.
				if(cls.equals(entry.getKeyModel().getClass())) 
					return;
				
				// Switching type creates a new model of the chosen class and carries over only the
				// key id and title. Other settings of the old model are dropped.
				KeyModel model = (KeyModel)cls.newInstance();
				model.setKeyId(entry.getKeyModel().getKeyId());
				model.setKeyTitle(entry.getKeyModel().getKeyTitle());			
				entry.setKeyModel(model);
				
				refreshKeyModelUI();
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e2) {
				throw new RuntimeException(e2);
			}
		}
		
		
		private class TypesRenderer extends SubstanceDefaultListCellRenderer {
			/* (non-Javadoc)
			 * @see org.pushingpixels.substance.api.renderers.SubstanceDefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
			 */
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
				// Looks up the instance created for this combo key and shows its title and small
				// icon instead of the raw key string.
				KeyModel km = DetailPanel.this.typeModels.get(value.toString());
				this.setText(km.getTitle());
				this.setIcon(km.getSmallIcon());
				return this;
			}
		}
	}

	
	/**
	 * A toolbar action that asks R for help on the builder model's function. Acting as an
	 * RBrowser, it receives the help page path and shows it in the preview tab pane.
	 */
	private class RHelp extends LoggableAction implements RBrowser {
		private RHelpView helpView;

		/**
		 * Default constructor
		 *
		 */
		public RHelp() {
			putValue(NAME, Messages.getString("Widget.R.help"));
			putValue(SMALL_ICON, Icons.getIcon("16/help.png"));
			putValue(SHORT_DESCRIPTION, getValue(NAME));
		}

		/* (non-Javadoc)
		 * @see com.cysalix.rflow.ui.common.component.LoggableAction#action(java.awt.event.ActionEvent)
		 */
		
		@Override
		public void action(ActionEvent e) {
			
			// The lookup runs as a job on the R query queue instead of on the calling thread.
			R.queryQueue().addQuery(new Runnable() {
				@Override
				public void run() {
					String fstr = getBuilderModel().getFunction();
					// If no function is named, there is nothing to look up.
					if(fstr.isEmpty())
						return;

					
					// With a preview pane present, this action registers itself as a browser only
					// around the evaluation and unregisters in finally, even if the evaluation
					// throws. Without a preview pane it evaluates without registering.
					if(previewTabpane!=null) {
						RJavaUI.addBrowser(RHelp.this);
						try {
							// For a function named lm, this evaluates print(?lm).
							R.client().silentIdleEval("print(?"+fstr+")");
						} finally {
							RJavaUI.removeBrowser(RHelp.this);
						}
					} else {
						R.client().silentIdleEval("print(?"+fstr+")");
					}
				}
			});
			
						
		}

		/* (non-Javadoc)
		 * @see com.cysalix.rflow.ui.app.r.RBrowser#open(java.lang.String, boolean)
		 */

		@Override
		public void open(final String path,  boolean splitin) {
			// Only split requests are handled, and only when a preview pane was found; any other
			// request is ignored.
			if(splitin && previewTabpane!=null) {
				// The Swing work is deferred to the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// On the first call it reuses an RHelpView tab already in the pane, or
						// else creates a fixed, icon-only one, then opens it. Later calls reload
						// the cached view and bring it to the front.
						if(helpView==null) {
							for(int i=0;i<previewTabpane.getTabCount();i++) {
								Component comp = previewTabpane.getComponentAt(i);
								if(comp instanceof RHelpView) {
									helpView = (RHelpView)comp;
									break;
								}
							}
							if(helpView==null) {
								helpView = new RHelpView();
								helpView.setClosable(false);
								helpView.setIconOnly(true);
								helpView.setRBrowser(RHelp.this);
							}
							previewTabpane.openView(helpView, ViewOpenType.OPEN_NEW,true);
							helpView.load(path);
						} else {
							helpView.load(path);
							helpView.toFront();
						}
					}
				});
				
			}
		}
	}

	@Override
	public List<Choice> getChoices(ValueMap value) {
		// The ValueMap argument is ignored; choices always come from this widget's builder model.
		return getBuilderModel().getArgChoices();
	}

	/* (non-Javadoc)
	 * @see com.cysalix.rflow.core.common.keyvalue.ChoiceProvider#isLabel()
	 */
	
	@Override
	public boolean isLabel() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.cysalix.rflow.core.common.keyvalue.ChoiceProvider#isDescription()
	 */
	
	@Override
	public boolean isDescription() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.cysalix.rflow.core.common.keyvalue.ChoiceProvider#isExclusive()
	 */
	
	@Override
	public boolean isExclusive() {
		return false;
	}

	
	/* (non-Javadoc)
	 * @see java.awt.event.HierarchyListener#hierarchyChanged(java.awt.event.HierarchyEvent)
	 */
	
	@Override
	public void hierarchyChanged(HierarchyEvent arg0) {
		// Walks up the parents, stopping below the Window and skipping containers that are not
		// JComponents. The first one whose PROPERTY_PREVIEW client property holds a View supplies
		// the tab pane, and the listener is then removed so the search runs once.
		Container ctx = this;
		while(ctx.getParent()!=null) {
			Container next = ctx.getParent();
			if(next instanceof Window) {
				break;
			}
			ctx = next;
			
			if(!(ctx instanceof JComponent))
				continue;

			View prev = (View)((JComponent)ctx).getClientProperty("PROPERTY_PREVIEW");
			if(prev!=null) {
				previewTabpane = prev.getParentTabbedPane();
				removeHierarchyListener(this);
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler#valueChanged(com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent)
	 */

	@Override
	public void valueChanged(ValueChangeEvent evt) {
		// The help button is visible only while the builder model reports the default type.
		if(evt.getKey()==RAddonBuilderModel.TYPE) {
			rHelpButton.setVisible(getBuilderModel().isTypeDefault());
		}
	}

	
}
