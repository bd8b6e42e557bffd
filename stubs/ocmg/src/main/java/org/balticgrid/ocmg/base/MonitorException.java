// Stand-in for the OCM-G client library class of the same name.
package org.balticgrid.ocmg.base;

/**
 * The MainSM refused a request or did not answer it in time.
 */
public class MonitorException extends Exception {
	private static final long serialVersionUID = 1L;

	public MonitorException(String message) {
		super(message);
	}
}
