package org.zaldeto.common;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * Access to the MBean server shared by all beans of the agent.
 */
public class ManagementCommons {

    /**
     * Returns the first MBean server already created in this JVM through MBeanServerFactory, so
     * beans land in the server a launcher created; without one, the platform MBean server.
     */
    public static MBeanServer getMBeanServer() {
        List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
        if (!servers.isEmpty()) {
            return servers.get(0);
        }
        return ManagementFactory.getPlatformMBeanServer();
    }
}
