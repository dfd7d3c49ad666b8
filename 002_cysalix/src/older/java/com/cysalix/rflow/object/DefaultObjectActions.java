/*
 * Supplies the concrete ObjectAction implementations that turn a selection of RObjects into R
 * command text or into a Swing data-table window. Each action gives a display name and says
 * whether it applies to the selection, usually exactly one object of certain classes or types.
 * Most then build a call string around getFullName() and hand it to
 * RCommand.getReceiver().passCommand. DataframePlotAction reuses the histogram and barplot actions
 * for each column inside an R split-screen layout, so their command text must stay valid as a
 * standalone call. The data-table actions share one enablement rule through
 * AbstractDataTableAction and differ in how they choose the row count passed to update.
 */
package com.cysalix.rflow.object;

import com.cysalix.rflow.RCommand;
import com.cysalix.rflow.resource.Messages;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class DefaultObjectActions {

	/**
	 * Shared do-nothing instance; ObjectActionManager maps classes to it to mean that no default
	 * action exists.
	 */
	public static final ObjectAction NULL_ACTION = new NullAction();

	/**
	 * Placeholder that is never enabled and has an empty name, so it never enters a menu and
	 * running it has no effect.
	 */
	public static class NullAction extends ObjectAction {

		public void action(RObject[] robj) {
		}

		public String getActionName() {
			return "";
		}

		public boolean isActionEnable(RObject[] robj) {
			return false;
		}
	}

	public static class PrintAction extends ObjectAction {

		public String getActionName() {
			return "print";
		}

		/**
		 * Enabled only for exactly one selected object whose type string is non-empty; an empty
		 * array or several objects disable it.
		 */
		public boolean isActionEnable(RObject[] robj) {
			if (robj.length == 1 && robj[0].getType().length() > 0) {
				return true;
			}
			return false;
		}

		/**
		 * Relies on isActionEnable having passed and reads only the first object; for a full name
		 * x the command sent is print(x).
		 */
		public void action(RObject[] robj) {
			RCommand.getReceiver().passCommand(
					new StringBuilder("print(").append(robj[0].getFullName())
							.append(")").toString());
		}
	}

	public static class SummaryAction extends ObjectAction {

		public String getActionName() {
			return "summary";
		}

		/**
		 * Same rule as PrintAction: one object with a non-empty type.
		 */
		public boolean isActionEnable(RObject[] robj) {
			if (robj.length == 1 && robj[0].getType().length() > 0) {
				return true;
			}
			return false;
		}

		public void action(RObject[] robj) {
			RCommand.getReceiver().passCommand(
					new StringBuilder("summary(").append(robj[0].getFullName())
							.append(")").toString());
		}
	}

	public static class PageAction extends ObjectAction {

		public String getActionName() {
			return "page";
		}

		public boolean isActionEnable(RObject[] robj) {
			if (robj.length == 1 && robj[0].getType().length() > 0) {
				return true;
			}
			return false;
		}

		/**
		 * For an object named f this sends page(f, method="print").
		 */
		public void action(RObject[] robj) {
			RCommand.getReceiver().passCommand(
					new StringBuilder("page(").append(robj[0].getFullName())
							.append(", method=\"print\")").toString());
		}
	}

	public static class PlotAction extends ObjectAction {

		public String getActionName() {
			return "plot";
		}

		public boolean isActionEnable(RObject[] robj) {
			if (robj.length == 1) {
				return true;
			}
			// For several objects, the first object's first length is the reference, and every
			// object, the first included, must have exactly one length entry equal to it. So
			// [10],[10] pass while [10],[12] or a [3,4] entry fail; the selection must not be
			// empty, since robj[0] is read.
			int len = robj[0].getLength()[0];
			for (RObject ro : robj) {
				if (ro.getLength().length != 1 || ro.getLength()[0] != len) {
					return false;
				}
			}
			return true;
		}

		public void action(RObject[] robj) {
			// A single object is plotted directly as plot(name).
			if (robj.length == 1) {
				RCommand.getReceiver().passCommand(
						new StringBuilder("plot(").append(
								robj[0].getFullName()).append(")").toString());
			} else {
				// Uses the formula-with-data form only when the first object's parent has class
				// data.frame and no other object has a different non-null parent; objects with a
				// null parent do not clear the flag.
				boolean dataframe = false;
				RObject parent = robj[0].getParent();
				if (parent != null && parent.getClas().equals("data.frame")) {
					dataframe = true;
					for (RObject ro : robj) {
						if (ro.getParent() != null && !parent.equals(ro.getParent())) {
							dataframe = false;
							break;
						}
					}
				}

				if (dataframe) {
					// Builds a formula from short names: for columns a and b of a data frame df,
					// "~a+b+" is produced and then turned into plot(~a+b, data=df), where df is
					// the parent's full name.
					String c = "~";
					for (RObject ro : robj) {
						c += (ro.getName() + "+");
					}
					// Drops the trailing plus left by the loop; the loop always ran, because this
					// branch needs two or more objects.
					c = c.substring(0, c.length() - 1);
					c += (", data=" + parent.getFullName());
					RCommand.getReceiver().passCommand(
							new StringBuilder("plot(").append(c).append(")")
									.toString());
				} else if (robj.length == 2) {
					// Exactly two objects outside a shared data frame become x and y, e.g. plot(x,
					// y).
					RCommand.getReceiver().passCommand(
							new StringBuilder("plot(")
									.append(robj[0].getFullName()).append(", ")
									.append(robj[1].getFullName())
									.append(")").toString());
				} else {
					// Three or more such objects form a one-sided formula of full names, e.g. x,
					// y, z give plot(~x+y+z).
					String c = "~";
					for (RObject ro : robj) {
						c += ro.getFullName() + "+";
					}
					c = c.substring(0, c.length() - 1);
					RCommand.getReceiver().passCommand(
							new StringBuilder("plot(").append(c).append(")")
									.toString());
				}
			}
		}
	}

	public static class HistAction extends ObjectAction {

		public String getActionName() {
			return "hist";
		}

		/**
		 * Accepts one object of class numeric or integer only.
		 */
		public boolean isActionEnable(RObject[] robj) {
			if (robj.length == 1
					&& (robj[0].getClas().equals("numeric") || robj[0]
							.getClas().equals("integer"))) {
				return true;
			}
			return false;
		}

		public void action(RObject[] robj) {
			RCommand.getReceiver()
					.passCommand(
							new StringBuilder("hist(").append(
									robj[0].getFullName()).append(")")
									.toString());
		}
	}

	/**
	 * Same name and enablement as HistAction but with an annotated plot; DataframePlotAction uses
	 * it for numeric and integer columns.
	 */
	public static class HistAction0 extends ObjectAction {

		public String getActionName() {
			return "hist";
		}

		public boolean isActionEnable(RObject[] robj) {
			if (robj.length == 1
					&& (robj[0].getClas().equals("numeric") || robj[0]
							.getClas().equals("integer"))) {
				return true;
			}
			return false;
		}

		@Override
		public void action(RObject[] robj) {
			// The full name is inserted three times, as the data and twice in an R ifelse whose
			// subtitle counts the non-finite values. For example, with two NA values in x the
			// subtitle reads "2 value(s) unavailable", and with none it is an empty string.
			String obj = robj[0].getFullName();
			RCommand.getReceiver().passCommand(
					new StringBuilder("hist(").append(obj).append(
							", col=\"wheat\", sub=ifelse(any(!is.finite(")
							.append(obj).append(")), paste(sum(!is.finite(")
							.append(obj)
							.append("))," + " \"value(s) unavailable\"), \"\")")
							.append(", font.sub=2, col.sub=2)").toString());
		}
	}

	public static class PieAction extends ObjectAction {

		public String getActionName() {
			return "pie";
		}

		/**
		 * Accepts one numeric, integer, character or factor object, since the pie is drawn from
		 * table() counts of its distinct values.
		 */
		public boolean isActionEnable(RObject[] robj) {
			if (robj.length == 1
					&& (robj[0].getClas().equals("numeric")
							|| robj[0].getClas().equals("integer")
							|| robj[0].getClas().equals("character") || robj[0]
							.getClas().equals("factor"))) {
				return true;
			}
			return false;
		}

		@Override
		public void action(RObject[] robj) {
			String obj = robj[0].getFullName();
			// For x this sends pie(table(x)).
			RCommand.getReceiver().passCommand(
					new StringBuilder("pie(table(").append(obj).append("))")
							.toString());
		}
	}

	public static class LogicalBarplotAction extends ObjectAction {

		public String getActionName() {
			return "barplot for logical";
		}

		public boolean isActionEnable(RObject[] robj) {
			// Only a single logical object qualifies.
			if (robj.length == 1 && robj[0].getClas().equals("logical")) {
				return true;
			}
			return false;
		}

		@Override
		public void action(RObject[] robj) {
			// Wraps the call in an anonymous R function so that deparse(substitute(x)) recovers
			// the argument expression as the plot title. The values are turned into a factor, and
			// summary with maxsum=6 gives the counts drawn as bars.
			RCommand.getReceiver().passCommand(
					new StringBuilder("(function(x){\n")
							.append("xname <- paste(deparse(substitute(x), 100), collapse = \"\\n\")\n")
							.append("barplot(summary(factor(x), maxsum=6), ")
							.append(" col=terrain.colors(3), main=xname)\n")
							.append("})(").append(robj[0].getFullName())
							.append(")").toString());
		}
	}

	public static class FactorBarplotAction extends ObjectAction {

		public String getActionName() {
			return "barplot for factor";
		}

		public boolean isActionEnable(RObject[] robj) {
			// Only a single factor object qualifies.
			if (robj.length == 1 && robj[0].getClas().equals("factor")) {
				return true;
			}
			return false;
		}

		@Override
		public void action(RObject[] robj) {
			// Same title-recovering wrapper as the logical barplot, but summarises the factor
			// directly with maxsum=6 and a reordered set of six terrain colours.
			RCommand
					.getReceiver()
					.passCommand(
							new StringBuilder("(function(x){\n")
									.append("xname <- paste(deparse(substitute(x), 100), collapse = \"\\n\")\n")
									.append("barplot(summary(x, maxsum=6), ")
									.append(" col=terrain.colors(6)[c(1,3,5,2,4,6)], main=xname)\n")
									.append("})(").append(robj[0].getFullName())
									.append(")").toString());
		}
	}

	public static class DataframePlotAction extends ObjectAction {

		public void action(RObject[] robj) {
			// Fetches the data frame's child objects; a null result stops here, before any screen
			// split is sent.
			RObject[] vars = RCommand.getObjects(robj[0], false, 100);
			if (vars == null) {
				return;
			}
			// Divides the device into a 2-by-2 grid, so only the first four columns are drawn; a
			// frame with 6 columns plots columns 1 to 4.
			RCommand.getReceiver().passCommand("split.screen(c(2,2))");
			int len = vars.length > 4 ? 4 : vars.length;
			for (int i = 0; i < len; i++) {
				// Selects screen i+1 before each plot, so the command sent by the delegated action
				// lands in that cell; a column of any other class leaves its cell empty.
				RCommand.getReceiver().passCommand(
						new StringBuilder("screen(").append(i + 1)
								.append(")").toString());
				RObject obj = vars[i];
				if (obj.getClas().equals("numeric")
						|| obj.getClas().equals("integer")) {
					(new HistAction0()).action(new RObject[] { obj });
				} else if (obj.getClas().equals("logical")) {
					(new LogicalBarplotAction()).action(new RObject[] { obj });
				} else if (obj.getClas().equals("factor")) {
					(new FactorBarplotAction()).action(new RObject[] { obj });
				}
			}
			// Leaves split-screen mode after all cells are drawn, so later plots use the whole
			// device again.
			RCommand.getReceiver().passCommand("close.screen(all.screens=TRUE)");
		}

		public String getActionName() {
			return "dataframe plot";
		}

		/**
		 * Requires one data.frame whose getLength()[1] is below 26, so getLength() must have at
		 * least two entries.
		 */
		public boolean isActionEnable(RObject[] robj) {
			if (robj.length == 1 && robj[0].getClas().equals("data.frame")
					&& robj[0].getLength()[1] < 26) {
				return true;
			}
			return false;
		}
	}

	public static abstract class AbstractDataTableAction extends ObjectAction {

		/**
		 * Shared enablement for the table views: one object that is a data.frame or matrix by
		 * class, or that has one of the five listed RType types.
		 */
		public boolean isActionEnable(RObject[] robj) {
			if (robj.length == 1) {
				if (robj[0].getClas().equals("data.frame")
						|| robj[0].getClas().equals("matrix")
						|| robj[0].getType().equals(RType.STRSXP)
						|| robj[0].getType().equals(RType.REALSXP)
						|| robj[0].getType().equals(RType.REALSXPa)
						|| robj[0].getType().equals(RType.LGLSXP)
						|| robj[0].getType().equals(RType.INTSXP)) {
					return true;
				}
			}
			return false;
		}
	}

	public static class DataTableAction extends AbstractDataTableAction {

		public void action(RObject[] robj) {
			// With a null window, setLocationRelativeTo centers the frame on the screen.
			Window window = null;
			ObjectDataTable table = new ObjectDataTable();
			// Unlike the head variants, this one turns on on-demand mode before update and passes
			// 0 as the row count.
			table.setOnDemand(true);
			table.update(robj[0], 0);

			// The title is read only after update has run on the table.
			JFrame frame = new JFrame(table.getTitle());
			frame
					.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.getContentPane().add(table);
			frame.pack();
			frame.setLocationRelativeTo(window);
			frame.setVisible(true);
		}

		public String getActionName() {
			// Label comes from the resource key Object.action.datatable.
			return Messages.getString("Object.action.datatable");
		}

	}

	public static class HeadDataTableAction extends AbstractDataTableAction {

		/**
		 * Fixed row count passed to update and shown in the label, e.g. HeadDataTable(1000).
		 */
		private int nrow = 1000;

		public void action(RObject[] robj) {
			Window window = null;
			ObjectDataTable table = new ObjectDataTable();
			table.update(robj[0], nrow);

			JFrame frame = new JFrame(table.getTitle());
			frame
					.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.getContentPane().add(table);
			frame.pack();
			frame.setLocationRelativeTo(window);
			frame.setVisible(true);
		}

		public String getActionName() {
			return new StringBuilder("HeadDataTable(").append(nrow).append(")")
					.toString();
		}
	}

	public static class HeadDataTableAction2 extends AbstractDataTableAction {

		public void action(RObject[] robj) {
			// Spinner starts at 100 and allows 1 up to Integer.MAX_VALUE in steps of 1, so a zero
			// or negative row count cannot be entered.
			JSpinner spinner = new JSpinner(new SpinnerNumberModel(100, 1,
					Integer.MAX_VALUE, 1));
			JOptionPane optionPane = new JOptionPane(spinner,
					JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
			// createDialog returns a modal dialog, so setVisible blocks until the user closes it,
			// and only then is the value read.
			JDialog opDialog = optionPane.createDialog(null, "表示する行数");
			opDialog.setVisible(true);
			opDialog.dispose();
			Object selectedValue = optionPane.getValue();
			// Only an Integer result of 0, which is OK_OPTION, opens the table; Cancel gives 2 and
			// does nothing.
			if (selectedValue != null && selectedValue instanceof Integer) {
				int rc = ((Integer) selectedValue);
				if (rc == 0) {
					// The spinner value is an Integer because the model was built from int
					// arguments.
					int nrow = ((Integer) spinner.getValue());
					Window window = null;
					ObjectDataTable table = new ObjectDataTable();
					table.update(robj[0], nrow);

					JFrame frame = new JFrame(table.getTitle());
					frame
							.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					frame.getContentPane().add(table);
					frame.pack();
					frame.setLocationRelativeTo(window);
					frame.setVisible(true);
				}
			}
		}

		public String getActionName() {
			return "HeadDataTable";
		}
	}
}
