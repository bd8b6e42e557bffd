/*
 * Checks the zone agent when the zonename file under a fresh SOLARIS_ROOT holds zone1, so it runs
 * as a local zone. The agent is registered in the shared MBean server under the same name
 * ZoneAgentTest uses, and every assertion goes through a JMX proxy, so each call crosses the MBean
 * interface.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zaldeto.SolarisStandIn;
import org.zaldeto.common.ManagementCommons;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;

/**
 * The zone agent started in the running local zone zone1: its inherit-pkg-dirs, resource controls and project file.
 */
public class ZoneAgentLocalZoneTest {

    private static ZoneAgentMBean agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        SolarisStandIn.freshRoot();
        // The zone name is written before ZoneAgent is constructed, so no agent call sees the name
        // left by an earlier run.
        SolarisStandIn.sh("echo zone1 > $SOLARIS_ROOT/etc/zonename");
        ObjectName name = new ObjectName("solaris10.management:name=ZoneAgent");
        ManagementCommons.getMBeanServer().registerMBean(new ZoneAgent(), name);
        agent = JMX.newMBeanProxy(ManagementCommons.getMBeanServer(), name, ZoneAgentMBean.class);
    }

    @Test
    public void localZone() throws Exception {
        assertEquals("zone1", agent.getZoneName());
        // List equality compares element by element, so the agent must return the directories in
        // exactly this order.
        assertEquals(Arrays.asList("/lib", "/platform", "/sbin", "/usr"), Arrays.asList(agent.getInheritedPackageDirs()));
        assertEquals(Arrays.asList("zone.cpu-shares privileged 1", "zone.cpu-shares system 65535"),
                Arrays.asList(agent.getResourceControls()));
        assertEquals(6, agent.getProjects().size());
        // The expected ProjectInfo carries zone1 as its zone, not global, as well as the id, name,
        // comment, two empty fields and no attributes.
        assertEquals(new ProjectInfo(100, "web", "Web server", "", "", new String[0], "zone1"), agent.getProjectInfo("web"));
    }
}
