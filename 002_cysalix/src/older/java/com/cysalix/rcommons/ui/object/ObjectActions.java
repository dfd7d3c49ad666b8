/*
 * Builds and runs the R object actions offered for objects picked in the UI, each one turning the
 * selected RObject array into an R command or a UI step. The constructor files each action under a
 * string key, then fills a private tree whose children set the order of the popup menu.
 * getPopupMenu walks that tree and keeps only the actions whose isActionEnable accepts the
 * selection, preparing each before adding it. doAction and getDefaultAction also call prepare with
 * the interface and objects before the action runs. Most actions build R source and send it to the
 * console through passCommand.
 */
package com.cysalix.rcommons.ui.object;

import com.cysalix.rcommons.r.RInterface;
import com.cysalix.rcommons.r.RObject;
import com.cysalix.rcommons.r.RUtility;
import com.cysalix.rcommons.resource.Messages;
import com.cysalix.rcommons.ui.common.Actions;
import com.cysalix.rcommons.ui.common.PlatformUtility;
import com.cysalix.rcommons.ui.common.RCommonsUI;
import com.cysalix.rcommons.ui.common.UIUtility;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The type Object actions.
 */
public class ObjectActions extends Actions {
	/**
	 * String keys under which the constructor stores each action; doAction and get look actions up
	 * by these keys.
	 */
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
	public static final String COPY_FULL_OBJECT_NAME = "COPY_FULL_OBJECT_NAME";

	/**
	 * Children give the popup order: a user object is an ObjectAction, the SEPARATOR string, or a
	 * label string that becomes a submenu.
	 */
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
	/**
	 * The constant SEPARATOR.
	 */
	protected static final String SEPARATOR = "<separator>";
	/**
	 * The constant EDIT_MENU.
	 */
	protected static final String EDIT_MENU = Messages.getString("Action.open_with_external_editor");


	/**
	 * Built eagerly when the class loads; the constructor is protected, so a subclass can supply
	 * its own action set.
	 */
	private static final ObjectActions instance = new ObjectActions();

	/**
	 * Gets instance.
	 *
	 * @return the instance
	 */
	public static ObjectActions getInstance() {
		return instance;
	}

