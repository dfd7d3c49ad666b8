/*
 * Defines a string key whose value is picked from a list of choices, where each choice has a value
 * and optionally a label and a description. The list is fixed when the key is built, from arrays,
 * a builder or YAML, unless a ChoiceProvider is set; then getChoices asks the provider each time,
 * using the current ValueMap. Lookups between values, indexes and labels use maps that are built
 * on first use and kept. The key can validate, localize and write itself back to YAML under the
 * same keys the YAML constructor reads.
 */
package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.app.r.base.R;
import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.resource.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoiceKey extends StrKey {

	/**
	 * Static choice list; null when neither values nor choices were given. getIndexOf, getChoice
	 * and the label lookups use only this list, not a provider's list.
	 */
	protected List<Choice> choices;
	protected boolean showValueAndLabel;
	protected boolean choiceEditable;
	protected ChoiceProvider choiceProvider;

	/**
	 * Maps a choice value to a MessageFormat pattern that replaces that choice's label in
	 * getLabel(int, ValueMap).
	 */
	private Map<String, String> templateMap;

	/**
	 * Maps a choice value to the R package it needs.
	 */
	private Map<String, String> requiredRPackageMap;

	/**
	 * Built on the first getIndexOf call, and only when there are more than ten choices.
	 */
	private Map<String, Integer> valueToIndexMap;

	/**
	 * Cached result of isLabel for static choices; null until the first call.
	 */
	private Boolean isLabel;

	private Boolean isDescription;

	/**
	 * Label-to-value index for getValue, built on first use from choices that have a label.
	 */
	private Map<String, String> labelToValueMap;

	public ChoiceKey(String id, String title, String description, boolean editable, String[] values) {
		this(id, title, description, editable, values, null, false);
	}

	/**
	 * When labels is given it is read in step with values, so it needs at least as many entries.
	 */
	public ChoiceKey(String id, String title, String description, boolean editable, String[] values, String[] labels,
			boolean showLabel) {
		super(id, title, description);
		this.choiceEditable = editable;
		this.choices = toChoices(values, labels);
		this.showValueAndLabel = showLabel;
	}

	public ChoiceKey(Map<?, ?> yaml) {
		super(yaml);
		String[] values = null;
		String[] labels = null;

		List<?> valuesList = (List<?>) YamlEx.typeCheck(List.class, yaml.get("values"));
		if (valuesList != null) {
			values = valuesList.toArray(new String[0]);
		}

		// If both "values" and "choices" are present, the "choices" list read below replaces the
		// one built from values and labels.
		List<?> labelsList = (List<?>) YamlEx.typeCheck(List.class, yaml.get("labels"));
		if (labelsList != null) {
			labels = labelsList.toArray(new String[0]);
		}

		if (values != null)
			choices = toChoices(values, labels);

		List<?> choicesList = (List<?>) YamlEx.typeCheck(List.class, yaml.get("choices"));
		if (choicesList != null) {
			choices = new ArrayList<>(choicesList.size());
			for (int i = 0; i < choicesList.size(); i++) {
				Choice choice = new Choice();
				choice.loadYamlValue(null, choicesList.get(i));
				choices.add(choice);
			}
		}

		// These two keys are the ones toYaml writes, so a key written out and read back keeps both
		// flags.
		showValueAndLabel = yamlValue(showValueAndLabel, Boolean.class, "value-and-label", yaml);
		choiceEditable = yamlValue(choiceEditable, Boolean.class, "input", yaml);
	}

	protected ChoiceKey(Builder<?> builder) {
		super(builder);
		this.choices = builder.choices;
		this.showValueAndLabel = builder.showValueAndLabel;
		this.choiceEditable = builder.choiceEditable;
		this.templateMap = builder.templateMap;
		this.choiceProvider = builder.choiceProvider;
		this.requiredRPackageMap = builder.requiredRPackageMap;

		// A fixed-choice key cannot hold free text, so an empty default is replaced by the first
		// choice's value. A null default is left as it is.
		if (!isChoiceEditable() && choices != null && choices.size() > 0 && this.defaultValue != null) {
			if (defaultValue.isEmpty())
				this.defaultValue = choices.get(0).getValue();
		}
	}

	public static Builder<?> builder(String id, String title) {
		return new Builder2(id, title);
	}

	/**
	 * Returns null for null values, so the key then has no static choices.
	 */
	private static List<Choice> toChoices(String[] values, String[] labels) {
		if (values == null) {
			return null;
		}
		List<Choice> l = new ArrayList<>(values.length);
		for (int i = 0; i < values.length; i++) {
			String label = labels != null ? labels[i] : null;
			l.add(new Choice(values[i], label));
		}
		return l;
	}

	@Override
	protected String getYamlType() {
		return "choice";
	}

	public List<Choice> getChoices(ValueMap values) {
		if (choiceProvider != null) {
			return choiceProvider.getChoices(values);
		}
		return choices;
	}

	/**
	 * Goes through getChoices, so a provider's current list is used when there is one.
	 */
	public String[] getValues(ValueMap values) {
		List<Choice> choices = getChoices(values);
		String[] r = new String[choices.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = choices.get(i).getValue();
		}
		return r;
	}

	/**
	 * A provider decides for itself. Otherwise the answer is true if any choice has a label, and
	 * it is worked out once and cached.
	 */
	public boolean isLabel() {
		if (choiceProvider != null) {
			return choiceProvider.isLabel();
		}
		if (isLabel == null) {
			isLabel = false;

			for (Choice c : choices) {
				if (c.isLabel()) {
					isLabel = true;
					break;
				}
			}
		}
		return isLabel;
	}

	public Boolean isDescription() {
		if (choiceProvider != null) {
			return choiceProvider.isDescription();
		}
		if (isDescription == null) {
			isDescription = false;

			for (Choice c : choices) {
				if (c.isDescription()) {
					isDescription = true;
					break;
				}
			}
		}
		return isDescription;
	}

	public boolean showValueAndLabel() {
		return showValueAndLabel;
	}

	protected boolean isDynamic() {
		return choiceProvider != null;
	}

	public ChoiceProvider getChoiceProvider() {
		return choiceProvider;
	}

	/**
	 * Returns null for any value that is not among the static choices.
	 */
	public Choice getChoice(String value) {
		int index = getIndexOf(value);
		return index < 0 ? null : choices.get(index);
	}

	public int getIndexOf(String value) {
		if (choices == null) {
			return -1;
		}
		// For more than ten choices, a hash lookup replaces the linear scan. For example, with
		// twelve choices the first call fills the map with twelve entries and later calls read
		// from it.
		if (choices.size() > 10) {
			if (valueToIndexMap == null) {
				valueToIndexMap = new HashMap<>(choices.size());
				for (int i = 0; i < choices.size(); i++) {
					valueToIndexMap.put(choices.get(i).getValue(), i);
				}
			}
			Integer result = valueToIndexMap.get(value);
			if (result != null) {
				return result.intValue();
			}
		} else {
			for (int i = 0; i < choices.size(); i++) {
				if (choices.get(i).getValue().equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * An editable key accepts any text. A fixed key accepts only one of its choice values.
	 */
	public boolean isAcceptable(String value) {
		return isChoiceEditable() || getIndexOf(value) >= 0;
	}

	public String getLabel(int index, ValueMap values) {
		if (!isLabel())
			return null;
		if (choices == null) {
			return null;
		}
		// A template for the chosen value takes priority over the plain label. For example, the
		// pattern "Auto ({0})" with the dynamic default "x" gives "Auto (x)". A null dynamic
		// default is replaced by an empty string first.
		if (templateMap != null && index >= 0 && index < choices.size()) {
			String p = templateMap.get(choices.get(index).getValue());
			if (p != null) {
				String deflt = (String) values.getDynamicDefaultValue(ChoiceKey.this);
				if (deflt == null)
					deflt = "";
				return MessageFormat.format(p, deflt);
			}
		}
		if (index >= 0 && index < choices.size())
			return choices.get(index).getLabel();
		return null;
	}

	public String getLabel(String value, ValueMap values) {
		if (!isLabel())
			return null;

		int index = getIndexOf(value);
		if (index < 0) {
			// An empty value that has no choice of its own shows the dynamic default as its label
			// when the key has one.
			if (value.isEmpty() && isDynamicDefault()) {
				return (String) values.getDynamicDefaultValue(this);
			}
			return null;
		}

		return getLabel(index, values);
	}

	public String getValue(String label) {
		if (isLabel() && choices != null) {
			if (labelToValueMap == null) {
				labelToValueMap = new HashMap<>(this.choices.size());
				for (Choice choice : choices) {
					if (choice.isLabel()) {
						labelToValueMap.put(choice.getLabel(), choice.getValue());
					}
				}
			}
			return labelToValueMap.get(label);
		}
		return null;
	}

	/**
	 * A choice whose R package is not installed gives a warning naming the package.
	 */
	@Override
	public ValueError validate(String value) {
		ValueError error = super.validate(value);
		// The package check runs only when the base validation has found no error and the value
		// has an entry in the package map.
		String pkg = (error == null && requiredRPackageMap != null) ? requiredRPackageMap.get(value) : null;
		// With no R client the check is skipped and the base result is returned.
		if (pkg != null && R.client() != null && !R.client().isInstalledPackage(pkg)) {
			return new BasicValueError(ValueError.WARNING, Messages.getString("Error.missing_r_package") + ": " + pkg, this);
		}
		return error;
	}

	public boolean isChoiceEditable() {
		return choiceEditable;
	}

	public BatchAddSupport<?> getBatchAddSupport() {
		return new ChoiceBatchAddSupport(this);
	}

	@Override
	public Object stringToValue(String value) {
		return super.stringToValue(value);
	}

	@Override
	public boolean isSearchable() {
		return isChoiceEditable();
	}

	@Override
	public void localize(Map<String, String> l) {
		super.localize(l);
		// Each label is looked up in the map and replaced through valueOrDefault. Choices without
		// a label are left alone.
		if (choices != null && isLabel()) {
			for (int i = 0; i < choices.size(); i++) {
				Choice c = choices.get(i);
				if (c.getLabel() != null) {
					c.setLabel(valueOrDefault(l, c.getLabel()));
				}
			}
		}
	}

	@Override
	public void localizationValues(List<String> l) {
		super.localizationValues(l);
		if (choices != null && isLabel()) {
			for (Choice c : choices) {
				if (c.getLabel() != null)
					l.add(c.getLabel());
			}
		}
	}

	@Override
	protected void toYaml(Map<Object, Object> yaml) {
		super.toYaml(yaml);
		// A provider's choices are computed at run time, so only static choices are written.
		if (!isDynamic()) {
			if (choices != null) {
				List<Object> l = new ArrayList<>(choices.size());
				for (Choice choice : choices) {
					l.add(choice.toYamlValue(null));
				}
				yaml.put("choices", l);
			}
		}
		yaml.put("value-and-label", showValueAndLabel);
		yaml.put("input", choiceEditable);
	}

	private static class Builder2 extends ChoiceKey.Builder<Builder2> {
		public Builder2(String id, String title) {
			super(id, title);
		}

		@Override
		protected Builder2 self() {
			return this;
		}

	}

	public static abstract class Builder<T extends Builder<T>> extends StrKey.Builder<T> {

		protected List<Choice> choices;
		private boolean showValueAndLabel;
		private boolean choiceEditable;
		private ChoiceProvider choiceProvider;
		private Map<String, String> templateMap;
		private Map<String, String> requiredRPackageMap;

		/**
		 * New builders start non-editable, so build applies the first-choice default described in
		 * the constructor.
		 */
		public Builder(String id, String title) {
			super(id, title);
			setChoiceEditable(false);
		}

		@Override
		protected abstract T self();

		@Override
		public ChoiceKey build() {
			return new ChoiceKey(this);
		}

		public T setChoiceEditable(boolean editable) {
			this.choiceEditable = editable;
			return self();
		}

		public T setValues(String... values) {
			this.choices = new ArrayList<>(values.length);
			for (int i = 0; i < values.length; i++) {
				choices.add(new Choice(values[i], null));
			}
			return self();
		}

		/**
		 * Labels are set onto the choices made by setValues, so setValues must come first, and
		 * labels needs at least as many entries as there are choices.
		 */
		public T setLabels(String... labels) {
			if (choices == null) {
				throw new RuntimeException("call setValues first");
			}
			for (int i = 0; i < choices.size(); i++) {
				choices.get(i).setLabel(labels[i]);
			}
			return self();
		}

		public T setValuesAndLabels(String... valuesAndLabels) {
			// The elements are read as value and label pairs. An odd last element is dropped: five
			// elements give two choices.
			int count = valuesAndLabels.length / 2;
			this.choices = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				choices.add(new Choice(valuesAndLabels[i * 2], valuesAndLabels[i * 2 + 1]));
			}
			return self();
		}

		public T setChoices(List<Choice> choices) {
			this.choices = choices;
			return self();
		}

		public T showValueAndLabel(boolean value) {
			this.showValueAndLabel = value;
			return self();
		}

		/**
		 * Each key's id becomes a choice value and its title becomes the label.
		 */
		public T setKeys(Key<?>... keys) {
			this.choices = new ArrayList<>(keys.length);
			for (int i = 0; i < keys.length; i++) {
				choices.add(new Choice(keys[i].getId(), keys[i].getTitle()));
			}
			return self();
		}

		public T setLabelTemplate(String value, String template) {
			if (this.templateMap == null) {
				this.templateMap = new HashMap<>(2);
			}
			this.templateMap.put(value, template);
			return self();
		}

		public T setRequiredRPackageMap(Map<String, String> requiredRPackageMap) {
			this.requiredRPackageMap = requiredRPackageMap;
			return self();
		}

		public T setChoiceProvider(ChoiceProvider choiceProvider) {
			this.choiceProvider = choiceProvider;
			return self();
		}

	}
}
