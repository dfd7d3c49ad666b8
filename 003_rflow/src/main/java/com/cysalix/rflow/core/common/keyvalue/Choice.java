package com.cysalix.rflow.core.common.keyvalue;

import com.cysalix.rflow.core.util.YamlEx;
import com.cysalix.rflow.core.util.Yamlable;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Selectable value with optional label and icon; identity depends only on the value string.
 */
public class Choice implements Yamlable {

	/**
	 * Lazily built and not synchronized, so concurrent first calls may create separate but
	 * equivalent comparators.
	 */
	public static Comparator<Choice> valueSorter() {
		if (VALUE_SORTER == null) {
			VALUE_SORTER = new Comparator<Choice>() {

				@Override
				public int compare(Choice choice, Choice otherChoice) {
					// Null values throw NullPointerException during sorting.
					return choice.getValue().compareTo(otherChoice.getValue());
				}
			};
		}
		return VALUE_SORTER;
	}

	private static Comparator<Choice> VALUE_SORTER;

	private String value;
	private String label;
	private Icon icon;

	public Choice() {
		this(null);
	}

	public Choice(String value) {
		this(value, null);
	}

	public Choice(String value, String label) {
		this(value, label, null);
	}

	public Choice(String value, String label, Icon icon) {
		this.value = value;
		this.label = label;
		this.icon = icon;
	}

	/**
	 * Returns the value associated with this choice
	 * 
	 * @return the choice value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns the label associated with this choice. Note that there may be no
	 * label which isLabel() can be used to test for this. If no label is present
	 * then value should be used.
	 * 
	 * @return the choice label
	 */
	public String getLabel() {
		return label;
	}

	public boolean isLabel() {
		return label != null;
	}

	void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns the icon associated with this choice, or null
	 * 
	 * @return the choice icon
	 */
	public Icon getIcon() {
		return icon;
	}

	/**
	 * Returns the description associated with this choice. Note that there may be no
	 * description which isDescription() can be used to test for this.
	 * 
	 * @return the choice description
	 */
	public String getDescription() {
		return null;
	}

	public boolean isDescription() {
		return false;
	}

	@Override
	public int hashCode() {
		// A null value makes hashCode and equals throw, so choices used in sets or maps need a
		// value.
		return value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// Compares against obj.toString(), so a Choice equals a plain String holding its value,
		// but String.equals will not return true the other way.
		return value.equals(obj.toString());
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public Object toYamlValue(YamlEx yv) {
		// Only value and label are written; the icon is not saved and is lost when loading back.
		Map<String, Object> YamlMapping = new LinkedHashMap<String, Object>(2);
		YamlMapping.put("value", value);
		if (label != null)
			YamlMapping.put("label", label);
		return YamlMapping;
	}

	@Override
	public void loadYamlValue(YamlEx yamlEx, Object YamlValue) {
		Map<String, Object> YamlMapping = YamlEx.map(YamlValue);
		value = (String) YamlMapping.get("value");
		label = (String) YamlMapping.get("label");
	}

}
