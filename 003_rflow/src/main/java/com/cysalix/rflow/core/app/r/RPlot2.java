/*
 * Builds an R script that draws a ggplot2 chart from the node's key values, and keeps the
 * chart-type keys of its simple mode in sync as the user picks data. In simple mode the geom comes
 * from KEY_SIMPLE_TYPE_RESULT. refreshType fills that key from the user's explicit type or, when
 * the type is Auto, from KEY_SIMPLE_TYPE_AUTO, which refreshTypeAuto infers by asking the R client
 * whether the chosen x and y objects are discrete. Two handlers chain these steps: the view
 * handler recomputes the auto geom on data, x and y changes, and the handler registered in the
 * constructor recomputes the result on type, data, x, y and auto changes. getRScript reads the
 * keys, gathers aesthetic and geom arguments as flat name/value lists, appends facet, label,
 * limit, theme and scale layers shared by both modes, and wraps the whole chain in print().
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.app.r.base.RObject;
import com.cysalix.rflow.core.app.r.base.RPackage;
import com.cysalix.rflow.core.app.r.base.RUtility;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.ButtonWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.SplitPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.TabPaneWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.TitledPanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEvent;
import com.cysalix.rflow.core.common.keyvalue.ValueChangeEventHandler;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.ViewWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.keyvalue.XFlowPanelWidgetNode;
import com.cysalix.rflow.node.PreviewOption;
import com.cysalix.rflow.node.ui.OpRScriptView;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;
import com.cysalix.rflow.ui.app.r.RPlotPreviewView;
import com.cysalix.rflow.ui.app.r.object.RObjectFlavor;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;

@Deprecated
public class RPlot2 extends ROperation {

	private static final String GGPLOT2 = "ggplot2::";

	private static final String MODE_SIMPLE = "simple";

	private static final String MODE_ADVANCED = "advanced";

	private static final String GEOM_HISTOGRAM = "geom_histogram";

	private static final String GEOM_FREQPOLY = "geom_freqpoly";

	private static final String GEOM_DENSITY = "geom_density";

	private static final String GEOM_BAR = "geom_bar";

	private static final String GEOM_POINT = "geom_point";

	private static final String GEOM_LINE = "geom_line";

	private static final String GEOM_BOXPLOT = "geom_boxplot";

	private static final String GEOM_BIN2D = "geom_bin2d";

	private static final String TRANS_IDENTITY = "identity";

	private static final String TRANS_LOG = "log";

	private static final String TRANS_LOG10 = "log10";

	/**
	 * Registers the handler that keeps KEY_SIMPLE_TYPE_RESULT current on the operation itself; the
	 * handler that recomputes the auto geom is attached only to the view built in getWidgetNode.
	 */
	public RPlot2() {
		addEventHandler(new SimpleModeTypeHandler());
	}

	/**
	 * Any value other than MODE_ADVANCED, including an empty one, takes the simple branch of
	 * getRScript; the same two values decide which main pane is visible.
	 */
	private static final ChoiceKey KEY_MODE = ChoiceKey //
			.builder("mode", "Mode") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues(MODE_SIMPLE, MODE_ADVANCED) //
			.setLabels("Simple", "Options") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	/**
	 * Data frame for simple mode; when it is set, x and y are treated as its column names, giving
	 * data$x style expressions in the bin width, the row count and the auto-type lookups.
	 */
	private static final RChoiceKey KEY_SIMPLE_DATA = RChoiceKey //
			.builder("simple_data", "Data") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.globalDataFrames()) //
			.build();

	/**
	 * An empty x with a y set is allowed: point and line plots then index y with seq_along, and
	 * the inferred type stays scatterplot.
	 */
	private static final RChoiceKey KEY_SIMPLE_X = RChoiceKey //
			.builder("simple_x", "X") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	private static final RChoiceKey KEY_SIMPLE_Y = RChoiceKey //
			.builder("simple_y", "Y") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	/**
	 * Holds the geom inferred by refreshTypeAuto; it gets no widget in getWidgetNode and is read
	 * by refreshType, by getDynamicDefaultValue and by the handler that fires on its changes.
	 */
	private static final ChoiceKey KEY_SIMPLE_TYPE_AUTO = ChoiceKey //
			.builder("simple_type_auto", "Auto") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues( //
					GEOM_HISTOGRAM, //
					GEOM_FREQPOLY, //
					GEOM_DENSITY, //
					GEOM_BAR, //
					GEOM_POINT, //
					GEOM_LINE, //
					GEOM_BOXPLOT, //
					GEOM_BIN2D //
			) //
			.setLabels( //
					"Histogram", //$NON-NLS-1$
					"Line Histogram", //$NON-NLS-1$
					"Smooth Density Estimate", //$NON-NLS-1$
					"Bar", //$NON-NLS-1$
					"Scatterplot", //$NON-NLS-1$
					"Line", //$NON-NLS-1$
					"Boxplot", //$NON-NLS-1$
					"Heatmap" //$NON-NLS-1$
			) //
			.build();

	/**
	 * User's type choice, where the empty value means Auto and defers to KEY_SIMPLE_TYPE_AUTO;
	 * every other value matches one of the case labels in getRScript.
	 */
	private static final ChoiceKey KEY_SIMPLE_TYPE = ChoiceKey //
			.builder("simple_type", "Type") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues( //
					"", //
					GEOM_HISTOGRAM, //
					GEOM_FREQPOLY, //
					GEOM_DENSITY, //
					GEOM_BAR, //
					GEOM_POINT, //
					GEOM_LINE, //
					GEOM_BOXPLOT, //
					GEOM_BIN2D //
			) //
			.setLabels( //
					"Auto", //$NON-NLS-1$
					"Histogram", //$NON-NLS-1$
					"Line Histogram", //$NON-NLS-1$
					"Smooth Density Estimate", //$NON-NLS-1$
					"Bar", //$NON-NLS-1$
					"Scatterplot", //$NON-NLS-1$
					"Line", //$NON-NLS-1$
					"Boxplot", //$NON-NLS-1$
					"Heatmap" //$NON-NLS-1$
			) //
			.setLabelTemplate("", "Auto : {0}") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	/**
	 * Effective geom for simple mode: KEY_SIMPLE_TYPE when non-empty, else the auto geom.
	 * getRScript switches on it and emits it as the ggplot2 function name, and each per-type panel
	 * is shown only while it equals that panel's geom.
	 */
	private static final StrKey KEY_SIMPLE_TYPE_RESULT = StrKey //
			.builder("simple_type_result") //$NON-NLS-1$
			.build();

	/**
	 * Values pass through quote so they reach the script as R string literals, unlike the
	 * column-group keys, whose values are emitted bare as column expressions.
	 */
	private static final RChoiceKey KEY_SIMPLE_COLOR = RChoiceKey //
			.builder("simple_color", "Color") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues(quote("red"), quote("green"), quote("blue")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			.build();

	private static final RChoiceKey KEY_SIMPLE_COLOR_GROUP = RChoiceKey //
			.builder("simple_color_group", "Color using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	/**
	 * The empty choice adds no alpha argument; only the density geom reads this key.
	 */
	private static final RChoiceKey KEY_SIMPLE_ALPHA = RChoiceKey //
			.builder("simple_alpha", "Alpha") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues("", "0.2", "0.5", "0.8") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			.build();

	private static final RChoiceKey KEY_SIMPLE_SHAPE = RChoiceKey //
			.builder("simple_shape", "Shape") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues("0", "1", "2", "3", "4", "5", "6", "7") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			.build();

	private static final RChoiceKey KEY_SIMPLE_SHAPE_GROUP = RChoiceKey //
			.builder("simple_shape_group", "Shape using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	private static final RChoiceKey KEY_SIMPLE_SIZE = RChoiceKey //
			.builder("simple_size", "Size") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues("1", "2", "3", "4", "5", "6", "7") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			.build();

	private static final RChoiceKey KEY_SIMPLE_SIZE_GROUP = RChoiceKey //
			.builder("simple_size_group", "Size using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	private static final RChoiceKey KEY_SIMPLE_LABEL = RChoiceKey //
			.builder("simple_label", "Label using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	/**
	 * When true, getRScript drops the geom_point layer itself and keeps only the label text and
	 * any added layers.
	 */
	private static final BoolKey KEY_SIMPLE_LABEL_NO_POINT = BoolKey //
			.builder("simple_label_no_point", "Do not draw points") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	private static final RChoiceKey KEY_SIMPLE_LINE_TYPE = RChoiceKey //
			.builder("simple_line_type", "Line Type") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues("0", "1", "2", "3", "4", "5", "6", "7") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			.build();

	private static final RChoiceKey KEY_SIMPLE_LINE_TYPE_GROUP = RChoiceKey //
			.builder("simple_line_type_group", "Line Type using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	/**
	 * Empty skips binning. Otherwise the count feeds a computed binwidth for histogram and line
	 * histogram, or the bins argument for the heatmap.
	 */
	private static final RChoiceKey KEY_SIMPLE_BIN_COUNT = RChoiceKey //
			.builder("simple_bin_count", "Bin Count") //$NON-NLS-1$ //$NON-NLS-2$
			.setDefaultValue("30") //$NON-NLS-1$
			.setValues("", "20", "30", "40", "50") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			.build();

	/**
	 * Adds a weight aesthetic of one over the row count so bar heights become fractions of the
	 * rows; histogram, line histogram, bar and heatmap read it.
	 */
	private static final BoolKey KEY_SIMPLE_PERCENTAGE = BoolKey //
			.builder("simple_percentage", "Percentage") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	private static final BoolKey KEY_SIMPLE_ADD_SMOOTH = BoolKey //
			.builder("simple_add_smooth", "Smooth Line") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	private static final BoolKey KEY_SIMPLE_ADD_DENSITY2D = BoolKey //
			.builder("simple_add_density2d", "Density") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	private static final BoolKey KEY_SIMPLE_ADD_RUG = BoolKey //
			.builder("simple_add_rug", "Rug") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	/**
	 * Optional data frame for advanced mode; when empty, ggplot is called with only the aes
	 * mapping.
	 */
	private static final RChoiceKey KEY_DATA = RChoiceKey //
			.builder("data", "Data") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.globalDataFrames()) //
			.setRequired(false) //
			.build();

	private static final RChoiceKey KEY_X = RChoiceKey //
			.builder("x", "X") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true)) //
			.build();

	private static final RChoiceKey KEY_Y = RChoiceKey //
			.builder("y", "Y") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true)) //
			.build();

	private static final ChoiceKey KEY_TYPE = ChoiceKey //
			.builder("type", "Type") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues( //
					GEOM_HISTOGRAM, //
					GEOM_FREQPOLY, //
					GEOM_DENSITY, //
					GEOM_BAR, //
					GEOM_POINT, //
					GEOM_LINE, //
					GEOM_BOXPLOT, //
					GEOM_BIN2D //
			) //
			.setLabels( //
					"Histogram", //$NON-NLS-1$
					"Line Histogram", //$NON-NLS-1$
					"Smooth Density Estimate", //$NON-NLS-1$
					"Bar", //$NON-NLS-1$
					"Scatterplot", //$NON-NLS-1$
					"Line", //$NON-NLS-1$
					"Boxplot", //$NON-NLS-1$
					"Heatmap" //$NON-NLS-1$
			) //
			.build();

	private static final RChoiceKey KEY_COLOR = RChoiceKey //
			.builder("color", "Color") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues(quote("red"), quote("green"), quote("blue")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			.build();

	private static final RChoiceKey KEY_COLOR_GROUP = RChoiceKey //
			.builder("color_group", "Color using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true)) //
			.build();

	private static final RChoiceKey KEY_ALPHA = RChoiceKey //
			.builder("alpha", "Alpha") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues("", "0.2", "0.5", "0.8") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			.build();

	private static final RChoiceKey KEY_FILL = RChoiceKey //
			.builder("fill", "Fill") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues(quote("red"), quote("green"), quote("blue")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			.build();

	private static final RChoiceKey KEY_FILL_GROUP = RChoiceKey //
			.builder("fill_group", "Fill using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true)) //
			.build();

	/**
	 * Free-text size for advanced mode, used only when KEY_SIZE_GROUP is empty.
	 */
	private static final RStrKey KEY_SIZE = RStrKey //
			.builder("size", "Size") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	private static final RChoiceKey KEY_SIZE_GROUP = RChoiceKey //
			.builder("size_group", "Size using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true)) //
			.build();

	/**
	 * Empty means the default position and adds no argument; other values are quoted into the
	 * position argument.
	 */
	private static final ChoiceKey KEY_POSITION = ChoiceKey //
			.builder("position", "Position") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues("", "identity", "stack", "fill", "dodge", "jitter") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			.setLabels("Default", "Identity", "Stack", "Fill", "Dodge", "Jitter") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			.build();

	private static final RChoiceKey KEY_SPLIT_X_GROUP = RChoiceKey //
			.builder("split_x_group", "Split X using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	private static final RChoiceKey KEY_SPLIT_Y_GROUP = RChoiceKey //
			.builder("split_y_group", "Split Y using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	/**
	 * Takes precedence over the X and Y split keys: when set, facet_wrap is used and the grid
	 * split keys are not read.
	 */
	private static final RChoiceKey KEY_SPLIT = RChoiceKey //
			.builder("split", "Split using Column") //$NON-NLS-1$ //$NON-NLS-2$
			.setCompletionSupport(RChoiceProvider.columns(KEY_SIMPLE_DATA, true)) //
			.build();

	/**
	 * Only label_both changes the output, adding a labeller argument to facet_grid; label_value
	 * emits none.
	 */
	private static final ChoiceKey KEY_SPLIT_LABEL = ChoiceKey //
			.builder("split_label", "Label") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues("label_value", "label_both") //$NON-NLS-1$ //$NON-NLS-2$
			.setLabels("Value", "Name and Value") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	/**
	 * The default is RUtility.EMPTY_STRING, and the title is tested with RUtility.isEmptyString
	 * through addStringArg rather than with isStringEmpty.
	 */
	private static final RStrKey KEY_TITLE = RStrKey //
			.builder("title", "Title") //$NON-NLS-1$ //$NON-NLS-2$
			.setDefaultValue(RUtility.EMPTY_STRING) //
			.build();

	private static final RStrKey KEY_XLABEL = RStrKey //
			.builder("xlab", "X Label") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	private static final RStrKey KEY_YLABEL = RStrKey //
			.builder("ylab", "Y Label") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	private static final RStrKey KEY_XLIM = RStrKey //
			.builder("xlim", "X Limits") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	private static final RStrKey KEY_YLIM = RStrKey //
			.builder("ylim", "Y Limits") //$NON-NLS-1$ //$NON-NLS-2$
			.build();

	/**
	 * TRANS_IDENTITY adds no scale layer; the other values are quoted into
	 * scale_x_continuous(trans = ...).
	 */
	private static final ChoiceKey KEY_X_LOG_SCALE = ChoiceKey //
			.builder("x_log_scale", "X Log Scale") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues(TRANS_IDENTITY, TRANS_LOG, TRANS_LOG10) //
			.setLabels("Identity", "Log", "Log10") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			.build();

	private static final ChoiceKey KEY_Y_LOG_SCALE = ChoiceKey //
			.builder("y_log_scale", "Y Log Scale") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues(TRANS_IDENTITY, TRANS_LOG, TRANS_LOG10) //
			.setLabels("Identity", "Log", "Log10") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			.build();

	/**
	 * The value is pasted unquoted into theme(aspect.ratio = ...), so "1 / 1" is evaluated by R;
	 * the empty default adds no theme layer.
	 */
	private static final RChoiceKey KEY_ASPECT_RATIO = RChoiceKey //
			.builder("aspect_ratio", "Aspect Ratio (y/x)") //$NON-NLS-1$ //$NON-NLS-2$
			.setValues("", "1 / 1") //$NON-NLS-1$ //$NON-NLS-2$
			.setLabels("default", "equal") //$NON-NLS-1$ //$NON-NLS-2$
			.showValueAndLabel(true) //
			.build();

	/**
	 * Registers every key the operation reads, including the auto and result keys that have no
	 * widget, so their values are held alongside the user's inputs.
	 */
	@Override
	protected void initKeys() {
		registerKeys(KEY_MODE, //
				KEY_SIMPLE_DATA, //
				KEY_SIMPLE_X, //
				KEY_SIMPLE_Y, //
				KEY_SIMPLE_TYPE, //
				KEY_SIMPLE_TYPE_AUTO, //
				KEY_SIMPLE_TYPE_RESULT, //
				KEY_SIMPLE_COLOR, //
				KEY_SIMPLE_COLOR_GROUP, //
				KEY_SIMPLE_ALPHA, //
				KEY_SIMPLE_SHAPE, //
				KEY_SIMPLE_SHAPE_GROUP, //
				KEY_SIMPLE_SIZE, //
				KEY_SIMPLE_SIZE_GROUP, //
				KEY_SIMPLE_LINE_TYPE, //
				KEY_SIMPLE_LINE_TYPE_GROUP, //
				KEY_SIMPLE_LABEL, //
				KEY_SIMPLE_LABEL_NO_POINT, //
				KEY_SIMPLE_BIN_COUNT, //
				KEY_SIMPLE_PERCENTAGE, //
				KEY_SIMPLE_ADD_SMOOTH, //
				KEY_SIMPLE_ADD_DENSITY2D, //
				KEY_SIMPLE_ADD_RUG, //
				KEY_DATA, //
				KEY_X, //
				KEY_Y, //
				KEY_TYPE, //
				KEY_TITLE, //
				KEY_COLOR, //
				KEY_COLOR_GROUP, //
				KEY_ALPHA, //
				KEY_FILL, //
				KEY_FILL_GROUP, //
				KEY_SIZE, //
				KEY_SIZE_GROUP, //
				KEY_SPLIT_X_GROUP, //
				KEY_SPLIT_Y_GROUP, //
				KEY_SPLIT, //
				KEY_SPLIT_LABEL, //
				KEY_POSITION, //
				KEY_XLABEL, //
				KEY_YLABEL, //
				KEY_XLIM, //
				KEY_YLIM, //
				KEY_X_LOG_SCALE, //
				KEY_Y_LOG_SCALE, //
				KEY_ASPECT_RATIO //
		);
	}

	@Override
	public String getDefaultTitle() {
		return Messages.getString("Node.R.plot"); //$NON-NLS-1$
	}

	@Override
	public String getOpClass() {
		return "chart"; //$NON-NLS-1$
	}

	/**
	 * Builds the R row-count expression used by the percentage weights: data df and x age give
	 * length(df$age), and with no data frame the result is just length(age).
	 */
	private String getSimpleRowCount() {
		String xValue = getValue(KEY_SIMPLE_X);
		if (!isStringEmpty(KEY_SIMPLE_DATA)) {
			xValue = getValue(KEY_SIMPLE_DATA) + "$" + xValue; //$NON-NLS-1$
		}
		return "length(" + xValue + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Handles the icon button from getWidgetNode; the temporary value is needed because the first
	 * putValue overwrites x before y can take its old value.
	 */
	@Override
	public void doAction(WidgetNode node, String action) {
		if ("swap_xy".equals(action)) { //$NON-NLS-1$
			String value = getValue(KEY_SIMPLE_X);
			putValue(KEY_SIMPLE_X, getValue(KEY_SIMPLE_Y));
			putValue(KEY_SIMPLE_Y, value);
		}
	}

	/**
	 * Assembles the plot expression in a fixed order: the ggplot call with aes, the geom layer,
	 * extra layers, then facets, labels, limits, aspect ratio and log scales. The initial, run and
	 * option parameters are not read here.
	 */
	@Override
	public String getRScript(boolean initial, boolean run, PreviewOption option) throws Exception {
		StringBuilder script = new StringBuilder();
		// Both lists hold alternating name and value entries, e.g. x, age, fill, sex; aesArgs go
		// into ggplot2::aes and map columns, while geomArgs become fixed settings on the geom
		// layer.
		List<String> aesArgs = new ArrayList<>();
		List<String> geomArgs = new ArrayList<>();
		if (!MODE_ADVANCED.equals(getValue(KEY_MODE))) {
			StringBuilder extraLayers = new StringBuilder();
			// Cleared only for the scatterplot when KEY_SIMPLE_LABEL_NO_POINT is set, so the geom
			// call is left out while extraLayers still follow.
			boolean geomLayer = true;

			// Reads the stored result rather than recomputing it, so the value reflects the last
			// refresh triggered by value changes.
			String geom = getValue(KEY_SIMPLE_TYPE_RESULT);
			// With no data frame, the ggplot call still gets an empty data.frame() as its first
			// argument, and x and y are taken as standalone R expressions.
			String data = "data.frame()"; //$NON-NLS-1$
			if (!isStringEmpty(KEY_SIMPLE_DATA)) {
				String value = getValue(KEY_SIMPLE_DATA);
				data = "data = " + value; //$NON-NLS-1$
			}

			// Simple mode maps x and y only when they are set, so a histogram can leave y out.
			if (!isStringEmpty(KEY_SIMPLE_X)) {
				aesArgs.add("x"); //$NON-NLS-1$
				aesArgs.add(getValue(KEY_SIMPLE_X));
			}
			if (!isStringEmpty(KEY_SIMPLE_Y)) {
				aesArgs.add("y"); //$NON-NLS-1$
				aesArgs.add(getValue(KEY_SIMPLE_Y));
			}

			// Each case picks which property a colour choice sets: fill for areas (histogram,
			// density, bar, boxplot) and color for lines and points. A column group wins over a
			// fixed colour and goes into aes, while a fixed colour goes to the geom. A geom with
			// no case label gets only the x and y mappings.
			switch (geom) {
			case GEOM_HISTOGRAM:
				if (!isStringEmpty(KEY_SIMPLE_COLOR_GROUP)) {
					addArg(aesArgs, "fill", KEY_SIMPLE_COLOR_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_COLOR)) {
					addArg(geomArgs, "fill", KEY_SIMPLE_COLOR); //$NON-NLS-1$
				}
				// Example: data df, x age and bin count 30 give binwidth = diff(range(df$age)) /
				// 30, which splits the range of x into 30 equal bins.
				if (!isStringEmpty(KEY_SIMPLE_BIN_COUNT)) {
					String value = getValue(KEY_SIMPLE_X);
					if (!isStringEmpty(KEY_SIMPLE_DATA)) {
						value = getValue(KEY_SIMPLE_DATA) + "$" + value; //$NON-NLS-1$
					}
					String binCount = getValue(KEY_SIMPLE_BIN_COUNT);
					geomArgs.add("binwidth"); //$NON-NLS-1$
					geomArgs.add("diff(range(" + value + ")) / " + binCount); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// The weight makes each row count as 1/n, e.g. 1 / length(df$age), so the bars sum
				// to one instead of the row count.
				if (getValue(KEY_SIMPLE_PERCENTAGE)) {
					aesArgs.add("weight"); //$NON-NLS-1$
					aesArgs.add("1 / " + getSimpleRowCount() + ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			case GEOM_FREQPOLY:
				if (!isStringEmpty(KEY_SIMPLE_COLOR_GROUP)) {
					addArg(aesArgs, "color", KEY_SIMPLE_COLOR_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_COLOR)) {
					addArg(geomArgs, "color", KEY_SIMPLE_COLOR); //$NON-NLS-1$
				}
				if (!isStringEmpty(KEY_SIMPLE_BIN_COUNT)) {
					String value = getValue(KEY_SIMPLE_X);
					if (!isStringEmpty(KEY_SIMPLE_DATA)) {
						value = getValue(KEY_SIMPLE_DATA) + "$" + value; //$NON-NLS-1$
					}
					String binCount = getValue(KEY_SIMPLE_BIN_COUNT);
					geomArgs.add("binwidth"); //$NON-NLS-1$
					geomArgs.add("diff(range(" + value + ")) / " + binCount); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (getValue(KEY_SIMPLE_PERCENTAGE)) {
					aesArgs.add("weight"); //$NON-NLS-1$
					aesArgs.add("1 / " + getSimpleRowCount() + ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			case GEOM_DENSITY:
				// Density sets both fill and outline colour from the same choice so that the curve
				// and its area match.
				if (!isStringEmpty(KEY_SIMPLE_COLOR_GROUP)) {
					addArg(aesArgs, "fill", KEY_SIMPLE_COLOR_GROUP); //$NON-NLS-1$
					addArg(aesArgs, "color", KEY_SIMPLE_COLOR_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_COLOR)) {
					addArg(geomArgs, "fill", KEY_SIMPLE_COLOR); //$NON-NLS-1$
					addArg(geomArgs, "color", KEY_SIMPLE_COLOR); //$NON-NLS-1$
				}
				addArg(geomArgs, "alpha", KEY_SIMPLE_ALPHA); //$NON-NLS-1$
				break;
			case GEOM_BAR:
				if (!isStringEmpty(KEY_SIMPLE_COLOR_GROUP)) {
					addArg(aesArgs, "fill", KEY_SIMPLE_COLOR_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_COLOR)) {
					addArg(geomArgs, "fill", KEY_SIMPLE_COLOR); //$NON-NLS-1$
				}
				if (getValue(KEY_SIMPLE_PERCENTAGE)) {
					aesArgs.add("weight"); //$NON-NLS-1$
					aesArgs.add("1 / " + getSimpleRowCount() + ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			case GEOM_POINT:
				// With only y chosen, x becomes seq_along(y), which plots the values against their
				// positions 1, 2, 3 and so on.
				if (isStringEmpty(KEY_SIMPLE_X) && !isStringEmpty(KEY_SIMPLE_Y)) {
					aesArgs.add("x"); //$NON-NLS-1$
					aesArgs.add("seq_along(" + getValue(KEY_SIMPLE_Y) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				if (!isStringEmpty(KEY_SIMPLE_COLOR_GROUP)) {
					addArg(aesArgs, "color", KEY_SIMPLE_COLOR_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_COLOR)) {
					addArg(geomArgs, "color", KEY_SIMPLE_COLOR); //$NON-NLS-1$
				}

				if (!isStringEmpty(KEY_SIMPLE_SHAPE_GROUP)) {
					addArg(aesArgs, "shape", KEY_SIMPLE_SHAPE_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_SHAPE)) {
					addArg(geomArgs, "shape", KEY_SIMPLE_SHAPE); //$NON-NLS-1$
				}

				if (!isStringEmpty(KEY_SIMPLE_SIZE_GROUP)) {
					addArg(aesArgs, "size", KEY_SIMPLE_SIZE_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_SIZE)) {
					addArg(geomArgs, "size", KEY_SIMPLE_SIZE); //$NON-NLS-1$
				}

				// The label column is mapped in the shared aes, so the appended geom_text layer
				// inherits it without its own arguments.
				if (!isStringEmpty(KEY_SIMPLE_LABEL)) {
					addArg(aesArgs, "label", KEY_SIMPLE_LABEL); //$NON-NLS-1$
					extraLayers.append(" + ggplot2::geom_text()"); //$NON-NLS-1$
				}

				if (getValue(KEY_SIMPLE_ADD_SMOOTH)) {
					extraLayers.append(" + ggplot2::geom_smooth()"); //$NON-NLS-1$
				}
				if (getValue(KEY_SIMPLE_ADD_DENSITY2D)) {
					extraLayers.append(" + ggplot2::geom_density2d()"); //$NON-NLS-1$
				}
				if (getValue(KEY_SIMPLE_ADD_RUG)) {
					extraLayers.append(" + ggplot2::geom_rug()"); //$NON-NLS-1$
				}

				// Set last, so the add-on layers above still apply even when the points themselves
				// are hidden.
				geomLayer = !getValue(KEY_SIMPLE_LABEL_NO_POINT);

				break;
			case GEOM_LINE:
				if (isStringEmpty(KEY_SIMPLE_X) && !isStringEmpty(KEY_SIMPLE_Y)) {
					aesArgs.add("x"); //$NON-NLS-1$
					aesArgs.add("seq_along(" + getValue(KEY_SIMPLE_Y) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				if (!isStringEmpty(KEY_SIMPLE_COLOR_GROUP)) {
					addArg(aesArgs, "color", KEY_SIMPLE_COLOR_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_COLOR)) {
					addArg(geomArgs, "color", KEY_SIMPLE_COLOR); //$NON-NLS-1$
				}

				if (!isStringEmpty(KEY_SIMPLE_LINE_TYPE_GROUP)) {
					addArg(aesArgs, "linetype", KEY_SIMPLE_LINE_TYPE_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_LINE_TYPE)) {
					addArg(geomArgs, "linetype", KEY_SIMPLE_LINE_TYPE); //$NON-NLS-1$
				}

				break;
			case GEOM_BOXPLOT:
				if (!isStringEmpty(KEY_SIMPLE_COLOR_GROUP)) {
					addArg(aesArgs, "fill", KEY_SIMPLE_COLOR_GROUP); //$NON-NLS-1$
				} else if (!isStringEmpty(KEY_SIMPLE_COLOR)) {
					addArg(geomArgs, "fill", KEY_SIMPLE_COLOR); //$NON-NLS-1$
				}
				break;
			// The heatmap takes the count directly as bins instead of a computed width, and has no
			// colour options.
			case GEOM_BIN2D:
				if (!isStringEmpty(KEY_SIMPLE_BIN_COUNT)) {
					geomArgs.add("bins"); //$NON-NLS-1$
					geomArgs.add(getValue(KEY_SIMPLE_BIN_COUNT));
				}
				if (getValue(KEY_SIMPLE_PERCENTAGE)) {
					aesArgs.add("weight"); //$NON-NLS-1$
					aesArgs.add("1 / " + getSimpleRowCount() + ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				break;
			}

			// In simple mode data is always a separate first argument, either data = df or
			// data.frame(), and the aes call built from aesArgs follows as the second argument.
			script.append("ggplot2::ggplot(" + data + ", " + RUtility.function("ggplot2::aes", aesArgs) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

			if (geomLayer) {
				// The geom name from the result key is pasted directly after ggplot2::, so it has
				// to name a ggplot2 geom function; extraLayers come after it, so added layers draw
				// on top.
				script.append(" + ggplot2::" + geom + "(" + RUtility.args(geomArgs) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			script.append(extraLayers);
		} else {

			// Advanced mode always adds an x mapping, and adds y for every type except histogram,
			// which counts x alone.
			aesArgs.add("x"); //$NON-NLS-1$
			aesArgs.add(getValue(KEY_X));
			if (!GEOM_HISTOGRAM.equals(getValue(KEY_TYPE))) {
				aesArgs.add("y"); //$NON-NLS-1$
				aesArgs.add(getValue(KEY_Y));
			}
			// Same precedence as simple mode: a column mapping in aes beats a fixed value on the
			// geom for colour, fill and size; alpha is only ever a fixed geom value.
			if (!isStringEmpty(KEY_COLOR_GROUP)) {
				aesArgs.add("color"); //$NON-NLS-1$
				aesArgs.add(getValue(KEY_COLOR_GROUP));
			} else if (!isStringEmpty(KEY_COLOR)) {
				geomArgs.add("color"); //$NON-NLS-1$
				geomArgs.add(getValue(KEY_COLOR));
			}
			if (!isStringEmpty(KEY_ALPHA)) {
				geomArgs.add("alpha"); //$NON-NLS-1$
				geomArgs.add(getValue(KEY_ALPHA));
			}
			if (!isStringEmpty(KEY_FILL_GROUP)) {
				aesArgs.add("fill"); //$NON-NLS-1$
				aesArgs.add(getValue(KEY_FILL_GROUP));
			} else if (!isStringEmpty(KEY_FILL)) {
				geomArgs.add("fill"); //$NON-NLS-1$
				geomArgs.add(getValue(KEY_FILL));
			}
			if (!isStringEmpty(KEY_SIZE_GROUP)) {
				aesArgs.add("size"); //$NON-NLS-1$
				aesArgs.add(getValue(KEY_SIZE_GROUP));
			} else if (!isStringEmpty(KEY_SIZE)) {
				geomArgs.add("size"); //$NON-NLS-1$
				geomArgs.add(getValue(KEY_SIZE));
			}
			if (!isStringEmpty(KEY_POSITION)) {
				geomArgs.add("position"); //$NON-NLS-1$
				geomArgs.add(quote(getValue(KEY_POSITION)));
			}

			// Here the data part carries its own trailing comma and stays empty when no data frame
			// is set, so the call becomes ggplot2::ggplot followed by only the aes call.
			String data = ""; //$NON-NLS-1$
			if (!isStringEmpty(KEY_DATA)) {
				String value = getValue(KEY_DATA);
				data = "data = " + value + ", "; //$NON-NLS-1$ //$NON-NLS-2$
			}

			script.append("ggplot2::ggplot(" + data + RUtility.function("ggplot2::aes", aesArgs) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			// The advanced type is used verbatim as the geom function name.
			String type = getValue(KEY_TYPE);
			script.append(" + ggplot2::" + type + "(" + RUtility.args(geomArgs) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// Facets apply to both modes. KEY_SPLIT gives facet_wrap( ~ col); otherwise either grid
		// key gives facet_grid, with "." for the unsplit side. For example, an x split on g alone
		// gives facet_grid(. ~ g), or facet_grid(. ~ g, labeller = label_both) with that label
		// choice.
		if (!isStringEmpty(KEY_SPLIT)) {
			script.append(" + ggplot2::facet_wrap( ~ " + getValue(KEY_SPLIT) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (!isStringEmpty(KEY_SPLIT_Y_GROUP) || !isStringEmpty(KEY_SPLIT_X_GROUP)) {
			String labeller = ""; //$NON-NLS-1$
			if (!"label_value".equals(getValue(KEY_SPLIT_LABEL))) { //$NON-NLS-1$
				labeller = ", labeller = " + getValue(KEY_SPLIT_LABEL); //$NON-NLS-1$
			}
			String y = ".", x = "."; //$NON-NLS-1$ //$NON-NLS-2$
			if (!isStringEmpty(KEY_SPLIT_Y_GROUP)) {
				y = getValue(KEY_SPLIT_Y_GROUP);
			}
			if (!isStringEmpty(KEY_SPLIT_X_GROUP)) {
				x = getValue(KEY_SPLIT_X_GROUP);
			}
			script.append(" + ggplot2::facet_grid(" + y + " ~ " + x + labeller + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// One labs layer collects the title and the axis labels; the block is skipped when all
		// three are empty.
		if (!RUtility.isEmptyString(getValue(KEY_TITLE)) || !isStringEmpty(KEY_XLABEL) || !isStringEmpty(KEY_YLABEL)) {
			List<String> labsArgs = new ArrayList<>();
			addStringArg(labsArgs, "title", KEY_TITLE); //$NON-NLS-1$
			if (!isStringEmpty(KEY_XLABEL)) {
				labsArgs.add("x"); //$NON-NLS-1$
				labsArgs.add(getValue(KEY_XLABEL));
			}
			if (!isStringEmpty(KEY_YLABEL)) {
				labsArgs.add("y"); //$NON-NLS-1$
				labsArgs.add(getValue(KEY_YLABEL));
			}
			script.append(" + ggplot2::labs(" + RUtility.args(labsArgs) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Limits are pasted as raw R, so a value like c(0, 100) becomes ggplot2::xlim(c(0, 100)).
		if (!isStringEmpty(KEY_XLIM)) {
			script.append(" + ggplot2::xlim(" + getValue(KEY_XLIM) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!isStringEmpty(KEY_YLIM)) {
			script.append(" + ggplot2::ylim(" + getValue(KEY_YLIM) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!getValue(KEY_ASPECT_RATIO).isEmpty()) {
			script.append(" + ggplot2::theme(aspect.ratio = " + getValue(KEY_ASPECT_RATIO) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Example: Log10 on x appends ggplot2::scale_x_continuous with trans set to the quoted
		// log10.
		if (!TRANS_IDENTITY.equals(getValue(KEY_X_LOG_SCALE))) {
			script.append(
					" + ggplot2::scale_x_continuous(trans = " + quote(getValue(KEY_X_LOG_SCALE)) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!TRANS_IDENTITY.equals(getValue(KEY_Y_LOG_SCALE))) {
			script.append(
					" + ggplot2::scale_y_continuous(trans = " + quote(getValue(KEY_Y_LOG_SCALE)) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Wrapping the chain in print makes R draw the ggplot object when the script runs.
		return "print(" + script.toString() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Passes each data reference through data(value, option) for the preview. X and Y are
	 * rewritten only when no simple data frame is set, because with one they are column names
	 * inside it and the frame is rewritten instead. Advanced x and y are not rewritten.
	 */
	@Override
	public void setPreviewValues(PreviewOption option) {
		if (!isStringEmpty(KEY_SIMPLE_DATA)) {
			putValue(KEY_SIMPLE_DATA, data(getValue(KEY_SIMPLE_DATA), option));
		}
		if (!isStringEmpty(KEY_SIMPLE_X) && isStringEmpty(KEY_SIMPLE_DATA)) {
			putValue(KEY_SIMPLE_X, data(getValue(KEY_SIMPLE_X), option));
		}
		if (!isStringEmpty(KEY_SIMPLE_Y) && isStringEmpty(KEY_SIMPLE_DATA)) {
			putValue(KEY_SIMPLE_Y, data(getValue(KEY_SIMPLE_Y), option));
		}
		if (!isStringEmpty(KEY_DATA)) {
			putValue(KEY_DATA, data(getValue(KEY_DATA), option));
		}
	}

	/**
	 * Appends a name/value pair only when the key is non-empty, so callers can pass optional keys
	 * without their own check; the key's raw value is added unquoted.
	 */
	private void addArg(List<String> args, String name, StrKey key) {
		if (isStringEmpty(key)) {
			return;
		}
		args.add(name);
		args.add(getValue(key));
	}

	/**
	 * Works like addArg but tests emptiness with RUtility.isEmptyString; it is used for the title,
	 * whose default is RUtility.EMPTY_STRING.
	 */
	private void addStringArg(List<String> args, String name, StrKey key) {
		if (RUtility.isEmptyString(getValue(key))) {
			return;
		}
		args.add(name);
		args.add(getValue(key));
	}

	/**
	 * Until the user picks a type, KEY_SIMPLE_TYPE shows the label of the inferred geom, looked up
	 * in its own label table.
	 */
	@Override
	public Object getDynamicDefaultValue(Key<?> key) {
		if (key == KEY_SIMPLE_TYPE) {
			return KEY_SIMPLE_TYPE.getLabel(getValue(KEY_SIMPLE_TYPE_AUTO), this);
		}
		return super.getDynamicDefaultValue(key);
	}

	/**
	 * Fills the simple-mode keys from dropped R objects. A lone data frame sets only the data key.
	 * Two objects sharing a parent set the parent as data and their names as x and y; otherwise x
	 * and y get full names and data keeps its value. The refreshes are called directly because the
	 * handler that recomputes the auto geom listens on the view, not on the operation.
	 */
	@Override
	protected void importValues(Transferable transferable) {
		List<RObject> objects = RObjectFlavor.get(transferable);
		if (CollectionUtils.isEmpty(objects)) {
			return;
		}

		RObject o1 = objects.get(0);
		if (objects.size() == 1 && o1.inherits("data.frame")) { //$NON-NLS-1$
			putValue(KEY_SIMPLE_DATA, o1.getFullName(false));
		} else {
			boolean hasParent = false;
			// Only the first two objects are used; any later ones are not read.
			if (objects.size() > 1) {
				RObject parent = o1.getParent();
				hasParent = Objects.equals(parent, objects.get(1).getParent());
				if (hasParent) {
					putValue(KEY_SIMPLE_DATA, parent.getFullName(false));
				}
			}

			putValue(KEY_SIMPLE_X, hasParent ? o1.getName(true) : o1.getFullName(false));

			if (objects.size() > 1) {
				RObject y = objects.get(1);
				putValue(KEY_SIMPLE_Y, hasParent ? y.getName(true) : y.getFullName(false));
			}

			// The auto geom is refreshed first and the result second, so the result reads the
			// newly inferred auto value.
			refreshTypeAuto();
			refreshType();
		}
	}

	/**
	 * Builds the editor: a Main tab holding the simple split pane and the advanced pane, of which
	 * KEY_MODE makes one visible, plus Split and Theme tabs shared by both modes. Each per-geom
	 * panel is linked to KEY_SIMPLE_TYPE_RESULT, so only the options for the effective geom are
	 * shown.
	 */
	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {
		WidgetNode histogramNode = new PanelWidgetNode() //
				.addElements(new TitledPanelWidgetNode("Color", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_COLOR, KEY_SIMPLE_COLOR_GROUP)) //
				.addElements(new TitledPanelWidgetNode("Other", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_BIN_COUNT, KEY_SIMPLE_PERCENTAGE)) //
				.addVisibleKeyLink(KEY_SIMPLE_TYPE_RESULT, GEOM_HISTOGRAM);

		WidgetNode freqPolyNode = new PanelWidgetNode() //
				.addElements(new TitledPanelWidgetNode("Color", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_COLOR, KEY_SIMPLE_COLOR_GROUP)) //
				.addElements(new TitledPanelWidgetNode("Other", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_BIN_COUNT, KEY_SIMPLE_PERCENTAGE)) //
				.addVisibleKeyLink(KEY_SIMPLE_TYPE_RESULT, GEOM_FREQPOLY);

		WidgetNode densityNode = new PanelWidgetNode() //
				.addElements(new TitledPanelWidgetNode("Color", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_COLOR, KEY_SIMPLE_COLOR_GROUP, KEY_SIMPLE_ALPHA)) //
				.addVisibleKeyLink(KEY_SIMPLE_TYPE_RESULT, GEOM_DENSITY);

		WidgetNode barNode = new PanelWidgetNode() //
				.addElements(new TitledPanelWidgetNode("Color", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_COLOR, KEY_SIMPLE_COLOR_GROUP)) //
				.addElements(new TitledPanelWidgetNode("Other", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_PERCENTAGE)) //
				.addVisibleKeyLink(KEY_SIMPLE_TYPE_RESULT, GEOM_BAR);

		WidgetNode pointNode = new PanelWidgetNode() //
				.addElements(new TitledPanelWidgetNode("Color", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_COLOR, KEY_SIMPLE_COLOR_GROUP)) //
				.addElements(new TitledPanelWidgetNode("Shape", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_SHAPE, KEY_SIMPLE_SHAPE_GROUP)) //
				.addElements(new TitledPanelWidgetNode("Size", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_SIZE, KEY_SIMPLE_SIZE_GROUP)) //
				.addElements(new TitledPanelWidgetNode("Label", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_LABEL, KEY_SIMPLE_LABEL_NO_POINT)) //
				.addElements(new TitledPanelWidgetNode("Add", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_ADD_SMOOTH, KEY_SIMPLE_ADD_DENSITY2D, KEY_SIMPLE_ADD_RUG)) //
				.addVisibleKeyLink(KEY_SIMPLE_TYPE_RESULT, GEOM_POINT);

		WidgetNode lineNode = new PanelWidgetNode() //
				.addElements(new TitledPanelWidgetNode("Color", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_COLOR, KEY_SIMPLE_COLOR_GROUP)) //
				.addElements(new TitledPanelWidgetNode("Line Type", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_LINE_TYPE, KEY_SIMPLE_LINE_TYPE_GROUP)) //
				.addVisibleKeyLink(KEY_SIMPLE_TYPE_RESULT, GEOM_LINE);

		WidgetNode boxplotNode = new PanelWidgetNode() //
				.addElements(new TitledPanelWidgetNode("Color", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_COLOR, KEY_SIMPLE_COLOR_GROUP)) //
				.addVisibleKeyLink(KEY_SIMPLE_TYPE_RESULT, GEOM_BOXPLOT);

		WidgetNode bin2dNode = new PanelWidgetNode() //
				.addElements(new TitledPanelWidgetNode("Other", false) //$NON-NLS-1$
						.addKeys(KEY_SIMPLE_BIN_COUNT, KEY_SIMPLE_PERCENTAGE)) //
				.addVisibleKeyLink(KEY_SIMPLE_TYPE_RESULT, GEOM_BIN2D);

		// The button fires the action swap_xy, which doAction handles.
		ButtonWidgetNode switchNode = new ButtonWidgetNode("Swap X and Y", "swap_xy") //$NON-NLS-1$ //$NON-NLS-2$
				.setIconOnly(true) //
				.setIconPath("16/arrow_switch.png"); //$NON-NLS-1$

		WidgetNode simplePane = new SplitPaneWidgetNode(false, 0.4f) //
				.setGrowY(true) //
				.add(new PanelWidgetNode() //
						.addElements(KEY_SIMPLE_DATA, KEY_SIMPLE_X, new XFlowPanelWidgetNode(true) //
								.addElements(KEY_SIMPLE_Y, switchNode))) //
				.add(new PanelWidgetNode() //
						.addElements(KEY_SIMPLE_TYPE, histogramNode, freqPolyNode, densityNode, barNode, pointNode,
								lineNode, boxplotNode, bin2dNode)) //
				.addVisibleKeyLink(KEY_MODE, MODE_SIMPLE);

		WidgetNode advancedPane = new PanelWidgetNode() //
				.addElements("Options", KEY_DATA, KEY_X, KEY_Y, KEY_TYPE, //$NON-NLS-1$
						new TitledPanelWidgetNode("Color", false) //$NON-NLS-1$
								.addKeys(KEY_COLOR, KEY_COLOR_GROUP, KEY_ALPHA),
						new TitledPanelWidgetNode("Fill", false) //$NON-NLS-1$
								.addKeys(KEY_FILL, KEY_FILL_GROUP),
						new TitledPanelWidgetNode("Size", false) //$NON-NLS-1$
								.addKeys(KEY_SIZE, KEY_SIZE_GROUP),
						new TitledPanelWidgetNode("Position", false) //$NON-NLS-1$
								.addKeys(KEY_POSITION)) //
				.addVisibleKeyLink(KEY_MODE, MODE_ADVANCED);

		// The view handler recomputes the auto geom on data, x and y edits, and auto update is
		// turned on for this tab pane.
		TabPaneWidgetNode node = new TabPaneWidgetNode();
		node.addValueChangeEventHandler(new ViewValueChangeEventHandler());
		node.setAutoUpdate(true);
		node.addTabWithElements("Main", simplePane, advancedPane); //$NON-NLS-1$
		node.addTabWithElements("Split", KEY_SPLIT_X_GROUP, KEY_SPLIT_Y_GROUP, KEY_SPLIT_LABEL, KEY_SPLIT); //$NON-NLS-1$
		node.addTabWithKeys("Theme", KEY_TITLE, KEY_XLABEL, KEY_YLABEL, KEY_XLIM, KEY_YLIM, KEY_X_LOG_SCALE, //$NON-NLS-1$
				KEY_Y_LOG_SCALE, KEY_ASPECT_RATIO);

		// In wizard mode the editor sits beside a tab pane with the plot preview and the script
		// view, with the divider at 0.5; otherwise the helper adds the script tab.
		if (options.isWizard()) {
			TabPaneWidgetNode tab = new TabPaneWidgetNode();
			tab.add(getPreviewWidgetNode());
			tab.add(new ViewWidgetNode(OpRScriptView.class));
			SplitPaneWidgetNode split = new SplitPaneWidgetNode(true, 0.5f);
			split.add(node);
			split.add(tab);
			return split;
		}

		return createTabPaneWithScript(node);
	}

	@SuppressWarnings("deprecation")
	@Override
	public WidgetNode getPreviewWidgetNode() {
		return new ViewWidgetNode(RPlotPreviewView.class);
	}

	/**
	 * Lists ggplot2 as the package the generated script needs, which matches the ggplot2:: prefix
	 * on every emitted call.
	 */
	@Override
	public RPackage[] getRPackages() {
		return new RPackage[] { new RPackage("ggplot2", true, false) }; //$NON-NLS-1$
	}

	/**
	 * Recomputes the result whenever the explicit type, the auto geom or the inputs change, so an
	 * auto geom written by refreshTypeAuto reaches KEY_SIMPLE_TYPE_RESULT.
	 */
	private class SimpleModeTypeHandler implements ValueChangeEventHandler {

		@Override
		public void valueChanged(ValueChangeEvent event) {
			if (event.getKey() == KEY_SIMPLE_TYPE//
					|| event.getKey() == KEY_SIMPLE_DATA//
					|| event.getKey() == KEY_SIMPLE_X//
					|| event.getKey() == KEY_SIMPLE_Y//
					|| event.getKey() == KEY_SIMPLE_TYPE_AUTO) {
				refreshType();
			}
		}
	}

	/**
	 * Treats factor and character objects as discrete; a null object counts as non-discrete and so
	 * falls into the continuous cases.
	 */
	private boolean isDiscrete(RObject robj) {
		if (robj == null) {
			return false;
		}
		return robj.inherits("factor") || robj.inherits("character"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Infers a geom from the kinds of x and y. X alone gives histogram, or bar when x is discrete;
	 * x and y together give scatterplot, boxplot when exactly one is discrete, and heatmap when
	 * both are. With neither set, or with only y set, the scatterplot default remains; each call
	 * queries the R client for the objects.
	 */
	@SuppressWarnings("deprecation")
	private void refreshTypeAuto() {
		String xValue = getValue(KEY_SIMPLE_X);
		String yValue = getValue(KEY_SIMPLE_Y);
		String dataValue = getValue(KEY_SIMPLE_DATA);
		if (!dataValue.isEmpty()) {
			if (!xValue.isEmpty()) {
				xValue = dataValue + "$" + xValue; //$NON-NLS-1$
			}
			if (!yValue.isEmpty()) {
				yValue = dataValue + "$" + yValue; //$NON-NLS-1$
			}
		}
		// These stay null when a value is empty, which isDiscrete treats as continuous.
		RObject x = null;
		RObject y = null;

		if (!xValue.isEmpty()) {
			x = R.client().getObject(xValue);
		}
		if (!yValue.isEmpty()) {
			y = R.client().getObject(yValue);
		}

		String geom = GEOM_POINT;
		if (!xValue.isEmpty() || !yValue.isEmpty()) {
			if (yValue.isEmpty()) {
				geom = GEOM_HISTOGRAM;
				if (isDiscrete(x)) {
					geom = GEOM_BAR;
				}
			} else if (!xValue.isEmpty()) {
				geom = GEOM_POINT;
				if (isDiscrete(x) && isDiscrete(y)) {
					geom = GEOM_BIN2D;
				} else if (isDiscrete(x) || isDiscrete(y)) {
					geom = GEOM_BOXPLOT;
				}
			}
		}
		// Written with its change event so SimpleModeTypeHandler refreshes KEY_SIMPLE_TYPE_RESULT
		// from the new auto geom.
		putValue(KEY_SIMPLE_TYPE_AUTO, geom);
	}

	/**
	 * An empty explicit type means Auto: type "" with auto geom_bar stores geom_bar as the result,
	 * while an explicit geom_line wins over any auto value.
	 */
	private void refreshType() {
		String geom = getValue(KEY_SIMPLE_TYPE);
		if (geom.isEmpty()) {
			geom = getValue(KEY_SIMPLE_TYPE_AUTO);
		}
		putValue(KEY_SIMPLE_TYPE_RESULT, geom);
	}

	/**
	 * Attached only to the view in getWidgetNode, so it responds to value changes that view
	 * reports.
	 */
	private class ViewValueChangeEventHandler implements ValueChangeEventHandler {

		@Override
		public void valueChanged(ValueChangeEvent event) {
			if (event.getKey() == KEY_SIMPLE_DATA//
					|| event.getKey() == KEY_SIMPLE_X//
					|| event.getKey() == KEY_SIMPLE_Y) {
				refreshTypeAuto();
			}
		}
	}
}
