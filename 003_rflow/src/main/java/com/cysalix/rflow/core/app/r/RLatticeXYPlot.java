/*
 * Turns the operation's key values into an R script that draws a lattice xyplot and prints it.
 * Static keys hold the data frame, the X and Y columns, grouping, conditioning, drawing options,
 * titles and axis limits, and key links between them enable or hide dependent options. initKeys
 * registers them together with the subset keys, and getContentWidgetNode lays them out in tabs.
 * importValues fills data and columns from dragged R objects. getRScript reads every key and
 * assembles the call, with getAutoKey and getScales building the legend and scale arguments.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKeyTest;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.KeyLink;
import com.cysalix.rflow.core.common.keyvalue.MultipleKeyTest;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKeyTest;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TextWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.core.util.ArgsList;
import com.cysalix.rflow.core.util.Version;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RConsoleResultView;
import com.cysalix.rflow.ui.app.r.RPlotPreviewView;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RLatticeXYPlot extends ROperation implements RSubsetInterface {

	/**
	 * Stored values of AUTO_KEY, each matched by the switch in getAutoKey to a legend placement.
	 */
	private static final String AUTO_KEY_NONE = "NONE";
	private static final String AUTO_KEY_TOP = "TOP";
	private static final String AUTO_KEY_BOTTOM = "BOTTOM";
	private static final String AUTO_KEY_LEFT = "LEFT";
	private static final String AUTO_KEY_RIGHT = "RIGHT";

	private static final RChoiceKey DATA = RChoiceKey.builder("data", "Data")
			.setCompletionSupport(RChoiceProvider.globalDataFrames())
			.setRequired(true)
			.setPreviewFunction(DATA_PREVIEW)
			.build();

	private static final RChoiceKey X = RChoiceKey.builder("x", "X")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.build();

	private static final RChoiceKey Y = RChoiceKey.builder("y", "Y")
			.setCompletionSupport(RChoiceProvider.columns(DATA, true))
			.build();

	private static final RChoiceKey GROUPS = RChoiceKey.builder("groups", "Group By")
			.setCompletionSupport(RChoiceProvider.columns(DATA.getId(), true))
			.build();

	private static final RChoiceKey CONDITIONING = RChoiceKey.builder("conditioning", "Condition By")
			.setCompletionSupport(RChoiceProvider.columns(DATA.getId(), true))
			.build();

	private static final BoolKey POINTS = BoolKey.builder("points", "Draw points")
			.setDefaultValue(true)
			.noLabel()
			.build();

	private static final BoolKey LINES = BoolKey.builder("lines", "Draw lines")
			.noLabel()
			.build();

	/**
	 * Values are quoted R type codes that getRScript appends to the type vector when LINES is on;
	 * the key is enabled only while LINES is true.
	 */
	private static final ChoiceKey LINE_TYPE = ChoiceKey.builder("line_type", "")
			.setValuesAndLabels(sQuote("l"), "Lines",
					sQuote("h"), "Vertical lines",
					sQuote("s"), "Steps (horizontal first)",
					sQuote("S"), "Steps (vertical first)")
			.addEnabledKeyLink(LINES, true)
			.build();

	/**
	 * Shown only while the line type is 'l'; getRScript reorders rows only when this key is both
	 * enabled and true.
	 */
	private static final BoolKey SORT_BY_X = BoolKey.builder("sort_by_x", "Sort by X axis")
			.setDefaultValue(true)
			.addVisibleKeyLink(LINE_TYPE, sQuote("l"))
			.noLabel()
			.build();

	private static final BoolKey FITTED_LINE = BoolKey.builder("fitted_line", "Draw fitted line")
			.noLabel()
			.build();

	private static final ChoiceKey FITTED_LINE_TYPE = ChoiceKey.builder("fitted_line_type", "")
			.setValuesAndLabels(sQuote("spline"), "Smoothing spline",
					sQuote("smooth"), "Loess Smoother",
					sQuote("r"), "Linear regression",
					sQuote("a"), "Pointwise average")
			.addEnabledKeyLink(FITTED_LINE, true)
			.build();

	private static final BoolKey GRID = BoolKey.builder("grid", "Draw grid")
			.noLabel()
			.build();

	/**
	 * Both is the unquoted R logical TRUE, while the single directions are quoted strings; the
	 * chosen value goes straight into the grid argument.
	 */
	private static final ChoiceKey GRID_TYPE = ChoiceKey.builder("grid_type", "")
			.setValuesAndLabels("TRUE", "Both",
					sQuote("h"), "Horizontal",
					sQuote("v"), "Vertical")
			.addEnabledKeyLink(GRID, true)
			.build();

	/**
	 * Disabled while GROUPS is empty; getRScript also uses this key's enabled state as the gate
	 * for the whole par.settings block.
	 */
	private static final BoolKey CHANGE_COLORS = BoolKey.builder("change_colors", "Type")
			.setDefaultValue(true)
			.setText("Colors")
			.addKeyLink(KeyLink.disabled(StrKeyTest.create(GROUPS, "")))
			.build();

	/**
	 * Disabled when there are no groups or when points are not drawn, because per-group symbols
	 * would have no effect then.
	 */
	private static final BoolKey CHANGE_POINTS = BoolKey.builder("change_points", "Points")
			.noLabel()
			.addKeyLink(KeyLink.disabled(MultipleKeyTest.or(StrKeyTest.create(GROUPS, ""),
					BoolKeyTest.create(POINTS, false))))
			.build();

	/**
	 * Disabled when there are no groups or when neither lines nor a fitted line is drawn.
	 */
	private static final BoolKey CHANGE_LINES = BoolKey.builder("change_lines", "Lines")
			.noLabel()
			.addKeyLink(KeyLink.disabled(MultipleKeyTest.or(StrKeyTest.create(GROUPS, ""),
					MultipleKeyTest.and(BoolKeyTest.create(LINES, false),
							BoolKeyTest.create(FITTED_LINE, false)))))
			.build();

	/**
	 * Disabled without groups, in which case getAutoKey returns an empty string.
	 */
	private static final ChoiceKey AUTO_KEY = ChoiceKey.builder("auto.key", "Legends")
			.setValuesAndLabels(AUTO_KEY_NONE, "None",
					AUTO_KEY_TOP, "Top",
					AUTO_KEY_BOTTOM, "Bottom",
					AUTO_KEY_LEFT, "Left",
					AUTO_KEY_RIGHT, "Right")
			.setDefaultValue(AUTO_KEY_RIGHT)
			.addKeyLink(KeyLink.disabled(StrKeyTest.create(GROUPS, "")))
			.build();

	private static final RStrKey MAIN = RStrKey.builder("main", "Title")
			.setCharSupport(true)
			.build();

	private static final RStrKey SUB = RStrKey.builder("sub", "Subtitle")
			.setCharSupport(true)
			.build();

	private static final RStrKey X_LAB = RStrKey.builder("xlab", "Title")
			.setCharSupport(true)
			.build();

	private static final RStrKey X_MIN = RStrKey.builder("xmin", "Min")
			.build();

	private static final RStrKey X_MAX = RStrKey.builder("xmax", "Max")
			.build();

	/**
	 * Empty by default; getScales adds a scale entry for this axis only when a value is chosen.
	 */
	private static final RChoiceKey X_LOG_SCALE = logicalKey("x_log_scale", "Log Scale", "");

	private static final RStrKey Y_LAB = RStrKey.builder("ylab", "Title")
			.setCharSupport(true)
			.build();

	private static final RStrKey Y_MIN = RStrKey.builder("ymin", "Min")
			.build();

	private static final RStrKey Y_MAX = RStrKey.builder("ymax", "Max")
			.build();

	private static final RChoiceKey Y_LOG_SCALE = logicalKey("y_log_scale", "Log Scale", "");

	/**
	 * Holds extra xyplot arguments for the Advanced tab; the three listed names are arguments that
	 * getRScript also sets itself.
	 */
	private static final RTableKey ADVANCED = argsKey("lattice:::xyplot.formula", "lattice::xyplot",
			"xlim", "ylim", "scales");

	@Override
	public Version getVersion() {
		return new Version(0, 2, 0);
	}

	@Override
	protected void initKeys() {
		// The order here follows the tab layout; the subset keys are registered separately below.
		registerKeys(new Key[] {DATA, X, Y, GROUPS, CHANGE_COLORS, CHANGE_POINTS, CHANGE_LINES, AUTO_KEY, CONDITIONING,
				POINTS, LINES, LINE_TYPE, SORT_BY_X, FITTED_LINE, FITTED_LINE_TYPE, GRID, GRID_TYPE,
				MAIN, SUB, X_LAB, X_MIN, X_MAX, X_LOG_SCALE, Y_LAB, Y_MIN, Y_MAX, Y_LOG_SCALE, ADVANCED});

		// These keys feed both the Select Rows tab and the getSubset(this) argument of the
		// generated call.
		registerKeys(getSubsetKeys());
	}

	@Override
	public RPackage[] getRPackages() {
		return new RPackage[] {new RPackage("lattice", true, false)};
	}

	@Override
	protected String getDefaultTitle() {
		return "X-Y Plot";
	}

	@Override
	public String getOpClass() {
		return "chart";
	}

	@Override
	public WidgetNode getPreviewWidgetNode() {
		return new ViewWidgetNode(RPlotPreviewView.class);
	}

	@Override
	public boolean canImport(Transferable transferable) {
		List<RObject> objects = RObjectFlavor.get(transferable);
		// Accepts one or two objects, such as a data frame or one or two of its columns, as
		// checked by isDataOrColumns against DATA.
		return objects != null && !objects.isEmpty() && objects.size() <= 2 && isDataOrColumns(transferable, DATA);
	}

	@Override
	protected void importValues(Transferable transferable) {
		List<RObject> objects = RObjectFlavor.get(transferable);
		if (CollectionUtils.isEmpty(objects)) {
			return;
		}

		RObject first = objects.get(0);
		RObject parent = first.getParent();
		// A first object with a parent that is not itself a data frame is treated as a column: its
		// parent becomes the data, it becomes X and a second object becomes Y. Otherwise the first
		// object is taken as the data and any second object is ignored.
		if (parent != null && !first.inherits("data.frame")) {
			putValue(DATA, parent.getFullName(false));
			putValue(X, first.getName(true));
			if (objects.size() > 1) {
				putValue(Y, objects.get(1).getName(true));
			}
		} else {
			putValue(DATA, first.getFullName(false));
		}
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {
		WidgetNode contentWidgetNode = getContentWidgetNode(options);
		// Outside the wizard, the content is returned with only a script tab; the wizard instead
		// gets a split pane with preview tabs beside the content.
		if (!options.isWizard()) {
			return createTabPaneWithScript(contentWidgetNode);
		}

		TabPaneWidgetNode previewNode = new TabPaneWidgetNode();
		WidgetNode previewWidgetNode = getPreviewWidgetNode();
		if (previewWidgetNode != null) {
			previewNode.add(previewWidgetNode);
			previewNode.add(new ViewWidgetNode(RConsoleResultView.class));
		}
		previewNode.add(new ViewWidgetNode(OpRScriptView.class));
		return createSplitPaneWidgetNode()
				.addElements(contentWidgetNode, previewNode);
	}

	@Override
	protected int getSplitHeight() {
		return 225;
	}

	@Override
	protected WidgetNode getContentWidgetNode(ViewOptions options) {
		// The action id swap_xy is what doAction checks to exchange X and Y.
		ButtonWidgetNode swapButton = new ButtonWidgetNode("Swap X and Y", "swap_xy")
				.setIconOnly(true)
				.setIconPath("16/arrow_switch.png");

		// One link, shared by the Group By heading and its indented panel, hides both while GROUPS
		// is empty.
		KeyLink link = KeyLink.invisible(StrKeyTest.create(GROUPS, ""));
		return new TabPaneWidgetNode()
				.addTabWithElements("Main", DATA, X, new XFlowPanelWidgetNode(true).addElements(Y, swapButton),
						GROUPS, CONDITIONING)
				.addTabWithElements("Options",
						POINTS, new XFlowPanelWidgetNode(true).addElements(LINES, LINE_TYPE),
						PanelWidgetNode.indent().addElements(SORT_BY_X).addKeyLinks(SORT_BY_X.getKeyLinks()),
						new XFlowPanelWidgetNode(true).addElements(FITTED_LINE, FITTED_LINE_TYPE),
						new XFlowPanelWidgetNode(true).addElements(GRID, GRID_TYPE),
						new TextWidgetNode("Group By").addKeyLink(link),
						PanelWidgetNode.indent().addElements(AUTO_KEY,
								new XFlowPanelWidgetNode(true).addElements(CHANGE_COLORS, CHANGE_POINTS, CHANGE_LINES))
								.addKeyLink(link))
				.addTabWithElements("Title", MAIN, SUB)
				.addTabWithElements("Axis",
						new SplitPaneWidgetNode(false, 0.5f)
								.addElements(new TitledPanelWidgetNode("X axis", true).addElements(X_LAB, X_MIN, X_MAX, X_LOG_SCALE),
										new TitledPanelWidgetNode("Y axis", true).addElements(Y_LAB, Y_MIN, Y_MAX, Y_LOG_SCALE))
								.setGrowY(true))
				.addTabWithKeys("Select Rows", getSubsetKeys())
				.addTabWithElements("Advanced", ADVANCED);
	}

	@Override
	public void doAction(WidgetNode node, String action) {
		// For example, X=wt and Y=mpg become X=mpg and Y=wt; the old X is saved first because it
		// is overwritten.
		if ("swap_xy".equals(action)) {
			String oldX = getValue(X);
			putValue(X, getValue(Y));
			putValue(Y, oldX);
		}
	}

	@Override
	public String getRScript(boolean preview, boolean full, PreviewOption previewOption) throws Exception {
		String data = getValue(DATA);
		String x = getValue(X);
		// Rows are sorted by X so that connected lines run left to right; for data df and x wt the
		// data becomes df[with(df, order(wt)), ].
		if (isEnabled(SORT_BY_X) && getValue(SORT_BY_X)) {
			data += "[with(" + data + ", order(" + x + ")), ]";
		}

		// For Y mpg, X wt and condition cyl, the formula becomes mpg ~ wt | cyl, giving one panel
		// per cyl value.
		String formula = getValue(Y) + " ~ " + x;
		if (!getValue(CONDITIONING).isEmpty()) {
			formula += " | " + getValue(CONDITIONING);
		}

		// A limit is built only when at least one side is set, and a missing side becomes NA. For
		// example, min 0 with an empty max combines 0 and NA, which leaves the upper bound free.
		String xlim = getValue(X_MIN).isEmpty() && getValue(X_MAX).isEmpty() ? "" :
				RUtility.combine(StringUtils.defaultIfEmpty(getValue(X_MIN), "NA"),
						StringUtils.defaultIfEmpty(getValue(X_MAX), "NA"));
		String ylim = getValue(Y_MIN).isEmpty() && getValue(Y_MAX).isEmpty() ? "" :
				RUtility.combine(StringUtils.defaultIfEmpty(getValue(Y_MIN), "NA"),
						StringUtils.defaultIfEmpty(getValue(Y_MAX), "NA"));

		// The type vector collects 'p' for points plus the chosen line and fitted-line codes. For
		// example, points with lines 'l' combine to 'p' and 'l', and an empty list gives NULL.
		List<String> parts = new ArrayList<>(3);
		if (getValue(POINTS)) {
			parts.add(sQuote("p"));
		}
		if (getValue(LINES)) {
			parts.add(getValue(LINE_TYPE));
		}
		if (getValue(FITTED_LINE)) {
			parts.add(getValue(FITTED_LINE_TYPE));
		}
		String type = parts.isEmpty() ? "NULL" : RUtility.combine(parts);
		// The grid argument stays empty when the grid is off; otherwise it carries the chosen
		// direction value.
		String grid = getValue(GRID) ? getValue(GRID_TYPE) : "";
		String parSettings = "";
		// This block only runs when groups exist, since CHANGE_COLORS is disabled without them.
		if (isEnabled(CHANGE_COLORS)) {
			ArgsList symbolsArgs = new ArgsList();
			ArgsList linesArgs = new ArgsList();
			// Without per-group colors, every group uses the first superpose color
			if (!getValue(CHANGE_COLORS)) {
				symbolsArgs.add("col", "lattice::trellis.par.get(\"superpose.symbol\")$col[1]");
				linesArgs.add("col", "lattice::trellis.par.get(\"superpose.line\")$col[1]");
			}
			if (getValue(CHANGE_POINTS)) {
				// seq_along over the theme's symbol vector numbers the symbols, giving each group
				// its own pch index; lty below does the same for lines.
				symbolsArgs.add("pch", "seq_along(lattice::trellis.par.get(\"superpose.symbol\")$pch)");
			}
			if (getValue(CHANGE_LINES)) {
				linesArgs.add("lty", "seq_along(lattice::trellis.par.get(\"superpose.line\")$lty)");
			}

			// The symbol and line lists are nested into list(superpose.symbol = ...,
			// superpose.line = ...). parSettings stays empty if neither list got an entry, for
			// example with colors kept and no symbol or line change.
			ArgsList parSettingsArgs = new ArgsList();
			if (!symbolsArgs.isEmpty()) {
				parSettingsArgs.add("superpose.symbol", RUtility.function("list", symbolsArgs));
			}
			if (!linesArgs.isEmpty()) {
				parSettingsArgs.add("superpose.line", RUtility.function("list", linesArgs));
			}
			if (!parSettingsArgs.isEmpty()) {
				parSettings = RUtility.function("list", parSettingsArgs);
			}
		}

		// The Advanced arguments are passed first, followed by the generated name and value pairs.
		String call = RUtility.function("lattice::xyplot", getArgs(ADVANCED),
				"x", formula,
				"data", data,
				"auto.key", getAutoKey(),
				"scales", getScales(),
				"groups", getValue(GROUPS),
				"xlab", getValue(X_LAB),
				"xlim", xlim,
				"ylab", getValue(Y_LAB),
				"ylim", ylim,
				"type", type,
				"grid", grid,
				"main", getValue(MAIN),
				"sub", getValue(SUB),
				"par.settings", parSettings,
				"subset", getSubset(this));

		// A lattice call only builds a trellis object, so it is wrapped in print to draw it.
		return "print(" + call + ")";
	}

	private String getAutoKey() {
		// A disabled legend key, meaning there are no groups, yields no auto.key argument.
		if (!isEnabled(AUTO_KEY)) {
			return "";
		}

		switch (getValue(AUTO_KEY)) {
			case AUTO_KEY_NONE:
				return "FALSE";
			case AUTO_KEY_TOP:
				return "list(space = \"top\")";
			case AUTO_KEY_BOTTOM:
				return "list(space = \"bottom\")";
			case AUTO_KEY_LEFT:
				return "list(space = \"left\")";
			case AUTO_KEY_RIGHT:
				return "list(space = \"right\")";
		}

		// Reached only for a stored value that matches none of the five constants.
		return "";
	}

	private String getScales() {
		String result = "";

		String xScale = "";
		String yScale = "";

		if (!getValue(X_LOG_SCALE).isEmpty()) {
			// For example, a value of TRUE gives list(log = TRUE, equispaced.log = FALSE); a value
			// of FALSE leaves equispaced.log empty, because it only matters on a log axis.
			xScale = RUtility.function("list", "log", getValue(X_LOG_SCALE),
					"equispaced.log", getValue(X_LOG_SCALE).equals("FALSE") ? "" : "FALSE");
		}
		if (!getValue(Y_LOG_SCALE).isEmpty()) {
			yScale = RUtility.function("list", "log", getValue(Y_LOG_SCALE),
					"equispaced.log", getValue(Y_LOG_SCALE).equals("FALSE") ? "" : "FALSE");
		}

		// The outer list(x = ..., y = ...) is built only when at least one axis has a scale, so
		// the result stays empty otherwise.
		if (!xScale.isEmpty() || !yScale.isEmpty()) {
			result = RUtility.function("list", "x", xScale, "y", yScale);
		}

		return result;
	}
}
