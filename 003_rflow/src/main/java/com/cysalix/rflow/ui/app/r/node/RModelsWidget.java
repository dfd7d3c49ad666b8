/*
 * Shows RModel values as rows of a list-and-details table with a single name column, and adds
 * model creation and running to it. Insert opens a popup with one entry per modeling method. Each
 * entry carries a fresh model with a name not used by any existing row. Choosing an entry inserts
 * that model, selects it and then starts detail editing. A run action, placed first in the table
 * popup, builds an RModeling from the selected rows. It hands the result to the root node's
 * executor, or to the global task queue when there is none.
 */
package com.cysalix.rflow.ui.app.r.node;

import com.cysalix.rflow.core.app.r.RModel;
import com.cysalix.rflow.core.app.r.RModelInterface;
import com.cysalix.rflow.core.app.r.RModeling;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TableKey;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ValueMapKey;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.core.flow.FlowRunOption;
import com.cysalix.rflow.core.node.OpExecutor;
import com.cysalix.rflow.core.task.NodeModelTask;
import com.cysalix.rflow.core.task.TaskQueue;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.node.ui.UINodeModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.component.LoggableAction;
import com.cysalix.rflow.ui.common.keyvalue.ListAndDetailsKeyWidget;
import com.cysalix.rflow.ui.common.table.GeneralTable;
import com.cysalix.rflow.ui.common.table.UIGeneralTableModel;
import com.cysalix.rflow.ui.util.UIUtility;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A list and details widget for RModel entries
 */
public class RModelsWidget extends ListAndDetailsKeyWidget {

	/**
	 * Taken from the root node's properties and may be null, which routes runs to TaskQueue
	 * instead.
	 */
	private OpExecutor executor;

	/** Creates the widget and looks up the executor of the root node */
	public RModelsWidget(ValueMap valueMap, WidgetNode widgetNode) {
		super(valueMap, widgetNode);
		executor = (OpExecutor)widgetNode.getRoot().getProperty(OpExecutor.PROPERTY_EXECUTOR);
	}

	@Override
	protected GeneralTable createTable(TableKey tableKey) {
		return new ModelsTable(tableKey);
	}

	// ********* inner classes for RModels ****************
	private class ModelsTable extends ListAndDetailsKeyWidget.ValueMapTable {
		public ModelsTable(TableKey tableKey) {
			super(tableKey);
		}

		/** create UI table model */
		@Override
		protected UIGeneralTableModel createUIGeneralTableModel(KeysTableModel tableModel) {
			return new ModelsTableModel(tableModel);
		}

		@Override
		protected GeneralTableActions createActions() {
			return new RModelsActions();
		}

		@Override
		protected void insert(ActionEvent e, int row) {
			// Every row's value under this key is cast to RModel, so the table must hold only
			// models.
			ValueMapKey valueMapKey = getValueMapKey();
			Set<String> existedNames = new HashSet<String>();

			// get the existed model names
			Iterator it = RModelsWidget.this.getTableModel().iterator();
			while(it.hasNext()) {
				KeysTableRow tableRow = (KeysTableRow)it.next();
				RModel model = (RModel)tableRow.getValue(valueMapKey);
				existedNames.add(model.getName());
			}

			JPopupMenu pop = new JPopupMenu();
			// One popup entry per method choice, each with its own model instance built up front.
			for(Choice choice: RModelInterface.METHOD.getChoices(null)) {
				// The id of a throwaway RModel selects the model type to create through OpManager;
				// the method is then set on the new instance.
				RModel newModel = (RModel)OpManager.getInstance().getInstance(new RModel().getId());
				newModel.putValue(RModel.METHOD, choice.getValue());

				// generate a non-duplicated name
				String defaultName = newModel.getDefaultName();
				// The default name is tried first, then suffixes _1, _2 and so on. For example,
				// with "lm" and "lm_1" taken, the loop yields "lm_1", then "lm_2", and stops on
				// "lm_2".
				String name = defaultName;
				for(int i = 0; existedNames.contains(name) || i > 1000; i++) {
					name = defaultName + "_" + (i + 1);
				}
				newModel.setName(name);

				// The insertion row is fixed when the popup is built, not when the entry is
				// chosen.
				AddAction action = new AddAction(newModel, row);
				pop.add(action);
			}
			showPopupMenu(pop, e.getSource());
		}

