/*
 * Holds one free-text R condition, used as a "simple" entry in the row selection conditions table.
 * The only registered key is the expression. A hidden, unsaved data key feeds column names to its
 * completion. getExpression returns the raw text for the caller to join, and getSummary and
 * toString give a shortened one-line form for display. The static block registers an instance with
 * OpManager when the class loads.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.r.keyvalue.RTextKey;
import com.cysalix.rflow.core.common.keyvalue.ComponentTableKey;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.node.ui.OpManager;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

public class RSimpleRowSelector extends ROperation {

	/**
	 * Carries the data name only for column completion; it is neither shown nor saved.
	 */
	private static final StrKey KEY_DATA = StrKey.builder("data", "Data")
		.setHidden(true)
		.setNoSave(true)
		.build();

	private static final RTextKey KEY_EXPRESSION = RTextKey.builder("expression", "Expression")
		.setLabelPosition("none")
		.setCompletionSupport(RChoiceProvider.columns(KEY_DATA, true))
		.setNoScroll(true)
		.setLineHighlight(false)
		.setMarkOccurences(false)
		.setCaretTrace(false)
		.setGrowY(false)
		.setGrowX(true)
		.setTransferFocusOnTab(true)
		.setHideBracketMatch(true)
		.setSyntaxCheckPreprocessor(s -> "(" + s + ")")
		.build();

	static {
		OpManager.getInstance().add(new RSimpleRowSelector());
	}

	public RSimpleRowSelector() {
		// Adds "data" as a lookup key, matching the id of KEY_DATA.
		addLookUpKey("data");
	}

	@Override
	protected void initKeys() {
		registerKeys(KEY_EXPRESSION);
	}

	@Override
	public String getDefaultTitle() {
		return "Expression";
	}

	@Override
	public String getSummary() {
		String expr = getValue(KEY_EXPRESSION);
		int maxLength = 200;
		// Cuts before trimming: a 250-character expression becomes its first 200 characters plus
		// "...", then newlines in that part become spaces.
		if (expr.length() > maxLength) {
			String subExpr = expr.substring(0, maxLength);
			expr = subExpr + "...";
		}
		expr = expr.trim().replaceAll("\n", " ");
		return expr;
	}

	@Override
	public String getSmallIconKey() {
		return "16/non_derivative.png";
	}

	public String getExpression() {
		return getValue(KEY_EXPRESSION);
	}

	@Override
	public String toString() {
		return getSummary();
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {
		return new PanelWidgetNode()
			.setNoScroll(true)
			.addKeys(KEY_EXPRESSION);
	}

	@Override
	protected void configureValidationContext(ValidationContext context) {
		super.configureValidationContext(context);
		// Adds ComponentTableKey's ignore-empty validator for this entry on top of the inherited
		// validation.
		context.addValidator(ComponentTableKey.createIgnoreEmptyValidator(this));
	}

}
