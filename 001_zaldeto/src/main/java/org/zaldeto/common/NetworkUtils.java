package org.zaldeto.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Network facts about this host: its interfaces, their addresses and its name.
 */
public class NetworkUtils {

    private static final Logger logger = Logger.getLogger(NetworkUtils.class);

    /**
     * Names of this host's network interfaces, e.g. "lo" and "eth0".
     */
    public static String[] getNetInterfaces() throws SocketException {
        List<String> names = new ArrayList<String>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            names.add(nif.getName());
        }
        return names.toArray(new String[0]);
    }

    /**
     * Textual IP addresses of all interfaces; an IPv6 scope suffix ("%eth0") is stripped.
     */
    public static String[] getHostIPAddresses() throws SocketException {
        List<String> addresses = new ArrayList<String>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                String text = address.getHostAddress();
                int scope = text.indexOf('%');
                addresses.add(scope < 0 ? text : text.substring(0, scope));
            }
        }
        return addresses.toArray(new String[0]);
    }

    /**
     * This host's name, or "localhost" when it can't be resolved.
     */
    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.warn("Local host name couldn't be resolved: " + e.getMessage());
            return "localhost";
        }
    }
}
