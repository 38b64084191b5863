/*
 * Checked exception that keeps the server error text in its own field rather than in the standard
 * message, plus a flag telling the caller whether to finish; the one-argument constructor sets the
 * flag to false.
 */
package org.torrolia.pamplona.utils;

public class ServerErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	private String error;
	private boolean finish;

	public ServerErrorException(String message) {
		error = message;
		finish = false;
	}

	public ServerErrorException(String message, boolean shouldFinish) {
		error = message;
		finish = shouldFinish;
	}

    public String getError() {
        return error;
    }

    public boolean isFinish() {
        return finish;
    }
}
