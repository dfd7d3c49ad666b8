/*
 * Keeps a fixed set of actions on R workspace objects under string keys, and arranges some of them
 * into a tree that drives a context menu. Each action decides whether it applies to the selected
 * objects and is prepared with the R interface and that selection. It then builds an R command
 * string for passCommand, opens a viewer, or fills the clipboard. getPopupMenu walks the tree,
 * adds only enabled actions, collapses repeated separators and hands the edit submenu to the
 * addEditMenu hook. Direct callers go through doAction, which prepares the action before the base
 * class runs it.
 */
package com.cysalix.rflow.ui.app.r.object;

import com.cysalix.rflow.Rflow;
import com.cysalix.rflow.core.app.r.base.RInterface;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RObjectSet;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.common.component.Actions;
import com.cysalix.rflow.ui.common.util.PlatformUtility;
import com.cysalix.rflow.ui.common.view.ViewOpenType;
import com.cysalix.rflow.ui.util.UIUtility;
import com.google.common.collect.Lists;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class RObjectActions extends Actions {

	public static final String NULL = "NULL";
	public static final String OBJECT_VIEW = "OBJECT_VIEW";
	public static final String PRINT = "PRINT";
	public static final String SUMMARY = "SUMMARY";
	public static final String REMOVE = "REMOVE";
	public static final String PAGE = "PAGE";
	public static final String PLOT = "PLOT";
	public static final String HIST = "HIST";
	public static final String HIST0 = "HIST0";
	public static final String PIE = "PIE";
	public static final String LOGICAL_BARPLOT = "LOGICAL_BARPLOT";
	public static final String FACTOR_BARPLOT = "FACTOR_BARPLOT";
	public static final String TABLE = "TABLE";
	public static final String DATAFRAME_PLOT = "DATAFRAME_PLOT";
	public static final String COPY = "COPY";

	/**
	 * Menu layout tree whose node user objects are actions, the SEPARATOR marker string, or label
	 * strings that become submenus; child order is menu order.
	 */
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode();

	/**
	 * Marker matched by toString equality in the menu builders, so a submenu label with this exact
	 * text would be treated as a separator.
	 */
	protected static final String SEPARATOR = "<separator>";
	/**
	 * Localized label that getPopupMenu matches by text to route that node to addEditMenu instead
	 * of filling it from child nodes.
	 */
	protected static final String EDIT_MENU = Messages.getString("Action.open_with_external_editor");

	/**
	 * Eagerly built singleton; the protected constructor still allows subclasses with their own
	 * menu trees.
	 */
	private static final RObjectActions instance = new RObjectActions();

	public static RObjectActions getInstance() {
		return instance;
	}

	/**
	 * Registers every action by key, but only some are placed in the menu tree; PAGE, HIST0, PIE,
	 * LOGICAL_BARPLOT, FACTOR_BARPLOT, DATAFRAME_PLOT and NULL are reachable only through doAction
	 * or get.
	 */
	protected RObjectActions() {
		put(NULL, new NullAction());
		put(OBJECT_VIEW, createOpenAction());
		put(PRINT, new PrintAction());
		put(SUMMARY, new SummaryAction());
		put(REMOVE, new RmAction());
		put(PAGE, new PageAction());
		put(PLOT, new PlotAction());
		put(HIST, new HistAction());
		put(HIST0, new HistAction0());
		put(PIE, new PieAction());
		put(LOGICAL_BARPLOT, new LogicalBarplotAction());
		put(FACTOR_BARPLOT, new FactorBarplotAction());
		put(TABLE, new TableAction());
		put(DATAFRAME_PLOT, new DataframePlotAction());
		put(COPY, new Copy());

		// Tree nodes hold whatever get returns for each key, so preparing a node's action in the
		// menu builders changes that action object's prepared selection.
		root.add(new DefaultMutableTreeNode(get(OBJECT_VIEW)));
		root.add(new DefaultMutableTreeNode(SEPARATOR));
		root.add(new DefaultMutableTreeNode(EDIT_MENU));
		root.add(new DefaultMutableTreeNode(SEPARATOR));
		root.add(new DefaultMutableTreeNode(get(PRINT)));
		root.add(new DefaultMutableTreeNode(get(SUMMARY)));
		root.add(new DefaultMutableTreeNode(get(TABLE)));
		root.add(new DefaultMutableTreeNode(get(REMOVE)));
		root.add(new DefaultMutableTreeNode(SEPARATOR));
		root.add(new DefaultMutableTreeNode(get(PLOT)));
		root.add(new DefaultMutableTreeNode(get(HIST)));
		root.add(new DefaultMutableTreeNode(SEPARATOR));
		root.add(new DefaultMutableTreeNode(get(COPY)));
	}

	/**
	 * Factory hook for the open action registered under OBJECT_VIEW, which both the menu and
	 * getDefaultAction then use.
	 */
	protected RObjectAction createOpenAction() {
		return new ObjectViewAction();
	}

	public void doAction(Object key, RInterface rInterface, RObject rObject) {
		doAction(key, rInterface, new RObject[]{rObject});
	}

	/**
	 * The cast throws ClassCastException if the key maps to anything other than an RObjectAction;
	 * preparing first means the action runs against this interface and selection rather than
	 * whatever was prepared last.
	 */
	public void doAction(Object key, RInterface rInterface, RObject[] rObjects) {
		((RObjectAction)get(key)).prepare(rInterface, rObjects);
		super.doAction(key);
	}

	/**
	 * Builds a fresh popup on each call; an action is prepared and added only when isActionEnable
	 * accepts the selection, so the same action may appear for one selection and be missing for
	 * another.
	 */
	public JPopupMenu getPopupMenu(RInterface ri, RObject[] objects) {
		JPopupMenu menu = new JPopupMenu();
		for (Enumeration<?> e = root.children(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
			if (node.getUserObject() instanceof RObjectAction) {
				RObjectAction action = (RObjectAction)node.getUserObject();
				if (action.isActionEnable(objects)){
					action.prepare(ri, objects);
					menu.add(action);
				}
			} else if (node.getUserObject().toString().equals(SEPARATOR)) {
				// A separator is skipped when the menu is still empty or already ends in one, so
				// consecutive markers or markers after disabled actions yield at most one
				// separator.
				if (menu.getComponentCount() > 0
						&& !(menu.getComponent(menu.getComponentCount() - 1) instanceof JSeparator)) {
					menu.addSeparator();
				}
			} else {
				// Any other string becomes a submenu; the edit label is passed to addEditMenu
				// along with the popup, which decides whether to add the submenu at all, while
				// other labels are filled from child nodes and added only if they gained items.
				JMenu dummy = new JMenu(node.getUserObject().toString());
				if (node.getUserObject().toString().equals(EDIT_MENU)) {
					addEditMenu(ri, objects, menu, dummy);
				} else {
					if (!node.isLeaf()) createPopupMenu(ri, objects, dummy, node);
					if (dummy.getItemCount() > 0) menu.add(dummy);
				}
			}
		}

		// Final separator cleanup is delegated here after all nodes are placed.
		UIUtility.clearPopupSeparator(menu);
		return menu;
	}

	/**
	 * Empty hook in this class, so the edit submenu never appears unless an override adds it to
	 * the popup.
	 */
	protected void addEditMenu(RInterface ri, RObject[] objects, JPopupMenu popup, JMenu menu) {
	}

	/**
	 * Same walk as getPopupMenu but for a JMenu, whose items are counted with getItemCount and
	 * read with getMenuComponent; the root parameter shadows the field and lets this recurse into
	 * nested submenus.
	 */
	protected void createPopupMenu(RInterface ri, RObject[] objects, JMenu menu, DefaultMutableTreeNode root) {
		for (Enumeration<?> e = root.children(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
			if (node.getUserObject() instanceof RObjectAction) {
				RObjectAction action = (RObjectAction)node.getUserObject();
				if (action.isActionEnable(objects)){
					action.prepare(ri, objects);
					menu.add(action);
				}
			} else if (node.getUserObject().toString().equals(SEPARATOR)) {
				if (menu.getItemCount() > 0
						&& !(menu.getMenuComponent(menu.getItemCount() - 1) instanceof JSeparator)) {
					menu.addSeparator();
				}
			} else {
				JMenu dummy = new JMenu(node.getUserObject().toString());
				if (!node.isLeaf()) {
					createPopupMenu(ri, objects, dummy, node);
				}
				if (dummy.getItemCount() > 0) menu.add(dummy);
			}
		}
	}

	/**
	 * Returns the open action prepared for one object, without checking isActionEnable.
	 */
	public Action getDefaultAction(RInterface ri, RObject object) {
		RObjectAction action = (RObjectAction)get(OBJECT_VIEW);
		action.prepare(ri, new RObject[]{object});
		return action;
	}

	/**
	 * Registered under NULL but never enabled and has an empty name, so it never shows in a menu
	 * and its action does nothing.
	 */
	public static class NullAction extends RObjectAction {

		@Override
		public void action(RInterface client, RObject[] objects) {
		}

		@Override
		public String getActionName() {
			return "";
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return false;
		}
	}


	public static class ObjectViewAction extends RObjectAction {

		@Override
		public String getActionName() {
			return Messages.getString("Action.open");
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			// A single object always enables Open; a selection of several is enabled only when
			// RObjectViewer accepts it.
			return objects.length == 1 || RObjectViewer.isViewable(Lists.newArrayList(objects));
		}

		/**
		 * create may return null, in which case nothing is opened.
		 */
		@Override
		public void action(RInterface client, RObject[] objects) {
			RObjectViewer view = RObjectViewer.create(client, Lists.newArrayList(objects));
			if (view != null) {
				Rflow.mainView().openViewAtDefaultObjectPane(view, ViewOpenType.OPEN_NEW, true);
			}
		}
	}

	/**
	 * Enabled only for a single object with a non-empty type; for an object whose full name is
	 * df$x it sends print(df$x).
	 */
	public static class PrintAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "print";
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& objects[0].getType().length() > 0;
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			passCommand(client, "print(" + objects[0].getFullName() + ")");
		}
	}

	public static class SummaryAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "summary";
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& objects[0].getType().length() > 0;
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			passCommand(client, "summary(" + objects[0].getFullName() + ")");
		}
	}

	/**
	 * Removes objects either from the workspace or from their shared parent; the Delete key stroke
	 * comes from PlatformUtility.
	 */
	public static class RmAction extends RObjectAction {

		public RmAction() {
			putValue(ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
		}

		@Override
		public String getActionName() {
			return Messages.getString("Action.remove");
		}

		/**
		 * Reads objects[0], so the selection must hold at least one object; ObjectUtils.equals
		 * counts two null parents as equal, so several top-level objects qualify together.
		 */
		@Override
		public boolean isActionEnable(RObject[] objects) {
			RObject parent = objects[0].getParent();
			for (int i=1; i<objects.length; i++) {
				if (!ObjectUtils.equals(parent, objects[i].getParent())) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			// Returns unless the user confirms; YES_OPTION and OK_OPTION share the value 0 in
			// JOptionPane, so Yes passes this check.
			if (JOptionPane.showConfirmDialog(
					Rflow.mainFrame(),
					Messages.getString("Message.confirm_delete"),
					Messages.getString("Message.confirm"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) return;

			RObject parent = objects[0].getParent();
			StringBuilder cmd = new StringBuilder();
			// Top-level objects are removed with one call, e.g. a and b give rm(a, b).
			if (parent == null) {
				cmd.append("rm(");
				for (int i=0; i<objects.length; i++) {
					cmd.append(objects[i].getFullName());
					if (i != objects.length - 1) {
						cmd.append(", ");
					}
				}
				cmd.append(")");
			} else {
				cmd.append(parent.getFullName());
				cmd.append(" <- ");
				cmd.append(parent.getFullName());
				cmd.append("[");

				List<String> integers = new ArrayList<String>();
				List<String> names = new ArrayList<String>();

				for (int i=0; i<objects.length; i++) {
					RObject rObject = objects[i];

					if (rObject.isIndexName()) {
						integers.add(rObject.getName());
					} else {
						names.add(RUtility.quote(rObject.getName()));
					}
				}

				StringBuilder namesOp = new StringBuilder();
				if (names.size() > 0) {
					namesOp.append("names(");
					namesOp.append(parent.getFullName());
					namesOp.append(") %in% c(");
					namesOp.append(StringUtils.join(names, ','));
					namesOp.append(")");
				}

				// With parent lst, index children 2 and 5 and one named child this gives lst <-
				// lst[-c(2,5,which(names(lst) %in% c(...)))], mixing negative positions and
				// negated which results.
				if (integers.size() > 0) {
					cmd.append("-c(");
					cmd.append(StringUtils.join(integers, ','));

					if (names.size() > 0) {
						cmd.append(",");
						cmd.append("which(");
						cmd.append(namesOp.toString());
						cmd.append(")");
					}

					cmd.append(")");
				} else {
					// With only named children the subset is a logical mask, e.g. lst <-
					// lst[!(names(lst) %in% c(...))].
					cmd.append("!(");
					cmd.append(namesOp.toString());
					cmd.append(")");
				}

				cmd.append("]");
			}

			passCommand(client, cmd.toString());
		}
	}

	public static class PageAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "page";
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& objects[0].getType().length() > 0;
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			passCommand(client, "page(" + objects[0].getFullName() + ", method=\"print\")");
		}

	}

	public static class PlotAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "plot";
		}

		/**
		 * Several objects qualify only if each is one-dimensional with the same length as the
		 * first; dims {10} and {10} pass, while {10} and {10,2} fail.
		 */
		@Override
		public boolean isActionEnable(RObject[] objects) {
			if (objects.length == 1) return true;

			int dim = objects[0].getDim()[0];
			for (RObject object : objects) {
				if (object.getDim().length != 1 || object.getDim()[0] != dim) {
					return false;
				}
			}

			return true;
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			String cmd = null;
			if (objects.length == 1) {	// x plot
				cmd = "plot(" + objects[0].getFullName() + ")";
			} else {
				boolean isDataFrame = false;
				RObject df = objects[0].getParent();
				// A data-frame plot needs the first object's parent to have class data.frame and
				// every object with a non-null parent to share it; objects without a parent do not
				// break the check.
				if (df != null && df.getClas().equals("data.frame")) {
					isDataFrame = true;

					for (RObject object : objects) {
						if(object.getParent() != null && !df.equals(object.getParent())) {
							isDataFrame = false;
							break;
						}
					}
				}

				if (isDataFrame) {	//formula data=df plot
					// Column names are used bare because data= supplies the frame.
					cmd = RUtility.function("plot", "", toFormula(objects, false), "data", df.getFullName());
				} else if (objects.length == 2) { // x, y plot
					// Two unrelated objects are plotted as x against y by full name.
					cmd = "plot(" + objects[0].getFullName() + ", " + objects[1].getFullName() + ")";
				} else {	// formula pair plot
					cmd = "plot(" + toFormula(objects, true) + ")";
				}
			}

			if (cmd != null) {
				passCommand(client, cmd);
			}
		}

		/**
		 * Two objects give a two-sided formula with the first on the left, e.g. a and b give a ~
		 * b; three or more give ~ a + b + c.
		 */
		private String toFormula(RObject[] exps, boolean hasDollar) {
			if (exps.length == 2) {
				return toFormula(exps[0], exps[1], hasDollar);
			}

			StringBuilder dest = new StringBuilder();
			dest.append("~");
			for (int i = 0; i < exps.length; i++) {
				RObject exp = exps[i];

				dest.append(" ");
				dest.append(hasDollar ? exp.getFullName() : exp.getName());

				if (i != exps.length - 1) {
					dest.append(" +");
				}
			}

			return dest.toString();
		}

		private String toFormula(RObject lhs, RObject rhs, boolean hasDollar) {
			StringBuilder dest = new StringBuilder();
			dest.append(hasDollar ? lhs.getFullName() : lhs.getName());
			dest.append(" ~ ");
			dest.append(hasDollar ? rhs.getFullName() : rhs.getName());
			return dest.toString();
		}
	}

	/**
	 * Enabled only for a single numeric or integer object.
	 */
	public static class HistAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "hist";
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& (objects[0].getClas().equals("numeric")
							|| objects[0].getClas().equals("integer"));
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			passCommand(client, "hist(" + objects[0].getFullName() + ")");
		}
	}

	/**
	 * Same enabling as HistAction, but the command also fills the bars and adds a subtitle
	 * counting non-finite values when any exist; DataframePlotAction uses this variant.
	 */
	public static class HistAction0 extends RObjectAction {

		@Override
		public String getActionName() {
			return "hist";
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& (objects[0].getClas().equals("numeric")
							|| objects[0].getClas().equals("integer"));
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			String objectName = objects[0].getFullName();
			passCommand(client,
					"hist("
						+ objectName
						+ ", col=\"wheat\", sub=ifelse(any(!is.finite("
							+ objectName
							+ ")), paste(sum(!is.finite("
								+ objectName
								+ ")), \"value(s) unavailable\"), \"\"), font.sub=2, col.sub=2)");
		}
	}

	/**
	 * Tabulates the object first, so the slices are the counts of each distinct value.
	 */
	public static class PieAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "pie";
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& (objects[0].getClas().equals("numeric")
							|| objects[0].getClas().equals("integer")
							|| objects[0].getClas().equals("character")
							|| objects[0].getClas().equals("factor"));
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			String objectName = objects[0].getFullName();
			passCommand(client,
					"pie("
						+ "table("
							+ objectName
							+ "))");
		}
	}

	/**
	 * Wraps the call in an anonymous R function so substitute recovers the passed expression,
	 * which deparse turns into the plot title.
	 */
	public static class LogicalBarplotAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "barplot for logical";
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& objects[0].getClas().equals("logical");
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			passCommand(client,
					"(function(x){\n" +
					"xname <- paste(deparse(substitute(x), 100), collapse = \"\\n\")\n" +
					"barplot(summary(factor(x), maxsum=6),  col=terrain.colors(3), main=xname)\n" +
					"})(" + objects[0].getFullName() +")");
		}
	}

	/**
	 * Same title technique as the logical barplot, applied directly to a factor with a reordered
	 * six-colour palette.
	 */
	public static class FactorBarplotAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "barplot for factor";
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& objects[0].getClas().equals("factor");
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			passCommand(client,
					"(function(x){\n" +
					"xname <- paste(deparse(substitute(x), 100), collapse = \"\\n\")\n" +
					"barplot(summary(x, maxsum=6),  col=terrain.colors(6)[c(1,3,5,2,4,6)], main=xname)\n" +
					"})(" + objects[0].getFullName() + ")");
		}
	}

	public static class TableAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "table";
		}

		/**
		 * Needs a single factor or character object whose first dimension exceeds 1.
		 */
		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& (objects[0].getClas().equals("factor") || objects[0].getClas().equals("character"))
					&& objects[0].getDim()[0] > 1;
		}

		@Override
		public void action(RInterface client, RObject[] objects) {
			String cmd = RUtility.function("table", "", objects[0].getFullName());
			passCommand(client, cmd);
		}
	}

	public static class DataframePlotAction extends RObjectAction {

		@Override
		public String getActionName() {
			return "dataframe plot";
		}

		/**
		 * Enabled for a single data frame whose second dimension, the column count, is below 26.
		 */
		@Override
		public boolean isActionEnable(RObject[] objects) {
			return objects.length == 1
					&& objects[0].getClas().equals("data.frame")
					&& objects[0].getDim()[1] < 26;
		}

		@Override
		public void action(RInterface rInterface, RObject[] objects) {
			// Fetches the frame's child objects; a null result ends the action before any screen
			// is split.
			RObjectSet os = rInterface.client().getObjects(objects[0], false, 100);
			if (os == null) return;

			// Splits the device into four panels; each of the first four columns is drawn into its
			// own screen.
			rInterface.receiver().passCommand("split.screen(c(2,2))");
			// at most the first four columns fit the 2x2 screen layout
			int size = os.getObjects().size() > 4 ? 4 : os.getObjects().size();
			for(int i = 0; i < size; i++) {
				rInterface.receiver().passCommand("screen(" + (i + 1) + ")");
				RObject object = os.getObjects().get(i);
				// Columns of other classes select their screen but draw nothing; the helper
				// actions are built fresh and called directly, so no prepare step runs for them.
				if (object.getClas().equals("numeric") || object.getClas().equals("integer")) {
					new HistAction0().action(rInterface, new RObject[]{object});
				} else if (object.getClas().equals("logical")) {
					new LogicalBarplotAction().action(rInterface, new RObject[]{object});
				} else if (object.getClas().equals("factor")) {
					new FactorBarplotAction().action(rInterface, new RObject[]{object});
				}
			}

			// Closing all screens afterward returns the device to a single panel for later plots.
			passCommand(rInterface, "close.screen(all.screens=TRUE)");
		}
	}

	/**
	 * Puts a transferable built from the interface and selection on the system clipboard; it is
	 * always enabled.
	 */
	private static class Copy extends RObjectAction implements ClipboardOwner {

		public Copy() {
			// Uses the platform menu modifier with C as the accelerator.
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
		}

		@Override
		public void action(RInterface ri, RObject[] objects) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new RObjectTransferable(ri, objects), this);
		}

		@Override
		public String getActionName() {
			return Messages.getString("Action.copy");
		}

		@Override
		public boolean isActionEnable(RObject[] objects) {
			return true;
		}

		@Override
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
		}

	}

}
