/*
 * Stand-in for the net.chilicat.m3u8 library: the error of a play list that cannot be parsed.
 */
package net.chilicat.m3u8;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