	/**
	 * Default ObjectActions
	 *
	 * Override this to customize the actions.
	 */
	protected ObjectActions() {
		// Each action is registered by key first, because the tree below pulls its entries back
		// out with get and so needs them in place.
		put(NULL, new NullAction());
		put(OBJECT_VIEW, new ObjectViewAction());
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

		// Only these entries reach the popup; HIST0, PIE, the barplots, PAGE and DATAFRAME_PLOT
		// are stored here but are reached only by key or from another action.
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
	 * Do action.
	 * １つのオブジェクトに対するアクションの場合この方法につく
	 * @param key the key
	 * @param r   the r
	 * @param robj  the robj
	 */
	public void doAction(Object key, RInterface r, RObject robj) {
		// Wraps the single object in a one-element array, so every action handles the multi-object
		// form.
		doAction(key, r, new RObject[] { robj });
	}

	/**
	 * Do action.
	 * 複数のオブジェクトに対するアクションの場合はこの方法を使う
	 * @param key  the key
	 * @param r    the r
	 * @param robj the robj
	 */
	public void doAction(Object key, RInterface r, RObject[] robj) {
		((ObjectAction) get(key)).prepare(r, robj);
		// prepare must run before the base dispatch, so the action is given this interface and
		// these objects before it is fired by key.
		super.doAction(key);
	}

	/**
	 * Show object view.
	 *
	 * @param r    the r
	 * @param robj the robj
	 */
	public void showObjectView(RInterface r, RObject robj) {
		// Opens the object through OBJECT_VIEW, whose isActionEnable accepts exactly one object.
		doAction(ObjectActions.OBJECT_VIEW, r, robj);
	}

	/**
	 * Gets popup menu.
	 *
	 * @param r    the r
	 * @param robj the robj
	 * @return the popup menu
	 */
	public JPopupMenu getPopupMenu(RInterface r, RObject[] robj) {
		// The selection must hold at least one object, since several isActionEnable checks read
		// robj[0].
		JPopupMenu popup = new JPopupMenu();

		Enumeration en = root.children();
		DefaultMutableTreeNode n;
		ObjectAction objAction;
		while (en.hasMoreElements()) {
			n = (DefaultMutableTreeNode) en.nextElement();
			if (n.getUserObject() instanceof ObjectAction) {
				objAction = (ObjectAction) n.getUserObject();
				// An action that rejects the selection is left out entirely rather than shown
				// disabled.
				if (objAction.isActionEnable(robj)) {
					objAction.prepare(r, robj);
					popup.add(objAction);
				}
			} else if (n.getUserObject().toString().equals(SEPARATOR)) {
				// A separator is added only after some item and never right after another
				// separator, so runs of disabled actions do not leave stacked separators.
				if (popup.getComponentCount() > 0 && !(popup.getComponent(popup.getComponentCount() - 1) instanceof JSeparator)) {
					popup.addSeparator();
				}
			} else {
				JMenu m = new JMenu(n.getUserObject().toString());
				// The edit label is handed to addEditMenu and skipped with continue, so this loop
				// never adds that menu itself; in this class the hook adds nothing.
				if (n.getUserObject().toString().equals(EDIT_MENU)) {
					addEditMenu(r, robj, popup, m);
					continue;
				}
				if (!n.isLeaf()) {
					createPopupMenu(r, robj, m, n);
				}
				if (m.getItemCount() > 0) {
					popup.add(m);
				}
			}
		}
		// Runs after the whole tree is walked, when the popup holds its final item list.
		UIUtility.clearPopupSeparator(popup);
		return popup;
	}

	/**
	 * Add edit menu.
	 *
	 * @param r     the r
	 * @param robj  the robj
	 * @param popup the popup
	 * @param m     the m
	 */
	protected void addEditMenu(RInterface r, RObject[] robj, JPopupMenu popup, JMenu m) {
	}

	/**
	 * Pass command.
	 *
	 * @param r       the r
	 * @param command the command
	 */
	protected void passCommand(RInterface r, String command) {
		// Every command built by the actions goes through here to the console of the shared
		// RCommonsUI.
		RCommonsUI.get().passCommandToConsole(r, command);
	}

	/**
	 * Create popup menu.
	 *
	 * @param r    the r
	 * @param robj the robj
	 * @param menu the menu
	 * @param node the node
	 */
	protected void createPopupMenu(RInterface r, RObject[] robj, JMenu menu, DefaultMutableTreeNode node) {
		// Recursive form of the getPopupMenu loop for nested label nodes, filling a JMenu in place
		// of the popup; it has no edit-menu special case.
		Enumeration en = node.children();
		DefaultMutableTreeNode n;
		ObjectAction objAction;
		while (en.hasMoreElements()) {
			n = (DefaultMutableTreeNode) en.nextElement();
			if (n.getUserObject() instanceof ObjectAction) {
				objAction = (ObjectAction) n.getUserObject();
				if (objAction.isActionEnable(robj)) {
					objAction.prepare(r, robj);
					menu.add(objAction);
				}
			} else if (n.getUserObject().toString().equals(SEPARATOR)) {
				// Same separator rule as the top level, but checked through the menu's item count
				// and menu components.
				if (menu.getItemCount() > 0 && !(menu.getMenuComponent(menu.getItemCount() - 1) instanceof JSeparator)) {
					menu.addSeparator();
				}
			} else {
				JMenu m = new JMenu(n.getUserObject().toString());
				if (!n.isLeaf()) {
					createPopupMenu(r, robj, m, n);
				}
				if (m.getItemCount() > 0) {
					menu.add(m);
				}
			}
		}
	}

	/**
	 * Gets default action.
	 *
	 * @param r    the r
	 * @param robj the robj
	 * @return the default action
	 */
	public Action getDefaultAction(RInterface r, RObject robj) {
		ObjectAction objAction;
		// Prepares OBJECT_VIEW with the one object and returns it unrun, so the caller decides
		// when to fire it.
		objAction = (ObjectAction) get(OBJECT_VIEW);
		objAction.prepare(r, new RObject[] { robj });
		return get(OBJECT_VIEW);
	}

	/**
	 * The type Null action.
	 */
	public class NullAction extends ObjectAction {

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// Never enabled, has an empty name and does nothing, so it is never shown in a menu.
			return false;
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
		}

		@Override
		public String getActionName() {
			return "";
		}
	}

	/**
	 * The type Object view action.
	 */
	public class ObjectViewAction extends ObjectAction {

		@Override
		public String getActionName() {
			return Messages.getString("Action.open");
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// Enabled only for exactly one object; an empty or multiple selection hides it.
			return robj.length == 1;
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			RCommonsUI.get().openObject(r, robj[0], true);
		}
	}

