package com.belvafen.circle.app.utils;

/**
 * Null-safe test for blank text.
 */
public class EmptyCheck {

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
}
