package com.cysalix.rflow.core.app.r.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for RPC framework
 */
public class RpcUtility {

	/**
	 * Convert List of Double to Array of double values
	 * 
	 * @param values
	 *            A List of Double
	 * @return Array of double values
	 */
	public static double[] toDoubleArray(List<Double> values) {
		double[] array = new double[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		
		return array;
	}

	/**
	 * Convert Array of double value to List
	 * 
	 * @param array
	 *            A Aray of double values
	 * @return List of Double
	 */
	public static List<Double> toDoubleList(double[] array) {
		// A null array gives a new empty list, not null.
		if (array == null) {
			return new ArrayList<Double>(0);
		}
		
		List<Double> values = new ArrayList<Double>(array.length);
		for (double elm : array) {
			values.add(elm);
		}
		
		return values;
	}

	/**
	 * Convert List of Integer to Array of int values
	 * 
	 * @param values
	 *            A List of Integer
	 * @return Array of int values
	 */
	public static int[] toIntegerArray(List<Integer> values) {
		// A null list or a null element throws NullPointerException when unboxing.
		int[] array = new int[values.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = values.get(i);
		}
		
		return array;
	}

	/**
	 * Convert Array of int value to List
	 * 
	 * @param array
	 *            Aray of int values
	 * @return List of Integer
	 */
	public static List<Integer> toIntegerList(int[] array) {
		// A null array gives a new empty list, not null.
		if (array == null) {
			return new ArrayList<Integer>(0);
		}
		
		List<Integer> values = new ArrayList<Integer>(array.length);
		for (int elm : array) {
			values.add(elm);
		}
		
		return values;
	}
	
}
