package org.zaldeto.modules.solaris.solaris10.mbeans;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.common.ManagementCommons;
import org.zaldeto.common.NetworkUtils;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.modules.solaris.solaris10.helpers.ZoneManager;

/**
 * Zone management MBean of the zone this agent runs in, with the resource monitor and the MBeans
 * of the projects already there.
 */
public class ZoneAgent extends ZoneManagementCommons implements ZoneAgentMBean {

    private static final Logger logger = Logger.getLogger(ZoneAgent.class);

    /**
     * An IPv4 dotted quad, or a text holding ':' made of hex digits, ':' and '.' (IPv6) with an
     * optional scope, dropped as the host's addresses have none. Only such literals reach
     * InetAddress, so no name is ever looked up.
     */
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)";
    private static final Pattern IP_LITERAL = Pattern.compile(
            OCTET + "(\\." + OCTET + "){3}|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%\\w+)?");

    /**
     * Takes the current zone, registers the projects emitter and the resource monitor, and
     * registers the MBeans of the zone's projects.
     */
    public ZoneAgent() throws JimsManagementException {
        zoneInfo = ZoneManager.getInstance().getCurrentZone();
        initialize();
        registerResourceMonitorMBean();
        refreshProjects();
    }

    /**
     * Removes the project through its MBean and forgets that MBean, so a later modify or remove of the
     * name is refused until a new MBean is registered for it.
     */
    @Override
    public void removeProject(ProjectInfo prjInfo) throws JimsManagementException {
        super.removeProject(prjInfo);
        zoneProjectMBeans.remove(prjInfo.getName());
    }

    /**
     * INVALID_IP when ip is no IP address literal, else whether this host has that address.
     */
    public ContainsIpReturnCode containsIP(String ip) throws JimsManagementException {
        InetAddress address;
        try {
            if (ip == null || !IP_LITERAL.matcher(ip).matches()) return ContainsIpReturnCode.INVALID_IP;
            address = InetAddress.getByName(ip.replaceFirst("%.*", ""));
        } catch (UnknownHostException e) {
            return ContainsIpReturnCode.INVALID_IP;
        }
        try {
            for (String own : NetworkUtils.getHostIPAddresses()) {
                if (InetAddress.getByName(own).equals(address)) return ContainsIpReturnCode.CONTAINS;
            }
            return ContainsIpReturnCode.NOT_CONTAINS;
        } catch (IOException e) {
            throw new JimsManagementException("Couldn't read the host's IP addresses", e);
        }
    }

    /**
     * Registers a ZoneAgent as solaris10.management:name=ZoneAgent and keeps running. Remote JMX
     * comes from the JDK's -Dcom.sun.management.jmxremote.* properties.
     */
    public static void main(String[] args) throws Exception {
        ManagementCommons.getMBeanServer().registerMBean(new ZoneAgent(),
                new ObjectName("solaris10.management:name=ZoneAgent"));
        logger.info("ZoneAgent registered");
        Thread.currentThread().join();
    }
}
