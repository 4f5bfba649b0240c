package com.belvafen.circle.app.utils;

/**
 * What a background task hands to onPostExecute: its value with the server's JSON answer, or the
 * exception that stopped it.
 */
public class AsyncTaskResult<T> {
	private T result;
	private String jsonResult;
	private Exception error;

	public AsyncTaskResult(T result) {
		this.result = result;
	}

	public AsyncTaskResult(T result, String jsonResult) {
		this.result = result;
		this.jsonResult = jsonResult;
	}

	public AsyncTaskResult(Exception error) {
		this.error = error;
	}

	public T getResult() {
		return result;
	}

	public String getJsonResult() {
		return jsonResult;
	}

	public Exception getError() {
		return error;
	}
}