	/**
	 * The type Print action.
	 */
	public class PrintAction extends ObjectAction {
		@Override
		public String getActionName() {
			return "print";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// Needs a single object whose type string is non-empty; an empty type hides print.
			return robj.length == 1 && robj[0].getType().length() > 0;
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			passCommand(r, "print(" + robj[0].getFullName() + ")");
		}
	}

	/**
	 * The type Summary action.
	 */
	public class SummaryAction extends ObjectAction {
		@Override
		public String getActionName() {
			return "summary";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			return robj.length == 1 && robj[0].getType().length() > 0;
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			passCommand(r, "summary(" + robj[0].getFullName() + ")");
		}
	}

	/**
	 * The type Rm action.
	 */
	public class RmAction extends ObjectAction {

		/**
		 * Instantiates a new Rm action.
		 */
		public RmAction() {
			// The accelerator comes from PlatformUtility, so the delete key follows the platform.
			putValue(Action.ACCELERATOR_KEY, PlatformUtility.getDeleteKeyStroke());
		}

		@Override
		public String getActionName() {
			return Messages.getString("Object.remove");
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// Enabled only when all selected objects share one parent; ObjectUtils.equals treats
			// two null parents as equal, so top-level objects can be removed together.
			RObject parent = robj[0].getParent();
			for (int i = 1; i < robj.length; i++) {
				if (!ObjectUtils.equals(parent, robj[i].getParent())) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			RObject parent = robj[0].getParent();
			// parentがnull（grobalenv()の下にいる）ときはrm(y1,y2)
			StringBuilder sb = new StringBuilder();
			// A null parent means the objects sit at the top level and are removed by name, e.g.
			// objects a and b give rm(a, b).
			if (parent == null) {
				sb.append("rm(");
				for (int i = 0; i < robj.length; i++) {
					sb.append(robj[i].getFullName());
					if (i != robj.length - 1) {
						sb.append(", ");
					}
				}
				sb.append(")");
			}
			// grobalenv()のしたのデータ以外ではobject[-c(1,2,3)]もしくはobject[!names(object) %in%
			// c('data')]とする
			else {
				// Otherwise the parent is reassigned to a subset of itself that leaves out the
				// selected children.
				sb.append(parent.getFullName());
				sb.append(" <- ");
				sb.append(parent.getFullName());
				sb.append("[");

				List<String> indices = new LinkedList<String>();
				List<String> names = new LinkedList<String>();
				for (int i = 0; i < robj.length; i++) {
					RObject o = robj[i];
					// Children named by index are kept as raw index text, while named children are
					// quoted so they can sit in a c() of strings.
					if (o.isIndexName()) {
						indices.add(o.getName());
					} else {
						names.add(RUtility.quote(o.getName()));
					}
				}

				StringBuilder sNames = new StringBuilder();
				if (names.size() > 0) {
					sNames.append("names(");
					sNames.append(parent.getFullName());
					sNames.append(") %in% c(");
					sNames.append(StringUtils.join(names, ','));
					sNames.append(")");
				}

				// Any index makes this a negative index; names are turned into positions with
				// which so both kinds fit in one -c(...). Indices 2 and 5 plus name v give p <-
				// p[-c(2,5,which(names(p) %in% c(v quoted)))].
				if (indices.size() > 0) {
					sb.append("-c(");
					sb.append(StringUtils.join(indices, ','));
					if (names.size() > 0) {
						sb.append(",");
						sb.append("which(");
						sb.append(sNames.toString());
						sb.append(")");
					}
					sb.append(")");
				} else {
					// With no indices the subset is logical instead, e.g. p <- p[!(names(p) %in%
					// c(...))].
					sb.append("!(");
					sb.append(sNames.toString());
					sb.append(")");
				}
				sb.append("]");
			}
			passCommand(r, sb.toString());
		}
	}

	/**
	 * The type Page action.
	 */
	public class PageAction extends ObjectAction {
		@Override
		public String getActionName() {
			return "page";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			return robj.length == 1 && robj[0].getType().length() > 0;
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			// Sends page with method="print", so the printed form of the one object is paged.
			passCommand(r, "page(" + robj[0].getFullName() + ", method=\"print\")");
		}
	}

