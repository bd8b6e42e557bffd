// Stand-in for the OCM-G client library class of the same name.
package org.balticgrid.ocmg.objects;

import org.balticgrid.ocmg.base.ConnectionException;
import org.balticgrid.ocmg.base.MonitorException;
import org.balticgrid.ocmg.base.ReplyFragment;

/**
 * A node known to the MainSM. It is attached once {@link #attach()} succeeded on this object.
 */
public class Node {
	private final Monitor monitor;
	private final Token token;
	private final NodeInfo info;
	private boolean attached = false;

	Node(Monitor monitor, String token, String name) {
		this.monitor = monitor;
		this.token = new Token(token);
		this.info = new NodeInfo(name);
	}

	public Token getToken() {
		return token;
	}

	public NodeInfo getInfo() {
		return info;
	}

	public boolean isAttached() {
		return attached;
	}

	public void attach() throws ConnectionException, MonitorException {
		ReplyFragment fragment = monitor.request(":node_attach([" + token + "],)").get(0);
		if (fragment.getStatus() != 0) {
			throw new MonitorException("Cannot attach node " + token + ": " + fragment.getResult());
		}
		attached = true;
	}
}
