/*
 * Builds one string from an array by putting the separator between the string forms of its
 * elements.
 */
package com.ixnovik.util;

public class StringUtils {
	/**
	 * Joins the elements' string forms with the separator, so {"a","b"} and ',' give "a,b". A null
	 * or empty array gives "".
	 */
	public static String join (Object[] array, char separator) {
		StringBuilder builder = new StringBuilder();
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				if (i > 0) builder.append(separator);
				// StringBuilder.append(Object) writes "null" for a null element, so {null, "b"}
				// with ',' gives "null,b".
				builder.append(array[i]);
			}
		}
		return builder.toString();
	}
}