	/**
	 * The type Plot action.
	 */
	public class PlotAction extends ObjectAction {
		@Override
		public String getActionName() {
			return "plot";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// A single object is always plottable; several must each have one dimension of the
			// same length as the first, so three length-10 vectors pass and a 10x2 matrix fails.
			if (robj.length == 1) {
				return true;
			}
			int len = robj[0].getDim()[0];
			for (RObject ro : robj) {
				if (ro.getDim().length != 1 || ro.getDim()[0] != len) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			String script = null;
			if (robj.length == 1) {
				script = "plot(" + robj[0].getFullName() + ")";
			} else {
				boolean dataframe = false;
				RObject parent = robj[0].getParent();
				// The data-frame form needs a data.frame parent; a selected object whose parent is
				// null does not clear the flag, while a different non-null parent does.
				if (parent != null && parent.getClas().equals("data.frame")) {
					// すべてのオブジェクトの親がデータフレームで同じであるとき
					dataframe = true;
					for (RObject ro : robj) {
						if (ro.getParent() != null && !parent.equals(ro.getParent())) {
							dataframe = false;
							break;
						}
					}
				}
				// data frameの場合plotとformulaとdata=を指定
				if (dataframe) {
					// Plain names are used here because the data argument names the parent;
					// columns a and b give the formula a ~ b, and columns a, b, c give ~ a + b +
					// c.
					script = RUtility.function("plot", "", toFormula(robj, false), "data", parent.getFullName());
				}
				// v1, v2, など2つの場合は
				else if (robj.length == 2) {
					// Two objects outside a data frame are passed as x and y, e.g. plot(v1, v2).
					script = "plot(" + robj[0].getFullName() + ", " + robj[1].getFullName() + ")";
				} else {
					// Three or more objects use full names in a one-sided formula, e.g. plot(~ p$x
					// + p$y + p$z).
					script = "plot(" + toFormula(robj, true) + ")";
				}
			}
			if (script != null) {
				passCommand(r, script);
			}
		}

		private String toFormula(RObject[] robj, boolean fullName) {
			// Two objects become a two-sided formula with the first as the response, not a sum.
			if (robj.length == 2) {
				return toFormula(robj[0], robj[1], fullName);
			}
			// Names are joined as " ~ name +" repeated, giving ~ x + y + z for three objects.
			StringBuilder f = new StringBuilder();
			f.append("~");
			for (int i = 0; i < robj.length; i++) {
				RObject ro = robj[i];
				f.append(" ");
				f.append(fullName ? ro.getFullName() : ro.getName());
				if (i != robj.length - 1) {
					f.append(" +");
				}
			}
			return f.toString();
		}

		private String toFormula(RObject y, RObject x, boolean fullName) {
			StringBuilder f = new StringBuilder();
			f.append(fullName ? y.getFullName() : y.getName());
			f.append(" ~ ");
			f.append(fullName ? x.getFullName() : x.getName());
			return f.toString();
		}
	}

	/**
	 * The type Hist action.
	 */
	public class HistAction extends ObjectAction {
		@Override
		public String getActionName() {
			return "hist";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// Only a single object of class numeric or integer can be drawn as a histogram.
			return robj.length == 1 && (robj[0].getClas().equals("numeric") || robj[0].getClas().equals("integer"));
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			passCommand(r, "hist(" + robj[0].getFullName() + ")");
		}
	}

	/**
	 * The type Hist action 0.
	 */
	public class HistAction0 extends ObjectAction {
		@Override
		public String getActionName() {
			return "hist";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			return robj.length == 1 && (robj[0].getClas().equals("numeric") || robj[0].getClas().equals("integer"));
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			String obj = robj[0].getFullName();
			// Fills bars with wheat and, when any value is not finite, shows the count of such
			// values as a bold subtitle in colour 2; otherwise the subtitle is empty.
			passCommand(r, "hist(" + obj + ", col=\"wheat\", sub=ifelse(any(!is.finite(" + obj + ")), " + "paste(sum(!is.finite(" + obj
					+ ")), \"value(s) unavailable\"), \"\"), font.sub=2, col.sub=2)");
		}
	}

	/**
	 * The type Pie action.
	 */
	public class PieAction extends ObjectAction {
		@Override
		public String getActionName() {
			return "pie";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// Accepts numeric, integer, character or factor, since table() counts the distinct
			// values of any of them for the pie.
			return robj.length == 1 && (robj[0].getClas().equals("numeric") || robj[0].getClas().equals("integer")
					|| robj[0].getClas().equals("character") || robj[0].getClas().equals("factor"));
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			String obj = robj[0].getFullName();
			passCommand(r, "pie(table(" + obj + "))");
		}
	}

