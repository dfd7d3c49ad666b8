/*
 * Builds an R choice key whose choices are filled in automatically, either from R objects or from
 * names tied to another argument. The type key picks the mode, and visibility links show only the
 * class key, or only the key and column-type pair, for that mode. getKey reads the stored values,
 * turns them into an RChoiceProvider and wraps it in an RChoiceKey. ArgumentProvider fills the key
 * property's choices from the sibling arguments of the enclosing RAddonBuilderModel.
 */
package com.cysalix.rflow.core.app.r;

import com.cysalix.rflow.core.app.base.KeyModel;
import com.cysalix.rflow.core.app.r.keyvalue.RChoiceKey;
import com.cysalix.rflow.core.app.r.keyvalue.RStrKey;
import com.cysalix.rflow.core.common.keyvalue.Choice;
import com.cysalix.rflow.core.common.keyvalue.ChoiceKey;
import com.cysalix.rflow.core.common.keyvalue.ChoiceProvider;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.keyvalue.MutableValue;
import com.cysalix.rflow.core.common.keyvalue.PanelWidgetNode;
import com.cysalix.rflow.core.common.keyvalue.ValueMap;
import com.cysalix.rflow.core.common.keyvalue.ViewOptions;
import com.cysalix.rflow.core.common.keyvalue.WidgetNode;
import com.cysalix.rflow.resource.Messages;
import com.cysalix.rflow.ui.app.r.RChoiceProvider;

import java.util.List;

/**
 * R工程の対話モデル（選択肢自動取得）を表す。
 */
public class RChoiceKeyAutoModel extends KeyModel {

	/** 種別：オブジェクトの識別子 */
	private static final String TYPE_OBJECTS = "objects";
	/** 種別：データフレームの列名の識別子 */
	private static final String TYPE_COLUMNS = "columns";

	/** データ型の数値識別子 */
	private static final String CTYPE_NUMERIC = "numeric";
	/** データ型の整数値識別子 */
	private static final String CTYPE_INTEGER = "integer";
	/** データ型の真偽値識別子 */
	private static final String CTYPE_LOGICAL = "logical";
	/** データ型の文字列識別子 */
	private static final String CTYPE_CHARACTER = "character";
	/** データ型の因子識別子 */
	private static final String CTYPE_FACTOR = "factor";

	/** 既定値のプロパティキーを表す。 */
	protected static final RStrKey DEFAULT = RStrKey
			.builder("default", Messages.getString("Node.builder.key.default"))
			.build();
	/**
	 * 対話の種別を定義したプロパティキーを表す。この値は{@link #TYPE_OBJECTS}
	 * か{@link #TYPE_COLUMNS}のいずれかの値で定義される。
	 */
	private static final ChoiceKey TYPE = ChoiceKey
			.builder("type", Messages.getString("Node.builder.key.type"))
			.setValuesAndLabels(
					TYPE_OBJECTS, Messages.getString("Node.builder.key.auto_choice.objects"),
					TYPE_COLUMNS, Messages.getString("Node.builder.key.auto_choice.columns"))
			.build();
	/**
	 * 種別{@link #TYPE_OBJECTS}に対する選択肢のクラスを表す。この値を指定する
	 * 場合、そのクラスを継承するオブジェクトのみが選択肢として指定できる。非
	 * 指定の場合は、全てのオブジェクトが選択肢に設定される。
	 */
	private static final ChoiceKey CLASS = ChoiceKey
			.builder("class", Messages.getString("Node.builder.key.auto_choice.class"))
			.setChoiceEditable(true)
			.showValueAndLabel(true)
			.setValuesAndLabels(
					"", Messages.getString("Node.builder.key.auto_choice.all"),
					"data.frame", "",
					"matrix", "")
			.addVisibleKeyLink(RChoiceKeyAutoModel.TYPE, TYPE_OBJECTS)
			.build();
	/**
	 * 種別{@link #TYPE_COLUMNS}に対する選択肢に対応する引数を定義する項目を
	 * 表す。
	 */
	private static final ChoiceKey KEY = ChoiceKey
			.builder("key", Messages.getString("Node.builder.key.auto_choice.argument"))
			.addVisibleKeyLink(RChoiceKeyAutoModel.TYPE, TYPE_COLUMNS)
			.setChoiceEditable(true)
			.showValueAndLabel(true)
			.setChoiceProvider(new ArgumentProvider())
			.build();
	/**
	 * 種別{@link #TYPE_COLUMNS}に対する選択肢の列データ型を定義するプロパ
	 * ティキーを表す。
	 */
	private static final ChoiceKey COLUMN_TYPE = ChoiceKey
			.builder("column_type", Messages.getString("Node.builder.key.auto_choice.column_type"))
			.setValuesAndLabels(
					"", Messages.getString("Node.builder.key.auto_choice.all"),
					CTYPE_NUMERIC, "",
					CTYPE_INTEGER, "",
					CTYPE_LOGICAL, "",
					CTYPE_CHARACTER, "",
					CTYPE_FACTOR, "")
			.addVisibleKeyLink(RChoiceKeyAutoModel.TYPE, TYPE_COLUMNS )
			.build();

