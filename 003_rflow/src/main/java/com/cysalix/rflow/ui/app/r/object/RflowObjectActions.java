/*
 * Builds the context menu for R objects: the base menu items, a separator, then items from
 * RUINodeActions appended to the same menu. The edit submenu is built from a tree of actions. It
 * holds one edit action per pair of consecutive tokens in the editors setting, a "<separator>"
 * text node, and then an action that edits with a selection. The shared instance from getInstance
 * serves every caller.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.base.Settings;
import com.cysalix.rflow.ui.app.r.RUINodeActions;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class RflowObjectActions extends RObjectActions {
  /**
   * Created once when the class loads; getInstance returns this same object, typed as the base
   * RObjectActions.
   */
  private static final RObjectActions instance = new RflowObjectActions();

  public static RObjectActions getInstance () {
    return instance;
  }

  @Override
  public JPopupMenu getPopupMenu (RInterface r, RObject[] objects) {
    JPopupMenu menu = super.getPopupMenu(r, objects);
    menu.addSeparator();

    // A new RUINodeActions fills the menu on each call, so its items always follow the separator
    // added after the base items.
    RUINodeActions actions = new RUINodeActions();
    actions.createPopupMenu(menu, r, objects);

    return menu;
  }

  @Override
  protected void addEditMenu (RInterface r, RObject[] objects, JPopupMenu popupMenu, JMenu editMenu) {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    // The editors setting is a flat list of name and path pairs, e.g. [nameA, pathA, nameB, pathB]
    // gives two actions. A trailing unpaired entry is ignored by the i + 1 bound.
    List<String> tokens = Rflow.settings().getValue(Settings.EDITORS);
    for (int i = 0; i + 1 < tokens.size(); i += 2) {
      String pkg = tokens.get(i);
      String fx = tokens.get(i + 1);
      RObjectEditAction action = new RObjectEditAction(pkg, fx);
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(action);
      root.add(node);
    }

    // This text node sits between the configured editor actions and the selection-based action in
    // the tree given to createPopupMenu.
    DefaultMutableTreeNode separatorNode = new DefaultMutableTreeNode("<separator>");
    root.add(separatorNode);

    DefaultMutableTreeNode customNode = new DefaultMutableTreeNode(new RObjectEditActionWithSelection());
    root.add(customNode);

    if (root.getChildCount() == 0)
      return;

    editMenu.setEnabled(true);
    createPopupMenu(r, objects, editMenu, root);
    // The submenu is added to the popup only if createPopupMenu put at least one item into it.
    if (editMenu.getItemCount() > 0)
      popupMenu.add(editMenu);
  }
}