		@Override
		protected void configurePopup(JPopupMenu pop) {
			super.configurePopup(pop);
			// Run selected goes first, followed by a separator, ahead of the entries added by the
			// base popup.
			pop.insert(actions.get(RModelsActions.RunSelected.class), 0);
			pop.insert(new JPopupMenu.Separator(), 1);
		}

		// ****************** inner classes for ModelsTable *****************
		@SuppressWarnings("serial")
		private class AddAction extends AbstractAction {
			private RModel rModel;			// for the new row
			private int row;			// to be inserted at

			public AddAction(RModel model, int row) {
				// The menu entry is labelled by the model's method, not by its generated name.
				putValue(NAME, model.getMethodLabel());
				this.rModel = model;
				this.row = row;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// Add a new model
				stopEditing();
				KeysTableModel tableModel = RModelsWidget.this.getTableModel();
				// The new model is inserted, scrolled into view and selected, in that order.
				// Detail editing is queued so it starts after the current event has been handled.
				tableModel.insertNewRow(row, rModel);
				table.scrollRectToVisible(table.getCellRect(row, 0, true));
				selectCell(row, 0);
				SwingUtilities.invokeLater(() -> {
					startDetailEditing();
				});
			}
		}

		// ********* inner classes *************************************
		@SuppressWarnings("serial")
		private class RModelsActions extends GeneralTableActions {

			public RModelsActions() {
				super();
				// Registered under its class so configurePopup and updateState can fetch it with
				// get(RunSelected.class).
				put(new RunSelected());
			}

			@SuppressWarnings("serial")
			private class RunSelected extends LoggableAction {

				public RunSelected() {
					putValue(NAME, Messages.getString("Action.run_selection"));
					putValue(SMALL_ICON, Icons.getIcon("16/bullet_arrow_right.png"));
					// Menu shortcut key plus R.
					putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtility.MENU_KEY_MASK));
				}

				/** run the selected models */
				@Override
				public void action(ActionEvent e) {
					int[] rows = table.getSelectedRows();
					// Nothing runs when no row is selected.
					if(rows == null || rows.length == 0) return;
					// The widget's value map is cast to RModeling, and runSelectionInstance builds
					// the run from the selected row indices.
					RModeling modeling = ((RModeling)getValueMap()).runSelectionInstance(rows);
					// Runs right away and focuses the result when it finishes.
					FlowRunOption runOption = FlowRunOption.createRunImmediatelyOption().setFocusResult(true);
					NodeModelTask task = new NodeModelTask(runOption, new UINodeModel(modeling));
					if(executor != null) {
						executor.run(task);
					} else {
						TaskQueue.getInstance().addTask(task);
					}
				}
			}

			@Override
			protected void updateState() {
				// Besides the base table actions, Run selected is enabled only while the table has
				// a selection.
				super.updateState();

				// RunSelection
				boolean isSelectionEmpty = table.getSelectionModel().isSelectionEmpty();
				get(RunSelected.class).setEnabled(!isSelectionEmpty);
			}
		}

		// ********* ModelsTableModel definition **************************
		private class ModelsTableModel extends UIGeneralTableModel {
			/**
			 * The only column, keyed "name" with an empty default. getColumnKey returns it for
			 * every index.
			 */
			private StrKey nameKey = StrKey.builder("name", "").build();

			public ModelsTableModel(KeysTableModel tableModel) {
				super(tableModel, true);
			}

			@Override
			public Key<?> getColumnKey(int index) {
				return nameKey;
			}
			@Override
			public Key<?>[] getColumnKeys() {
				return new Key<?>[]{nameKey};
			}

			/** override and set the name */
			@Override
			public void setValueAt(Object value, int row, int col) {
				// A String edit renames the model already in that row instead of replacing the row
				// value. Any other value is passed to the base model.
				if(value instanceof String) { // set the value explicitly
					RModel m = (RModel)getValueAt(row, col);
					m.setName(value.toString());
				} else {
					super.setValueAt(value, row, col);
				}
			}
		}
	}
}
