/*
 * Builds a string of random lowercase letters and digits of the requested length; negative lengths
 * are rejected.
 */
package com.cysalix.rflow.ui.util;

public class RandomStringUtility {

	public static String getRandomAlphanumeric(int length) {
		if (length < 0) {
			throw new IllegalArgumentException("length must be >= 0");
		}

		String str = "";

		for (int i = 0; i < length; ++i) {
			// v runs 0 to 35: values 0 to 9 give digits, and 10 and up give letters, so 12 becomes
			// 'c' and 35 becomes 'z'.
			int v = (int) Math.round(Math.random() * 35);

			if (v >= 10) {
				str += (char) ('a' + v - 10);

			} else {
				str += (char) ('0' + v);
			}
		}

		return str;
	}
}
