// Stand-in for the OCM-G client library class of the same name.
package org.balticgrid.ocmg.base;

/**
 * The connection to the MainSM could not be opened or is lost.
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
