/*
 * Holds one eagerly created instance, returned by getInstance. The private constructor blocks any
 * others.
 */
package com.belvafen.circle.app.api;

public class MatchController {
	
	private static MatchController ourInstance = new MatchController();

	public static MatchController getInstance() {
		return ourInstance;
	}

	private MatchController() {
	}
}
