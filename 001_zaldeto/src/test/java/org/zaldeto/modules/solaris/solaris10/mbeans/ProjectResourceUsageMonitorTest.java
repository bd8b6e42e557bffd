/*
 * Before each test, builds a fresh ProjectResourceUsageMonitor for project 1 on one global
 * ZoneMonitoring shared by the class. The monitor is fed hand-made process lists through
 * updateInfo. Enforcement runs by calling triggerResourceUsageEnforcement directly. Its result is
 * read back as project 1's cpu-shares through the same ZoneMonitoring. Each test first resets the
 * state and sets project 3 to 10000 shares, so every enforced value depends on the other projects'
 * 10003 shares.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.management.AttributeChangeNotification;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zaldeto.SolarisStandIn;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ProcessResUsage;
import org.zaldeto.model.solaris.solaris10.ProjectIPCInfo;
import org.zaldeto.model.solaris.solaris10.ResourceAvailability;
import org.zaldeto.model.solaris.solaris10.ResourceUsageData;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.ControlName;
import org.zaldeto.modules.solaris.helpers.KstatAccess;
import org.zaldeto.modules.solaris.solaris10.helpers.ProjectManager;
import org.zaldeto.modules.solaris.solaris10.helpers.ZoneManager;

/**
 * A monitor of the global zone's user.root project: a process list summed by updateInfo with one
 * AttributeChangeNotification per changed attribute, the two controllers' duration counting (acting on
 * project.cpu-shares through prctl) and the refused enforcements. No resource monitor runs, so the controllers
 * count the default interval of 5000 ms. project.cpu-shares of project 3 is 10000, of the others 1.
 */
public class ProjectResourceUsageMonitorTest {

    /**
     * Built once. Every test's monitor is attached to it, and shares() reads through it.
     */
    private static ZoneMonitoring zone;

    private ProjectResourceUsageMonitor monitor;

    @BeforeClass
    public static void createZone() throws Exception {
        SolarisStandIn.freshRoot();
        zone = new ZoneMonitoring(ZoneManager.getInstance().getZoneInfo("global"));
    }

    @Before
    public void createMonitor() throws Exception {
        // The reset here undoes the shares that an earlier test's enforcement raised for project
        // 1.
        SolarisStandIn.freshRoot();
        // Sets project 3 to 10000, so the other projects hold 1 + 1 + 10000 + 1 = 10003 shares.
        SolarisStandIn.sh("prctl -n project.cpu-shares -t privileged -v 10000 -r -i project 3");
        monitor = new ProjectResourceUsageMonitor(ProjectManager.getInstance().getProjectInfo("user.root", "global"),
                zone);
    }

    private static ProcessResUsage proc(int pid, int lwps, double size, double rss, double cpu, double mem) {
        // A process in zone 0 and project 1, the monitored project.
        ProcessResUsage p = new ProcessResUsage(pid, 0, 1);
        p.setLwps(lwps);
        p.setSize(size);
        p.setRss(rss);
        p.setPctCpu(cpu);
        p.setPctMem(mem);
        return p;
    }

    private static long shares() throws Exception {
        // Project 1's current cpu-shares value, as the controllers leave it after changing it
        // through prctl.
        return zone.getProjectCPUShares(1).getValue().longValue();
    }

    @Test
    public void updateInfoSumsAndNotifiesEachChangedAttribute() {
        List<AttributeChangeNotification> sent = new ArrayList<AttributeChangeNotification>();
        monitor.addNotificationListener((n, h) -> sent.add((AttributeChangeNotification) n), null, null);
        ProjectIPCInfo ipc = new ProjectIPCInfo();
        ipc.addSemaphoreSet(4);
        // Sums: lwps 3 + 2 = 5, size 100 + 200 = 300, rss 50 + 25 = 75, cpu 10 + 5 = 15, mem 2 + 1
        // = 3. The IPC info supplies the 4 semaphores.
        monitor.updateInfo(Arrays.asList(proc(101, 3, 100, 50, 10, 2), proc(102, 2, 200, 25, 5, 1)), ipc);
        assertEquals(2, monitor.getProcs());
        assertEquals(5, monitor.getLwps());
        assertEquals(75, monitor.getRss(), 0);
        assertEquals(300, monitor.getSize(), 0);
        assertEquals(15, monitor.getPercentageCpuUsage(), 0);
        assertEquals(3, monitor.getPercentageMemoryUsage(), 0);
        assertEquals(4, monitor.getSemaphores());
        assertTrue(monitor.containsPID(102));
        // A copy built from the usage data hashes the same as the original.
        assertEquals(monitor.getResourceUsage().hashCode(), new ResourceUsageData(monitor.getResourceUsage()).hashCode());
        // Each of the nine changed attributes is sent exactly once. Sorting removes any dependence
        // on send order.
        assertEquals("[lwps, pctCpu, pctMem, procs, rss, semaphoreIds, semaphores, size, totalLwps]", sent.stream()
                .map(AttributeChangeNotification::getAttributeName).sorted().collect(Collectors.toList()).toString());
        AttributeChangeNotification total = sent.stream().filter(n -> n.getAttributeName().equals("totalLwps"))
                .findFirst().get();
        // totalLwps goes from 0 to the summed 5 on the first update.
        assertEquals(Arrays.asList(0, 5), Arrays.asList(total.getOldValue(), total.getNewValue()));

        sent.clear();
        ipc = new ProjectIPCInfo();
        ipc.addSemaphoreSet(4);
        // The same processes and IPC again change no attribute, so nothing is sent.
        monitor.updateInfo(Arrays.asList(proc(101, 3, 100, 50, 10, 2), proc(102, 2, 200, 25, 5, 1)), ipc);
        assertEquals(0, sent.size());
    }

