/*
 * Receives the result of a match lookup: an error, no match, or a list.
 */
package com.belvafen.circle.app.api;

import org.json.JSONArray;

public interface MatchEventListener {
	abstract public void matchError();
	abstract public void matchNotFound();
	abstract public void matchFound(JSONArray list);
}
