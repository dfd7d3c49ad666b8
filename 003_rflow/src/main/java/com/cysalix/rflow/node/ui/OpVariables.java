/*
 * Prints the comma-separated names of fields declared directly on the named class whose type is
 * Key or a subtype; inherited fields are not included.
 */
package com.cysalix.rflow.node.ui;

import com.cysalix.rflow.core.common.keyvalue.Key;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class OpVariables {

	public static void main(String[] args) throws Exception {
		String className = args[0];
		Class<?> clazz = Class.forName(className);

		List<String> names = new ArrayList<>();

		for (Field field : clazz.getDeclaredFields()) {
			if (Key.class.isAssignableFrom(field.getType()))
				names.add(field.getName());
		}

		System.out.println(String.join(", ", names));
	}
}
