/*
 * Checks the native readers against the live host after resetting SOLARIS_ROOT. The process list
 * must contain this JVM in zone 0 under the expected project. The kstat CPU states must match the
 * CPU count in /proc/stat and rise under load. The IPC sums for zone 0 and that project must grow
 * by exactly the objects the test creates.
 */
package org.zaldeto.modules.solaris.solaris10.natives;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.stream.LongStream;

import org.junit.*;
import org.zaldeto.SolarisStandIn;
import org.zaldeto.model.solaris.CpuState;
import org.zaldeto.model.solaris.solaris10.*;
import org.zaldeto.modules.solaris.helpers.KstatAccess;

/** Processes from ps, IPC objects from ipcs summed per zone and project, and CPU states from kstat. */
public class NativeOperationsTest {

    // user.root: 1 in the shipped project file, others: default 3
    private static final int PROJECT = "root".equals(System.getProperty("user.name")) ? 1 : 3;

    @BeforeClass
    public static void root() throws Exception {
        SolarisStandIn.freshRoot();
    }

    @Test
    public void readsProcesses() throws Exception {
        // Finds this JVM's own entry by pid; get() fails the test when it is absent.
        ProcessResUsage me = ProcNativeOperations.getProjectInfos().stream()
                .filter(p -> p.getId() == ProcessHandle.current().pid()).findFirst().get();
        assertEquals(0, me.getZoneId());
        assertEquals(PROJECT, me.getProjectId());
        // Only plausibility: more than one LWP, an rss above 1000 and a total size above the rss.
        assertTrue(me.getLwps() > 1 && me.getRss() > 1000 && me.getSize() > me.getRss());
    }

    @Test
    public void readsCpuStates() throws Exception {
        // Counts the numbered cpuN lines, leaving out the summary line that begins "cpu ".
        long cpus = Files.lines(Paths.get("/proc/stat")).filter(l -> l.matches("cpu\\d+ .*")).count();
        // First round checks ids counted from 0 and each usage in 0..100; the second, after the
        // busy loop, needs a total above 50 per CPU, for example above 200 with 4 CPUs.
        for (int call = 0; call < 2; call++) {
            int sum = 0, i = 0;
            for (CpuState s : KstatAccess.getInstance().getCpuStates()) {
                assertTrue(s.getCpuId() == i++ && s.getCpuUsage() >= 0 && s.getCpuUsage() <= 100);
                sum += s.getCpuUsage();
            }
            assertTrue(i == cpus && (call == 0 || sum > 50 * cpus));
            if (call == 0) // all CPUs busy
                LongStream.range(0, cpus).parallel().forEach(n -> {
                    for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;)
                        ;
                });
        }
    }

    @Test
    public void sumsIpcPerZoneAndProject() throws Exception {
        // Skipped where ipcmk is not installed.
        Assume.assumeFalse(SolarisStandIn.sh("command -v ipcmk").isEmpty());
        ProjectIPCInfo b = ipc();
        // Keeping only digits and newlines leaves the three new ids in the order queue, shared
        // memory, semaphore set, which the finally block hands to ipcrm.
        String[] ids = SolarisStandIn.sh("ipcmk -Q; ipcmk -M 4096; ipcmk -S 3").replaceAll("[^0-9\n]", "").split("\n");
        try {
            ProjectIPCInfo a = ipc();
            assertEquals(b.getMsgIds() + 1, a.getMsgIds());
            assertTrue(a.getMaxMsgQueueSize() > b.getMaxMsgQueueSize());
            assertEquals(b.getShmIds() + 1, a.getShmIds());
            // Delta 0 because the shared-memory byte count is compared as a floating-point value.
            assertEquals(b.getShmBytes() + 4096, a.getShmBytes(), 0);
            assertEquals(b.getSemaphoreIds() + 1, a.getSemaphoreIds());
            assertEquals(b.getSemaphores() + 3, a.getSemaphores());
        } finally {
            SolarisStandIn.sh("ipcrm -q " + ids[0] + " -m " + ids[1] + " -s " + ids[2]);
        }
    }

    /**
     * Reads fresh sums on each call, for zone 0 and the running user's project.
     */
    private static ProjectIPCInfo ipc() throws Exception {
        ProjectsIPCInfo info = new ProjectsIPCInfo();
        ProjectIpcNativeOperations.fillProjectsIpcInfo(info);
        return info.getOrCreateProjectIPCInfo(0, PROJECT);
    }
}
