/*
 * Exercises the global-zone agent through a JMX proxy against a fresh SOLARIS_ROOT, checking both
 * return values and their effects: lines in etc/project, prctl output, per-project MBean
 * registrations and notifications. All tests share one agent, one MBean server and one project
 * file, so each test uses its own project names and ids and deletes lines it added by hand. A
 * refused operation must throw JimsManagementException and leave the file as it was.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zaldeto.SolarisStandIn;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.common.ManagementCommons;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.model.solaris.solaris10.ResourceAvailability;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.ControlName;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.EntityType;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.Privilege;
import org.zaldeto.modules.solaris.solaris10.mbeans.ZoneAgentMBean.ContainsIpReturnCode;

/**
 * The zone agent in the global zone, built as its main does and used through a JMX proxy: zone facts, projects,
 * their MBeans and refresh, resource controls and enforcements.
 */
public class ZoneAgentTest {

    /**
     * Kept so tests can check registrations, read attributes and subscribe to notifications
     * directly, without the agent proxy.
     */
    private static MBeanServer mbs;
    private static ZoneAgentMBean agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        SolarisStandIn.freshRoot();
        mbs = ManagementCommons.getMBeanServer();
        ObjectName name = new ObjectName("solaris10.management:name=ZoneAgent");
        mbs.registerMBean(new ZoneAgent(), name);
        agent = JMX.newMBeanProxy(mbs, name, ZoneAgentMBean.class);
    }

    /**
     * Empty fourth and fifth fields and no attributes, which the file stores as name:id:comment:::
     * as createProject checks.
     */
    private static ProjectInfo project(int id, String name, String comment) {
        return new ProjectInfo(id, name, comment, "", "", new String[0], "global");
    }

    /**
     * Reads the file from disk through the shell, so assertions see what was actually written.
     */
    private static String projectFile() throws Exception {
        return SolarisStandIn.sh("cat $SOLARIS_ROOT/etc/project");
    }

    /** Whether the project's management MBean and its monitor in the resource monitor are registered. */
    private static boolean[] mbeans(String project) throws Exception {
        // Element 0 is the ProjectManagement MBean and element 1 the ProjectResourceUsageMonitor;
        // tests expect {true, true} after a create and {false, false} after a removal.
        return new boolean[] {
                mbs.isRegistered(new ObjectName("solaris10.management:type=ProjectManagement,zone=global,project=" + project)),
                mbs.isRegistered(new ObjectName("solaris10.monitoring:type=ProjectResourceUsageMonitor,zone=global,project=" + project)) };
    }

    /**
     * Only JimsManagementException counts as refused; any other exception propagates and fails the
     * test, and a normal return reaches fail.
     */
    private static void assertRefused(ThrowingRunnable call) throws Exception {
        try {
            call.run();
            fail("not refused");
        } catch (JimsManagementException expected) {
        }
    }

    /**
     * Runnable cannot throw checked exceptions, which the lambdas passed to assertRefused need to.
     */
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void zoneFacts() throws Exception {
        assertEquals("global", agent.getZoneName());
        // contains rather than equals, because the host can have more addresses and interfaces
        // than loopback.
        assertTrue(Arrays.asList(agent.getNetworkAddress()).contains("127.0.0.1"));
        assertTrue(Arrays.asList(agent.getNetworkInterface()).contains("lo"));
        assertEquals(ContainsIpReturnCode.CONTAINS, agent.containsIP("127.0.0.1"));
        assertEquals(ContainsIpReturnCode.NOT_CONTAINS, agent.containsIP("192.0.2.1"));
        assertEquals(ContainsIpReturnCode.INVALID_IP, agent.containsIP("not-an-ip"));
        assertEquals(Arrays.asList("zone.cpu-shares privileged 1", "zone.cpu-shares system 65535"),
                Arrays.asList(agent.getResourceControls()));
    }

    @Test
    public void projectsOfTheFile() throws Exception {
        List<?> projects = agent.getProjects();
        // Counts one project per line of the file.
        assertEquals(projectFile().split("\n").length, projects.size());
        assertTrue(projects.contains(project(10, "group.staff", "")));
        assertEquals(project(3, "default", ""), agent.getProjectInfo("default"));
    }

    @Test
    public void createProject() throws Exception {
        // Both overloads append in call order; the check needs the p201 line right after p200,
        // each with an empty fourth, fifth and attribute field.
        agent.createProject(200, "p200", "first", "", "", new String[0]);
        agent.createProject(project(201, "p201", "second"));
        assertTrue(projectFile().contains("\np200:200:first:::\np201:201:second:::\n"));
        assertArrayEquals(new boolean[] { true, true }, mbeans("p200"));
        assertArrayEquals(new boolean[] { true, true }, mbeans("p201"));
        // A second project named p200, even with a new id, must be refused and must not reach the
        // file.
        assertRefused(() -> agent.createProject(project(202, "p200", "again")));
        assertFalse(projectFile().contains("p200:202"));
    }

    @Test
    public void modifyAndRemoveProject() throws Exception {
        agent.createProject(project(300, "p300", ""));
        // The attributes a=1 and b=2 are joined with ';' in the last field, and root goes into the
        // fourth field.
        agent.modifyProject(new ProjectInfo(300, "p300", "changed", "root", "", new String[] { "a=1", "b=2" }, "global"));
        assertTrue(projectFile().contains("\np300:300:changed:root::a=1;b=2\n"));
        // The existing ProjectManagement MBean must show the new comment with no refresh in
        // between.
        ProjectManagementMBean mbean = JMX.newMBeanProxy(mbs, new ObjectName(
                "solaris10.management:type=ProjectManagement,zone=global,project=p300"), ProjectManagementMBean.class);
        assertEquals("changed", mbean.getComment());
        agent.removeProject(project(300, "p300", ""));
        assertFalse(projectFile().contains("p300"));
        assertArrayEquals(new boolean[] { false, false }, mbeans("p300"));
        // back in the file by hand but without an MBean: neither modified nor removed
        SolarisStandIn.sh("echo p300:300:::: >> $SOLARIS_ROOT/etc/project");
        assertRefused(() -> agent.modifyProject(project(300, "p300", "again")));
        assertRefused(() -> agent.removeProject(project(300, "p300", "")));
        assertTrue(projectFile().contains("\np300:300::::\n"));
        // Deletes the hand-made line so later tests do not find a project the agent refused to
        // manage.
        SolarisStandIn.sh("sed -i /^p300:/d $SOLARIS_ROOT/etc/project");
    }

    @Test
    public void refreshAfterHandEdits() throws Exception {
        agent.createProject(project(501, "p501", ""));
        agent.createProject(project(502, "p502", ""));
        // The listener is added before the edits, so all notifications sent by refreshProjects are
        // collected, in the order sent.
        List<Notification> received = new ArrayList<Notification>();
        ObjectName emitter = new ObjectName("solaris10.management:name=WnProjectEmitter");
        mbs.addNotificationListener(emitter, (n, handback) -> received.add(n), null, null);
        // One shell call: append p500, insert edited as the comment of p501 (sed's & repeats the
        // match, so p501:501:::: becomes p501:501:edited:::), and delete the p502 line.
        SolarisStandIn.sh("cd $SOLARIS_ROOT/etc && echo p500:500:::: >> project"
                + " && sed -i -e 's/^p501:501:/&edited/' -e /^p502:/d project");
        agent.refreshProjects();
        assertArrayEquals(new boolean[] { true, true }, mbeans("p500"));
        assertEquals("edited", mbs.getAttribute(new ObjectName(
                "solaris10.management:type=ProjectManagement,zone=global,project=p501"), "Comment"));
        assertArrayEquals(new boolean[] { false, false }, mbeans("p502"));
        // Exactly one notification per kind of change, in added, updated, removed order, each with
        // a one-element list holding the affected ProjectInfo as user data.
        assertEquals(3, received.size());
        String[] types = { "solaris10.projects.added", "solaris10.projects.updated", "solaris10.projects.removed" };
        ProjectInfo[] projects = { project(500, "p500", ""), project(501, "p501", "edited"), project(502, "p502", "") };
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], received.get(i).getType());
            assertEquals(Arrays.asList(projects[i]), received.get(i).getUserData());
        }
    }

    @Test
    public void resourceControls() throws Exception {
        // Project id 3 is the default project, as projectsOfTheFile shows.
        String prctl = "prctl -P -n project.cpu-shares -i project 3";
        assertEquals(2, agent.readResourceControls(EntityType.PROJECT, 3).size());
        // Enable adds basic 5, then replace turns it into basic 7, which both prctl and
        // readResourceControls must report.
        agent.enableResourceControl(shares(5));
        agent.replaceResourceControl(shares(7));
        assertTrue(SolarisStandIn.sh(prctl).contains("project.cpu-shares basic 7 - none -"));
        ResourceControl basic = agent.readResourceControls(EntityType.PROJECT, 3).stream()
                .filter(rc -> rc.getPrivilege() == Privilege.BASIC).findFirst().get();
        assertEquals(BigInteger.valueOf(7), basic.getValue());
        // Disabling keeps the basic entry of 7 in prctl; only deleteResourceControl removes it.
        agent.disableResourceControl(shares(7));
        assertTrue(SolarisStandIn.sh(prctl).contains("project.cpu-shares basic 7 - none -"));
        agent.deleteResourceControl(shares(7));
        assertFalse(SolarisStandIn.sh(prctl).contains("basic"));
        agent.enableResourceControl(shares(9));
        // clearResourceControl takes the fields one by one rather than a ResourceControl and also
        // removes the basic entry.
        agent.clearResourceControl(ControlName.PROJ_CPU_SHARES, Privilege.BASIC, BigInteger.valueOf(9),
                EntityType.PROJECT, 3);
        assertFalse(SolarisStandIn.sh(prctl).contains("basic"));
        assertRefused(() -> agent.enableResourceControl(shares(70000)));
    }

    /**
     * Every control built here is project.cpu-shares at basic privilege for project 3; only the
     * value varies.
     */
    private static ResourceControl shares(long value) {
        return new ResourceControl(ControlName.PROJ_CPU_SHARES, Privilege.BASIC, BigInteger.valueOf(value),
                EntityType.PROJECT, 3);
    }

    @Test
    public void enforceResourceAvailability() throws Exception {
        // Waits until the resource monitor has a measurement: getResourceUsageData throws until
        // then, so the loop retries every 200 ms and fails after 20 s.
        Solaris10ResourceMonitorMBean monitor = JMX.newMBeanProxy(mbs,
                new ObjectName("solaris10.monitoring:name=Solaris10ResourceMonitor"), Solaris10ResourceMonitorMBean.class);
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                monitor.getResourceUsageData();
                break;
            } catch (JimsManagementException e) {
                assertTrue("no measurement", System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
        }
        // The JVM's own pid serves as the process id of the PROC_MIN_CPU_FRACTION entry.
        int pid = (int) ProcessHandle.current().pid();
        agent.enforceResourceAvailability(new ResourceAvailability(ControlName.PROJ_CPU_SHARES, 1, 50f, 60000));
        agent.enforceResourceAvailability(Arrays.asList(
                new ResourceAvailability(ControlName.PROJ_CPU_SHARES, 1, 50f, 60000),
                new ResourceAvailability(ControlName.PROC_MIN_CPU_FRACTION, pid, 0.5f, 60000)));
        // The same request as the accepted ones, but for project id 4242, must be refused.
        assertRefused(() -> agent.enforceResourceAvailability(
                new ResourceAvailability(ControlName.PROJ_CPU_SHARES, 4242, 50f, 60000)));
    }
}
