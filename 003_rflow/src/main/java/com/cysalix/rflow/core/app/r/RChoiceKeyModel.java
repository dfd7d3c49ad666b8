/*
 * Defines a combo-box input whose choices come from a user-edited table of value and label rows.
 * getKey copies the table rows into matching value and label arrays and builds an RChoiceKey,
 * adding labels only when some row has one. The default-value key draws its choices from the same
 * table through DefaultChoiceProvider. A validator on both the table and the default rejects a
 * non-empty default that is not a listed value when typing free values is turned off.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.base.KeyModel;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.app.r.keyvalue.RTableKey;
import com.cysalix.rflow.core.common.keyvalue.BasicValueError;
import com.cysalix.rflow.core.common.keyvalue.BoolKey;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.StrKey;
import com.cysalix.rflow.core.common.keyvalue.ValidationContext;
import com.cysalix.rflow.core.common.keyvalue.Validator;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.core.common.table.GeneralTableModel;
import com.cysalix.rflow.core.common.table.KeysTableModel;
import com.cysalix.rflow.core.common.table.KeysTableRow;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * ユーザ選択肢入力フォーム（コンボボックス）を保持するメタ情報定義モデル
 * を表す。
 */
public class RChoiceKeyModel extends KeyModel {

	/** 既定値のプロパティキーを表す。 */
	protected static final RChoiceKey DEFAULT = RChoiceKey
			.builder("default", Messages.getString("Node.builder.key.default"))
			.setChoiceProvider(new DefaultChoiceProvider())
			.build();
	/** 選択肢入力可否フラグを表すプロパティキーを表す。 */
	protected static final BoolKey INPUT = BoolKey
			.builder("input", Messages.getString("Node.builder.key.choice.editable"))
			.setDefaultValue(true)
			.build();
	/** 選択肢の値列を定義したプロパティキーを表す。 */
	private static final RStrKey COL_VALUE = RStrKey
			.builder("value", Messages.getString("Node.builder.key.choice.value"))
			.setRequired(true)
			.build();
	/** 選択肢の表示名列を定義したプロパティキーを表す。 */
	private static final StrKey COL_LABEL = StrKey
			.builder("label", Messages.getString("Node.builder.key.choice.label"))
			.build();
	/** 選択肢情報を定義したテーブルプロパティキーを表す。 */
	private static final RTableKey CHOICES = RTableKey
			.builder("choices", Messages.getString("Node.builder.key.choice.choices"), COL_VALUE, COL_LABEL)
			.setUiControls(GeneralTableModel.UI_DEFAULT2)
			.build();

	/**
	 * 新しいインスタンスを構築する。
	 */
	public RChoiceKeyModel() {
		// INPUT defaults to true, so choices are editable until the user turns it off.
		registerKeys(
				KeyModel.ARGUMENT,
				KeyModel.TITLE_ARG,
				INPUT,
				DEFAULT,
				KeyModel.REQUIRED,
				CHOICES);
	}

	@Override
	public String getDefaultTitle() {
		return Messages.getString("Node.builder.key.choice.title");
	}

	@Override
	public String getSmallIconKey() {
		return "16/combo_box.png";
	}

	/**
	 * この対話モデルから{@link Key}インスタンスを抽出する。
	 * @return
	 * 	抽出された{@code Key}インスタンス
	 */
	@Override
	public Key<?> getKey() {
		KeysTableModel model = getValue(CHOICES);
		List<String> values = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		boolean hasLabels = false;
		// Every row adds one value and one label, even an empty label, so labels[i] always belongs
		// to values[i]; hasLabels records whether any label is non-empty.
		for (KeysTableRow row : model) {
			values.add(row.getValue(COL_VALUE));
			String label = row.getValue(COL_LABEL);
			if (!label.isEmpty()) {
				hasLabels = true;
			}
			labels.add(label);
		}
		// With editing off and no rows, a single empty value is added: zero rows and INPUT false
		// give values [""].
		if (!getValue(INPUT) && values.isEmpty()) {
			values.add("");
		}
		RChoiceKey.Builder builder = RChoiceKey
				.builder(getValue(ARGUMENT), getValueOrDefault(TITLE_ARG))
				.setDefaultValue(getValue(DEFAULT))
				.setRequired(getValue(REQUIRED))
				.setChoiceEditable(getValue(INPUT))
				.setValues(values.toArray(new String[values.size()]))
				.setPreviewFunction(getPreviewFunction());
		// Labels are attached only when at least one row has one: rows (a, "") and (b, "Bee") give
		// labels ["", "Bee"] and show value and label together.
		if (hasLabels) {
			builder.setLabels(labels.toArray(new String[labels.size()]));
			builder.showValueAndLabel(true);
		}
		return builder.build();
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {
		return new PanelWidgetNode().addElements(
				TITLE_ARG,
				REQUIRED,
				CHOICES,
				INPUT,
				DEFAULT,
				createPreviewWidgetNode());
	}

	@Override
	protected void configureValidationContext(ValidationContext context) {
		// The validator reads the model's current values through getValue, not its key and value
		// arguments, so one instance can serve both CHOICES and DEFAULT.
		Validator validator = new Validator() {

			@Override
			public void validate(Key<?> key, Object value, ValidationContext validationContext) {
				// 選択肢変更不可時で既定値が空文字列ではない場合、選択肢の値列の値群に該当する場合のみ有効
				if (!getValue(INPUT) && !getValue(DEFAULT).isEmpty()
						&& !getValue(CHOICES).getValues(COL_VALUE).contains(getValue(DEFAULT))) {
					validationContext.addError(this, new BasicValueError(
							4,
							"Value must be one of the choices.",
							DEFAULT));
				}
			}
		};
		// Attached to both keys so that editing either the table or the default rechecks the rule.
		context.addValidator(CHOICES, validator);
		context.addValidator(DEFAULT, validator);
	}

	/**
	 * プロパティ{@link RChoiceKeyModel#DEFAULT}の選択肢群を提供するインタ
	 * フェース実装を表す。
	 */
	private static class DefaultChoiceProvider extends RChoiceProvider {

		@Override
		public List<Choice> getChoices(ValueMap context) {
			// Reads CHOICES from the given context, so the default's choices follow the table as
			// edited, one Choice per row in table order.
			KeysTableModel choices = context.getValue(RChoiceKeyModel.CHOICES);
			List<Choice> result = new ArrayList<>(choices.getRowCount());
			for (KeysTableRow row : choices) {
				String value = row.getValue(COL_VALUE);
				String label = row.getValue(COL_LABEL);
				result.add(new Choice(value, label));
			}
			return result;
		}

		@Override
		public boolean isLabel() {
			return true;
		}

		@Override
		public Object toYaml() {
			return null;
		}
	}
}
