// Stand-in for the OCM-G client library class of the same name.
package org.balticgrid.ocmg.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.balticgrid.ocmg.base.ConnectionException;
import org.balticgrid.ocmg.base.MCIConnection;
import org.balticgrid.ocmg.base.MonitorException;
import org.balticgrid.ocmg.base.Reply;
import org.balticgrid.ocmg.base.ReplyFragment;

/**
 * The monitoring system behind a MainSM connection.
 */
public class Monitor {
	private final MCIConnection connection;

	public Monitor(MCIConnection connection) {
		this.connection = connection;
	}

	public MCIConnection getConnection() {
		return connection;
	}

	/**
	 * Asks the MainSM for its nodes with {@code :node_list([])}; every call gives new, unattached
	 * Node objects.
	 */
	public List<Node> getNodes() throws ConnectionException, MonitorException {
		List<Node> nodes = new ArrayList<Node>();
		for (ReplyFragment fragment : request(":node_list([])")) {
			nodes.add(new Node(this, fragment.getObjList(), fragment.getResult()));
		}
		return nodes;
	}

	/**
	 * Sends the request, waits up to 10 s and returns the per-object fragments of the reply.
	 */
	List<ReplyFragment> request(String request) throws ConnectionException, MonitorException {
		BlockingQueue<Reply> replies = new LinkedBlockingQueue<Reply>();
		connection.sendRequestNoWait(request, replies::add, null);
		Reply reply;
		try {
			reply = replies.poll(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MonitorException("Interrupted while waiting for " + request);
		}
		if (reply == null) {
			throw new MonitorException("No reply from MainSM to " + request);
		}
		if (reply.getFragmentsList().get(0).get(0).getStatus() != 0) {
			throw new MonitorException("MainSM refused " + request);
		}
		return reply.getFragmentsList().get(1);
	}
}
