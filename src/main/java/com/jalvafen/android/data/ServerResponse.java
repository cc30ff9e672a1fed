package com.jalvafen.android.data;

/**
 * The outcome of one HTTP call: the status code, the status line's reason phrase and the body.
 */
public class ServerResponse {

	private final int statusCode;
	private final String statusMessage;
	private final String message;

	public ServerResponse(int statusCode, String statusMessage, String message) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.message = message;
	}

	/**
	 * A call that never got an answer: status -1, the exception's text as status message (shown
	 * to the user), and an empty body, so new JSONObject(getMessage()) fails with a
	 * JSONException.
	 */
	public ServerResponse(Exception e) {
		this(-1, e.getMessage(), "");
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * @return the body of the response, never null for a response made from an exception
	 */
	public String getMessage() {
		return message;
	}
}
