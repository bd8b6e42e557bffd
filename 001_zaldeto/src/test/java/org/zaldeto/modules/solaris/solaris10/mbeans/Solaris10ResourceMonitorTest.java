/*
 * Starts one Solaris10ResourceMonitor in a private MBean server and uses it mostly through JMX
 * proxies. A polling helper waits for each effect to show up in the asynchronous measurements. The
 * monitor registers zone, timer, filter and per-project MBeans under solaris10.monitoring, and the
 * tests look them up by name. Filters and monitoring that a test switches are restored in finally
 * blocks, so the next test in name order starts from the same settings. Two private methods are
 * called by reflection with made-up data, to check measurement memory and percentage normalisation
 * directly.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.timer.TimerMBean;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.zaldeto.SolarisStandIn;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.common.NetworkUtils;
import org.zaldeto.model.solaris.solaris10.ProcessResUsage;
import org.zaldeto.model.solaris.solaris10.ProjectsResourceUsage;
import org.zaldeto.model.solaris.solaris10.ResourceAvailability;
import org.zaldeto.model.solaris.solaris10.ResourceUsageData;
import org.zaldeto.model.solaris.solaris10.ResourceUsageTO;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.ControlName;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.standardFilters.PidProcessMonitoringManagerMBean;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.projectFilters.standardFilters.ProjectByIdMonitoringManagerMBean;

/**
 * The resource monitor registered as its main does it, used through its MBean server like a JMX client, down to the
 * process.min-cpu-fraction hand-over, then its measurement memory and normalisation. One monitor serves the class at
 * a 1000 ms interval; the tests run in name order, so that the memory test, which remembers made-up measurements,
 * follows the filter tests, and the zone test, which halts zone1, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Solaris10ResourceMonitorTest {

    /**
     * This JVM's own pid, a process known to exist for the pid filter and the cpu-fraction tests.
     */
    private static final int PID = (int) ProcessHandle.current().pid();

    private static MBeanServer mbs;

    private static Solaris10ResourceMonitor impl;

    private static Solaris10ResourceMonitorMBean monitor;

    /**
     * A boolean condition that may throw, so waitFor's lambdas can call the MBean proxies
     * directly.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void startMonitor() throws Exception {
        // One fresh state serves the whole class; the tests depend on each other through it and
        // through the name order.
        SolarisStandIn.freshRoot();
        mbs = MBeanServerFactory.createMBeanServer();
        ObjectName name = new ObjectName("test:id=testSolarisResourceMonitor");
        impl = new Solaris10ResourceMonitor();
        mbs.registerMBean(impl, name);
        // Calls go through the MBean server, as a JMX client's calls would.
        monitor = JMX.newMBeanProxy(mbs, name, Solaris10ResourceMonitorMBean.class);
        // 1000 ms keeps the waits short. intervalAndStartStop shows that 500 is refused, and it
        // sets 1000 back.
        monitor.setMeasurementsInterval(1000);
    }

    /**
     * Polls every 100 ms and fails once 12 s have passed without the check holding.
     */
    private static void waitFor(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 12000;
        while (!check.holds()) {
            assertTrue("not reached in time", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    /** Waits for a latest measurement that fulfils the condition. */
    private static ResourceUsageTO latest(Predicate<ResourceUsageTO> condition) throws Exception {
        // A one-element array lets the lambda hand back the measurement it accepted.
        ResourceUsageTO[] to = new ResourceUsageTO[1];
        waitFor(() -> {
            try {
                to[0] = monitor.getResourceUsageData();
            } catch (JimsManagementException e) {
                return false; // none yet
            }
            return condition.test(to[0]);
        });
        return to[0];
    }

    private static Map<String, Map<Integer, ResourceUsageData>> projects(ResourceUsageTO to) {
        // Zone name, then project id, then that project's usage.
        return to.getProjectsResUsgData().getProjectsResUsage();
    }

    private static ProcessResUsage process(ResourceUsageTO to, int pid) {
        // Returns null when the process isn't in the measurement, e.g. once its pid has left the
        // filter.
        return to.getProcessesResUsgData().stream().filter(p -> p.getId() == pid).findFirst().orElse(null);
    }

    private static <T> T proxy(String name, Class<T> type) throws Exception {
        return JMX.newMBeanProxy(mbs, new ObjectName(name), type);
    }

    private static ZoneMonitoringMBean zone(String zone) throws Exception {
        return proxy("solaris10.monitoring:type=ZoneMonitoring,zone=" + zone, ZoneMonitoringMBean.class);
    }

    private static int projectMonitors(String zone) throws Exception {
        // Counts the project monitors registered for the zone, using a pattern on the zone key.
        return mbs.queryNames(new ObjectName("solaris10.monitoring:type=ProjectResourceUsageMonitor,zone=" + zone
                + ",*"), null).size();
    }

    @Test
    public void mbeansRegistered() throws Exception {
        for (String name : new String[] { "type=ZoneMonitoring,zone=global", "type=ZoneMonitoring,zone=zone1",
                "type=ZoneMonitoring,zone=zone2", "class=Timer", "name=MonitoringFilterManagersRegistry",
                "type=ProcessFilterManager,name=PidProcessMonitoringManager",
                "type=ProjectFilterManager,name=ProjectByIdMonitoringManager" }) {
            assertTrue(name, mbs.isRegistered(new ObjectName("solaris10.monitoring:" + name)));
        }
        // global has five projects and zone1 six. zone2 is only installed and has none, although
        // its ZoneMonitoring is registered.
        assertEquals(Arrays.asList(5, 6, 0), Arrays.asList(projectMonitors("global"), projectMonitors("zone1"),
                projectMonitors("zone2")));
        assertEquals(1, zone("zone1").getZoneId());
        assertTrue(zone("zone2").getZoneId() < 0);
    }

    @Test
    public void measurementsSinceLastCall() throws Exception {
        List<ResourceUsageTO> datas = new ArrayList<ResourceUsageTO>();
        // addAll is true only when the call returned measurements, so the wait ends on the first
        // non-empty batch.
        waitFor(() -> datas.addAll(monitor.getResourceUsageDatas()));
        // Each call returns only the measurements since the previous call, so an immediate second
        // call finds none.
        assertEquals(0, monitor.getResourceUsageDatas().size());
        for (ResourceUsageTO to : datas) {
            assertEquals(NetworkUtils.getLocalHostName(), to.getHostName());
            assertTrue(to.getTimeStamp() > System.currentTimeMillis() - 10000);
        }
        // The latest measurement is at least as new as the last one drained.
        assertTrue(monitor.getResourceUsageData().getTimeStamp() >= datas.get(datas.size() - 1).getTimeStamp());
    }

    @Test
    public void pidFilter() throws Exception {
        PidProcessMonitoringManagerMBean pids = proxy(
                "solaris10.monitoring:type=ProcessFilterManager,name=PidProcessMonitoringManager",
                PidProcessMonitoringManagerMBean.class);
        // With no pid in the filter, no processes are reported.
        assertEquals(0, latest(to -> true).getProcessesResUsgData().size());
        pids.addPid(PID);
        assertArrayEquals(new int[] { PID }, pids.getPids());
        // Waits until this JVM appears. It is multithreaded, so it has more than one lwp, and it
        // must report project 1.
        ProcessResUsage p = process(latest(to -> process(to, PID) != null), PID);
        assertTrue(p.toString(), p.getLwps() > 1 && p.getSize() > 0 && p.getRss() > 0 && p.getPctCpu() > 0
                && p.getPctMem() > 0 && p.getProjectId() == 1);
        pids.removePid(PID);
        latest(to -> process(to, PID) == null);
    }

    @Test
    public void projectFilterAndAllProjects() throws Exception {
        ProjectByIdMonitoringManagerMBean filter = proxy(
                "solaris10.monitoring:type=ProjectFilterManager,name=ProjectByIdMonitoringManager",
                ProjectByIdMonitoringManagerMBean.class);
        // filtering on with no filter: no project
        assertTrue(projects(latest(to -> true)).isEmpty());
        // With only global's project 1 in the filter, exactly that zone and project come back.
        filter.addProject("global", 1);
        Map<String, Map<Integer, ResourceUsageData>> got = projects(latest(to -> !projects(to).isEmpty()));
        assertEquals(Collections.singleton("global"), got.keySet());
        assertEquals(Collections.singleton(1), got.get("global").keySet());
        assertTrue(got.get("global").get(1).getProcs() > 1 && got.get("global").get(1).getRss() > 0);
        // With filtering off, every project of each running zone is reported: global's five and
        // zone1's six. zone2 is missing because it is only installed.
        monitor.setFilteringProjects(false);
        try {
            got = projects(latest(to -> projects(to).size() > 1));
            assertEquals(new HashSet<String>(Arrays.asList("global", "zone1")), got.keySet());
            assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 10)), got.get("global").keySet());
            assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 10, 100)), got.get("zone1").keySet());
        } finally {
            // Restores filtering on with no project, the state this test began with.
            monitor.setFilteringProjects(true);
            filter.removeProject("global", 1);
        }
    }

    @Test
    public void projectMonitorNotifies() throws Exception {
        ObjectName name = new ObjectName(
                "solaris10.monitoring:type=ProjectResourceUsageMonitor,zone=global,project=user.root");
        List<AttributeChangeNotification> sent = new CopyOnWriteArrayList<AttributeChangeNotification>();
        mbs.addNotificationListener(name, (n, h) -> sent.add((AttributeChangeNotification) n), null, null);
        // A sleep child changes the process count of user.root, which makes its monitor send a
        // PROCS notification.
        Process sleeper = new ProcessBuilder("sleep", "20").start();
        try {
            waitFor(() -> sent.stream().anyMatch(n -> n.getAttributeName().equals(ResourceUsageData.PROCS)));
        } finally {
            // The child is destroyed even if the wait fails.
            sleeper.destroy();
        }
        ProjectResourceUsageMonitorMBean root = JMX.newMBeanProxy(mbs, name, ProjectResourceUsageMonitorMBean.class);
        assertTrue(root.getProcs() > 1 && root.getLwps() >= root.getProcs() && root.getRss() > 0
                && root.getSize() > 0 && root.getPercentageMemoryUsage() > 0);
    }

    @Test
    public void intervalAndStartStop() throws Exception {
        TimerMBean timer = proxy("solaris10.monitoring:class=Timer", TimerMBean.class);
        monitor.setMeasurementsInterval(2000);
        // The new interval reaches the timer as the period of its single notification.
        assertEquals(Long.valueOf(2000), timer.getPeriod(timer.getAllNotificationIDs().get(0)));
        // 500 ms is refused, and the interval stays at 2000.
        assertThrows(IllegalArgumentException.class, () -> monitor.setMeasurementsInterval(500));
        assertEquals(2000, monitor.getMeasurementsInterval());
        monitor.stopMonitoring();
        // Stopping empties the timer. Stopping twice, or starting twice, throws
        // IllegalStateException.
        assertFalse(monitor.isMonitoring() || !timer.isEmpty());
        assertThrows(IllegalStateException.class, () -> monitor.stopMonitoring());
        monitor.startMonitoring();
        assertThrows(IllegalStateException.class, () -> monitor.startMonitoring());
        // Restarting adds exactly one timer notification.
        assertTrue(monitor.isMonitoring() && timer.getNbNotifications() == 1);
        // Back to 1000 ms for the tests that follow.
        monitor.setMeasurementsInterval(1000);
    }

    @Test
    public void zonesFollowed() throws Exception {
        // One edit: zone3 is added as installed with a config file, zone1 is marked installed, and
        // zone2 becomes running with a copy of zone1's project file, which is why six monitors are
        // expected for zone2.
        SolarisStandIn.sh("cd $SOLARIS_ROOT && printf 'zonename: zone3\\nzonepath: /zones/zone3\\n' >etc/zones/zone3.cfg"
                + " && mkdir -p zones/zone2/root/etc && cp zones/zone1/root/etc/project zones/zone2/root/etc"
                + " && sed -i 's/^zone1:running/zone1:installed/; s/^zone2:installed/zone2:running/' etc/zones/index"
                + " && echo zone3:installed:/zones/zone3: >>etc/zones/index");
        ObjectName zone3 = new ObjectName("solaris10.monitoring:type=ZoneMonitoring,zone=zone3");
        // zone1's project monitors go away, zone2 gets six, and zone3's ZoneMonitoring appears.
        waitFor(() -> mbs.isRegistered(zone3) && projectMonitors("zone1") == 0 && projectMonitors("zone2") == 6);
        assertTrue(zone("zone1").getZoneId() < 0);
        // zone2, now running, reports id 2.
        assertEquals(2, zone("zone2").getZoneId());
        // Dropping zone3 from the index unregisters its ZoneMonitoring.
        SolarisStandIn.sh("sed -i /^zone3:/d $SOLARIS_ROOT/etc/zones/index");
        waitFor(() -> !mbs.isRegistered(zone3));
    }

    @Test
    public void processCpuFractionHandedToItsProject() throws Exception {
        ZoneMonitoringMBean global = zone("global");
        // The parent process supplies a second pid for the list form of
        // enforceResourceAvailability.
        int parent = (int) ProcessHandle.current().parent().get().pid();
        // Waits until a first measurement exists before any enforcement.
        latest(to -> true);
        global.enforceResourceAvailability(new ResourceAvailability(ControlName.PROC_MIN_CPU_FRACTION, PID, .1f, 60000));
        global.enforceResourceAvailability(Arrays.asList(
                new ResourceAvailability(ControlName.PROC_MIN_CPU_FRACTION, parent, .1f, 60000)));
        // Refused: a fraction of 2, a pid that no process has, and cpu-shares for project id 4242,
        // which global doesn't have.
        for (ResourceAvailability refused : new ResourceAvailability[] {
                new ResourceAvailability(ControlName.PROC_MIN_CPU_FRACTION, PID, 2, 0),
                new ResourceAvailability(ControlName.PROC_MIN_CPU_FRACTION, Integer.MAX_VALUE, .1f, 0),
                new ResourceAvailability(ControlName.PROJ_CPU_SHARES, 4242, 10, 0) }) {
            assertThrows(refused.toString(), JimsManagementException.class,
                    () -> global.enforceResourceAvailability(refused));
        }
    }

    @Test
    public void rememberedMeasurementsDroppedWhenHolding2500() throws Exception {
        // rememberFilteredInfo is private, so it is called by reflection to feed made-up
        // measurements.
        Method remember = Solaris10ResourceMonitor.class.getDeclaredMethod("rememberFilteredInfo", List.class,
                ProjectsResourceUsage.class);
        remember.setAccessible(true);
        latest(to -> true);
        // With monitoring stopped, only the invoked measurements are remembered.
        monitor.stopMonitoring();
        try {
            Thread.sleep(300); // a measurement under way ends
            // Drains whatever was measured before the stop.
            monitor.getResourceUsageDatas();
            // The check at call 2500 also drains the memory. Calls 2501 to 5000 fill it to 2500
            // again, so call 5001 finds it full, drops those 2500 and keeps only pid 5001.
            for (int i = 1; i <= 2500 + 2501; i++) {
                remember.invoke(impl, Arrays.asList(new ProcessResUsage(i, 0, 0)), new ProjectsResourceUsage());
                if (i == 2500) {
                    assertEquals(2500, monitor.getResourceUsageDatas().size());
                }
            }
            List<ResourceUsageTO> left = monitor.getResourceUsageDatas();
            assertEquals(1, left.size());
            assertEquals(5001, left.get(0).getProcessesResUsgData().get(0).getId());
        } finally {
            // Restarts monitoring for zonesFollowed, which runs next and waits on measurements.
            monitor.startMonitoring();
        }
    }

    @Test
    public void normalisesPercentagesSummingOver100() throws Exception {
        // normalizePcts is private and static, so it is invoked by reflection on a null target.
        Method normalize = Solaris10ResourceMonitor.class.getDeclaredMethod("normalizePcts", Collection.class);
        normalize.setAccessible(true);
        List<ProcessResUsage> procs = new ArrayList<ProcessResUsage>();
        // CPU sums to 60 + 50 + 40 = 150, above 100. Memory sums to 50 + 30 + 19.9 = 99.9, below
        // 100.
        for (double[] pcts : new double[][] { { 60, 50 }, { 50, 30 }, { 40, 19.9 } }) {
            procs.add(new ProcessResUsage());
            procs.get(procs.size() - 1).setPctCpu(pcts[0]);
            procs.get(procs.size() - 1).setPctMem(pcts[1]);
        }
        normalize.invoke(null, procs);
        double[] cpu = procs.stream().mapToDouble(ProcessResUsage::getPctCpu).toArray();
        double[] mem = procs.stream().mapToDouble(ProcessResUsage::getPctMem).toArray();
        // CPU is scaled by 100 / 150: 60 to 40, 50 to 33.33, 40 to 26.67. Memory stays under 100
        // and is left as it is.
        assertArrayEquals(new double[] { 40, 100 / 3.0, 80 / 3.0 }, cpu, 1e-9);
        assertArrayEquals(new double[] { 50, 30, 19.9 }, mem, 0);
    }
}