	/**
	 * 新しいインスタンスを構築する。
	 */
	public RChoiceKeyAutoModel() {
		// CLASS, KEY and COLUMN_TYPE are registered whatever the chosen type, so values for the
		// hidden mode are kept; getKey reads only those of the current type.
		registerKeys(
				KeyModel.ARGUMENT,
				KeyModel.TITLE,
				DEFAULT,
				KeyModel.REQUIRED,
				TYPE,
				CLASS,
				KEY,
				COLUMN_TYPE);
	}

	@Override
	public String getDefaultTitle() {
		return Messages.getString("Node.builder.key.auto_choice.title");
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
		// A string switch throws NullPointerException on a null type; a type matching neither case
		// leaves provider null, and that null is passed to setCompletionSupport unchanged.
		String type = getValue(TYPE);
		RChoiceProvider provider = null;
		switch (type) {
		case TYPE_OBJECTS:
			{
				String value = getValue(CLASS);
				// An empty class is the "all" entry of CLASS and offers every global object; a
				// value such as "data.frame" offers only objects inheriting that class.
				if (value.isEmpty()) {
					provider = RChoiceProvider.globalObjects();
				} else {
					provider = RChoiceProvider.inherits(value);
				}
				break;
			}
		case TYPE_COLUMNS:
			{
				String value = getValue(COLUMN_TYPE);
				// cev stays empty for the "all" entry or any unlisted type; each listed type maps
				// to the R predicate is.<type>, e.g. "factor" gives "is.factor".
				String cev = "";
				switch (value) {
					case CTYPE_NUMERIC:
						cev = "is.numeric";
						break;
					case CTYPE_INTEGER:
						cev = "is.integer";
						break;
					case CTYPE_LOGICAL:
						cev = "is.logical";
						break;
					case CTYPE_CHARACTER:
						cev = "is.character";
						break;
					case CTYPE_FACTOR:
						cev = "is.factor";
						break;
				}
				// The argument chosen in KEY and the predicate name, possibly empty, are handed to
				// RChoiceProvider.names.
				provider = RChoiceProvider.names(getValue(KEY), false, cev);
				break;
			}
		}
		
		// The provider chosen above becomes the key's completion support, beside the argument,
		// title, default, required flag and the preview function from the base model.
		return RChoiceKey.builder(getValue(ARGUMENT), getValueOrDefault(TITLE_ARG))
				.setDefaultValue(getValue(DEFAULT))
				.setRequired(getValue(REQUIRED))
				.setCompletionSupport(provider)
				.setPreviewFunction(getPreviewFunction())
				.build();
	}

	@Override
	public WidgetNode getWidgetNode(ViewOptions options) {
		// The panel shows the type-specific keys in one list; their visibility links to TYPE
		// decide which ones appear.
		return new PanelWidgetNode().addElements(
				TITLE_ARG,
				REQUIRED,
				TYPE,
				CLASS,
				KEY,
				COLUMN_TYPE,
				createPreviewWidgetNode());
	}

	/**
	 * プロパティ{@link RChoiceKeyAutoModel#KEY}の選択肢群を提供する
	 * インタフェース実装を表す。この実装においては、親の対話用モデルが保持す
	 * る引数群のうち、プロパティ{@link RChoiceKeyAutoModel#ARGUMENT}
	 * に該当する値を除いた一覧を提供する。
	 */
	private static class ArgumentProvider implements ChoiceProvider {

		@Override
		public List<Choice> getChoices(ValueMap context) {
			// Without an enclosing RAddonBuilderModel in the context there are no arguments to
			// offer, so the shared EMPTY list is returned.
			RAddonBuilderModel addonModel = MutableValue.getParent(context, RAddonBuilderModel.class);
			if (addonModel != null) {
				List<Choice> result = addonModel.getArguments();
				// Drops this model's own ARGUMENT value from the list, so only the other arguments
				// can be chosen.
				result.remove(new Choice(context.getValue(RChoiceKeyAutoModel.ARGUMENT)));
				return result;
			}
			return EMPTY;
		}

		@Override
		public boolean isExclusive() {
			return false;
		}

		@Override
		public boolean isLabel() {
			// Choices from this provider are shown with their labels.
			return true;
		}

		@Override
		public boolean isDescription() {
			return false;
		}
	}
}