	/**
	 * The type Logical barplot action.
	 */
	public class LogicalBarplotAction extends ObjectAction {
		@Override
		public String getActionName() {
			return "barplot for logical";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			return robj.length == 1 && robj[0].getClas().equals("logical");
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			// Wraps the call in an inline R function so that deparse(substitute(x)) turns the
			// passed expression into the bar chart title; counts come from summary of factor(x)
			// with maxsum=6.
			passCommand(r, "(function(x){\nxname <- paste(deparse(substitute(x), 100), " + "collapse = \"\\n\")\n" + "barplot(summary(factor(x), "
					+ "maxsum=6), " + " col=terrain.colors(3), main=xname)\n})(" + robj[0].getFullName() + ")");
		}
	}

	/**
	 * The type Factor barplot action.
	 */
	public class FactorBarplotAction extends ObjectAction {
		@Override
		public String getActionName() {
			return "barplot for factor";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			return robj.length == 1 && robj[0].getClas().equals("factor");
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			// Same titling trick for factors, using summary(x, maxsum=6) directly and the six
			// terrain colours in the order 1,3,5,2,4,6.
			passCommand(r, "(function(x){\nxname <- paste(deparse(substitute(x), 100), " + "collapse = \"\\n\")\n" + "barplot(summary(x, "
					+ "maxsum=6), " + " col=terrain.colors(6)[c(1,3,5,2,4,6)], main=xname)\n})(" + robj[0].getFullName() + ")");
		}
	}

	/**
	 * The type Table action.
	 */
	public class TableAction extends ObjectAction {
		@Override
		public String getActionName() {
			return "table";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// Needs a single factor or character object whose first dimension is above 1; a
			// length-1 object is not offered.
			return robj.length == 1 && (robj[0].getClas().equals("factor") || robj[0].getClas().equals("character")) && robj[0].getDim()[0] > 1;
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			passCommand(r, RUtility.function("table", "", robj[0].getFullName()));
		}
	}

	/**
	 * The type Dataframe plot action.
	 */
	public class DataframePlotAction extends ObjectAction {

		@Override
		public void action(RInterface r, RObject[] robj) {
			// Fetches at most 100 child variables of the data frame; a null result ends the action
			// before any screen command is sent.
			RObject[] vars = r.client().getObjects(robj[0], false, 100);
			if (vars == null)
				return;
			// Screen setup goes straight to the receiver, not through the console, and must come
			// before the screen calls that use it.
			r.receiver().passCommand("split.screen(c(2,2))");
			// Only the first four variables are drawn, one per cell of the 2x2 grid, e.g. six
			// columns fill screens 1 to 4.
			int len = vars.length > 4 ? 4 : vars.length;
			for (int i = 0; i < len; i++) {
				r.receiver().passCommand("screen(" + (i + 1) + ")");
				RObject obj = vars[i];
				// Numeric and integer columns get the wheat histogram, logical and factor columns
				// get their barplots, and any other class leaves its screen empty.
				if (obj.getClas().equals("numeric") || obj.getClas().equals("integer")) {
					new HistAction0().action(r, new RObject[] { obj });
				} else if (obj.getClas().equals("logical")) {
					new LogicalBarplotAction().action(r, new RObject[] { obj });
				} else if (obj.getClas().equals("factor")) {
					new FactorBarplotAction().action(r, new RObject[] { obj });
				}
			}
			// Sent last, after every plot command, so the split layout stays in place until all
			// four panels are drawn.
			passCommand(r, "close.screen(all.screens=TRUE)");
		}

		@Override
		public String getActionName() {
			return "dataframe plot";
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// Needs a single data.frame whose second dimension, its column count, is below 26.
			return robj.length == 1 && robj[0].getClas().equals("data.frame") && robj[0].getDim()[1] < 26;
		}
	}

	private class Copy extends ObjectAction implements ClipboardOwner {
		public Copy() {
			// Bound to C with the platform's menu key mask, so the shortcut follows the usual copy
			// key.
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, UIUtility.MENU_KEY_MASK));
		}

		@Override
		public void action(RInterface r, RObject[] robj) {
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Places the selection on the system clipboard with full names turned off and this
			// action as owner; losing ownership later does nothing.
			clip.setContents(new RObjectTransferable(robj, false), this);
		}

		@Override
		public String getActionName() {
			return Messages.getString("Action.copy");
		}

		@Override
		public boolean isActionEnable(RObject[] robj) {
			// Always enabled, so Copy is offered for every selection, including several objects.
			return true;
		}

		@Override
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
		}
	}
}
