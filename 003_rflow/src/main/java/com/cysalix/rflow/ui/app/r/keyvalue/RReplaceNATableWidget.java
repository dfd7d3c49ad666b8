/*
 * A table widget that edits a list of RReplaceNA rows and adds a toolbar action that merges the
 * selected rows into one RReplaceNAMulti entry. NATableActions registers this Unify action next to
 * the inherited actions and enables it only while at least one row is selected. Unify gathers the
 * non-empty columns of every selected row and takes its other settings from the first selected
 * row. It swaps the selected rows for the merged entry inside one undoable-edit update and one
 * value-change bracket of the list model, so the merge forms a single compound edit.
 */
package com.cysalix.rflow.ui.app.r.keyvalue;

import com.cysalix.rflow.core.app.r.RReplaceNA;
import com.cysalix.rflow.core.app.r.RReplaceNAMulti;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.list.ListModel;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.base.Icons;
import com.cysalix.rflow.ui.common.keyvalue.ComponentTableKeyWidget;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class RReplaceNATableWidget extends ComponentTableKeyWidget {

  public RReplaceNATableWidget(ValueMap valueMap, WidgetNode widgetNode) {
    super(valueMap, widgetNode);
  }

  @Override
  protected ComponentTableActions createActions() {
    return new NATableActions();
  }

  @Override
  protected void configureToolBar(JToolBar toolBar) {
    // The order of the add calls sets the button order, which places Unify between Remove and Up.
    toolBar.add(createButton(ComponentTableActions.Add.class));
    toolBar.add(createButton(ComponentTableActions.Remove.class));
    toolBar.add(createButton(NATableActions.Unify.class));
    toolBar.add(createButton(ComponentTableActions.Up.class));
    toolBar.add(createButton(ComponentTableActions.Down.class));
  }

  private class NATableActions extends ComponentTableActions {

    public NATableActions() {
      super();
      put(new Unify());
      // Runs updateState again once Unify is registered, so Unify's enabled state matches the
      // current selection from the start.
      updateState();
    }

    @Override
    protected void updateState() {
      super.updateState();
      Action action = get(Unify.class);
      // Null while Unify is not yet registered, for example if updateState runs before put has
      // added it.
      if (action != null) {
        action.setEnabled(getTable().getSelections().length > 0);
      }
    }

    private class Unify extends AbstractAction {

      public Unify() {
        putValue(NAME, Messages.getString("Action.group"));
        putValue(SMALL_ICON, Icons.getIcon("16/arrow_join_right.png"));
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        ComponentTable table = getTable();
        ListModel listModel = getListModel();
        int[] selections = table.getSelections();
        // Guards against an empty selection even though the action is disabled then, because the
        // action can still be invoked directly.
        if (selections.length < 1) {
          return;
        }
        getUndoableEditSupport().beginUpdate();
        listModel.beginValueChange();
        try {
          table.clearSelection();
          // Only the first selected row supplies the settings beyond the columns for the merged
          // entry.
          RReplaceNA replaceNA = (RReplaceNA) listModel.get(selections[0]);
          // Example: rows with columns [a], [b, ""] and [c] give [a, b, c]; empty names are
          // dropped and duplicate names are kept.
          List<String> columns = Arrays.stream(selections)
              .mapToObj(r -> (RReplaceNA) listModel.get(r))
              .flatMap(na -> na.getColumns().stream())
              .filter(item -> !item.isEmpty())
              .collect(Collectors.toList());
          RReplaceNAMulti multi= new RReplaceNAMulti(columns, replaceNA);
          // The rows are removed before the merged entry is added. With selections {1, 3}, rows 1
          // and 3 go and the merged entry lands at index 1.
          listModel.remove(selections);
          listModel.add(selections[0], multi);
          // Deferred so the selection is set after the table has processed the removal and
          // insertion.
          SwingUtilities.invokeLater(() -> table.setSelectedIndex(selections[0]));
        } finally {
          // The finally block closes both brackets even if a cast or model call fails, for example
          // when a selected row is not an RReplaceNA.
          getUndoableEditSupport().endUpdate();
          listModel.endValueChange();
        }
      }
    }
  }
}