    @Test
    public void processCpuFractionsJoinAndActAfterTheirDuration() throws Exception {
        // Two process fractions, each with a 10000 ms duration. Each trigger counts the default
        // 5000 ms interval, so the second trigger reaches the duration.
        monitor.enforceResourceAvailability(new ResourceAvailability(ControlName.PROC_MIN_CPU_FRACTION, 101, .2f, 10000));
        monitor.enforceResourceAvailability(new ResourceAvailability(ControlName.PROC_MIN_CPU_FRACTION, 102, .3f, 10000));
        monitor.updateInfo(Arrays.asList(proc(101, 1, 1, 1, 5, 0), proc(102, 1, 1, 1, 5, 0)), new ProjectIPCInfo());
        monitor.triggerResourceUsageEnforcement();
        // After one trigger only 5000 of the 10000 ms are counted, so the shares stay at 1.
        assertEquals(1, shares());
        // 0.2 and 0.3 join into a fraction of 0.5. Shares x with x / (x + 10003) = 0.5 give x =
        // 10003.
        monitor.triggerResourceUsageEnforcement();
        // one controller for both: 50 % of the 1 + 1 + 10000 + 1 shares of the others
        assertEquals(10003, shares());

        // Refused: a fraction of 1.5, and ZONE_CPU_SHARES, which this project monitor rejects.
        assertThrows(JimsManagementException.class, () -> monitor.enforceResourceAvailability(
                new ResourceAvailability(ControlName.PROC_MIN_CPU_FRACTION, 103, 1.5f, 0)));
        assertThrows(JimsManagementException.class, () -> monitor.enforceResourceAvailability(
                new ResourceAvailability(ControlName.ZONE_CPU_SHARES, 1, 10, 0)));
    }

    @Test
    public void projectCpuSharesActAfterItsDurationOfSaturatedCpus() throws Exception {
        // Project 1 asks for 50 % with a 5000 ms duration, which is one counted interval.
        monitor.enforceResourceAvailability(new ResourceAvailability(ControlName.PROJ_CPU_SHARES, 1, 50, 5000));
        // The project's process uses 20 %, below the 50 % asked for.
        monitor.updateInfo(Arrays.asList(proc(101, 1, 1, 1, 20, 0)), new ProjectIPCInfo());
        long deadline = System.currentTimeMillis() + 15000;
        AtomicBoolean stop = new AtomicBoolean();
        List<Thread> busy = new ArrayList<Thread>();
        // Starts twice as many spinning threads as processors to saturate every CPU until stop is
        // set or the deadline passes.
        for (int i = 0; i < 2 * Runtime.getRuntime().availableProcessors(); i++) {
            busy.add(new Thread(() -> {
                while (!stop.get() && System.currentTimeMillis() < deadline) {
                    // keep a CPU busy
                }
            }));
            // Daemon threads can't keep the JVM alive if the test fails before stop is set.
            busy.get(i).setDaemon(true);
            busy.get(i).start();
        }
        try {
            // The threads get a moment to start, and the CPU states are read once before the
            // enforcement loop.
            Thread.sleep(200);
            KstatAccess.getInstance().getCpuStates();
            // Loops until the shares leave 1. Each round waits 300 ms and then triggers. The loop
            // fails once the 15 s deadline passes.
            for (int calls = 1; shares() == 1; calls++) {
                assertTrue("project.cpu-shares not enforced", System.currentTimeMillis() < deadline);
                Thread.sleep(300);
                monitor.triggerResourceUsageEnforcement();
                // the first saturated measurement only counts its interval
                assertTrue(calls > 1 || shares() == 1);
            }
        } finally {
            // Stops the spinning threads even when an assertion fails.
            stop.set(true);
        }
        // 50 % of 1 + 1 + 10000 + 1 shares of the others
        assertEquals(10003, shares());
    }
}
