// Stand-in for the OCM-G client library's reply handler interface.
package org.balticgrid.ocmg.base;

/**
 * Receives the reply to a request given to {@link MCIConnection#sendRequestNoWait}, on the
 * connection's reader thread.
 */
public interface ResponseHandler {
	void handleReply(Reply reply);
}
