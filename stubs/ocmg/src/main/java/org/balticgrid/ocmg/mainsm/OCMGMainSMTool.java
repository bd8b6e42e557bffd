// Stand-in for the OCM-G client library class of the same name.
package org.balticgrid.ocmg.mainsm;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Parses the parts of a MainSM connection string {@code host:port}.
 */
public class OCMGMainSMTool {
	public static InetAddress parseAddress(String host) throws UnknownHostException {
		return InetAddress.getByName(host.trim());
	}

	public static int parsePort(String port) {
		return Integer.parseInt(port.trim());
	}
}
