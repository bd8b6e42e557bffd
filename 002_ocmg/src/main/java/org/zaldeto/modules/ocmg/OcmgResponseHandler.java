package org.zaldeto.modules.ocmg;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.balticgrid.ocmg.base.Reply;
import org.balticgrid.ocmg.base.ResponseHandler;

/**
 * Receives the reply to an OCM-G request and lets the sender wait for it. When the handler is used
 * for another request, the newest reply replaces any earlier one not yet taken.
 */
class OcmgResponseHandler implements ResponseHandler {
	private BlockingQueue<Reply> replies = new LinkedBlockingQueue<Reply>();

	public void handleReply(Reply reply) {
		replies.clear();
		replies.add(reply);
	}

	/**
	 * Returns the reply, or null when none came within the timeout.
	 */
	public Reply pollReply(long timeout, TimeUnit unit) {
		try {
			return replies.poll(timeout, unit);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// keeps the interrupt for the caller
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
