/*
 * Drives ResourceControlsManager on project.cpu-shares, for project 10 in the global zone and
 * project 100 in zone1. After each step it reads the values back as a comma list of "privilege
 * value" pairs. The state is reset only once per class, so the steps of
 * setsReadsReplacesAndDeletes build on each other.
 */
package org.zaldeto.modules.solaris.solaris10.helpers;

import static org.junit.Assert.*;
import static org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.ControlName.*;
import static org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.EntityType.*;
import static org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.Privilege.*;

import java.math.BigInteger;
import java.util.stream.Collectors;

import org.junit.*;
import org.zaldeto.SolarisStandIn;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl;

/** project.cpu-shares changed and read through prctl, here and in zone1 through zlogin, and refusals. */
public class ResourceControlsManagerTest {

    private final ResourceControlsManager rcm = ResourceControlsManager.getInstance();

    @BeforeClass
    public static void root() throws Exception {
        SolarisStandIn.freshRoot();
    }

    private static ResourceControl shares(long v, int id) {
        // A privileged project.cpu-shares value for the given project id.
        return new ResourceControl(PROJ_CPU_SHARES, PRIVILEGED, BigInteger.valueOf(v), PROJECT, id);
    }

    private String read(String zone, int project) throws JimsManagementException {
        return rcm.getResourceControls(zone, PROJECT, project).stream()
                .map(rc -> rc.getPrivilege().getName() + " " + rc.getValue()).collect(Collectors.joining(", "));
    }

    @Test
    public void setsReadsReplacesAndDeletes() throws Exception {
        // A null zone means the current zone, which matches the "global" reads below. Project 10
        // starts with privileged 1 and the system limit 65535.
        assertEquals("privileged 1, system 65535", read(null, 10));
        // replace turns the privileged 1 into 30. enable then adds 40 as a second privileged
        // value.
        rcm.replaceResourceControl(null, shares(30, 10));
        rcm.enableResourceControl(null, shares(40, 10), false);
        assertEquals("privileged 30, privileged 40, system 65535", read("global", 10));
        rcm.disableResourceControl(null, shares(40, 10), true);
        assertEquals("privileged 30, system 65535", read(null, 10));
        // clear removes only the privileged value 30, leaving the system value.
        rcm.clearResourceControl(null, PROJ_CPU_SHARES, PRIVILEGED, BigInteger.valueOf(30), PROJECT, 10);
        assertEquals("system 65535", read(null, 10));
        // Naming zone1 sends the change into that zone. The global read of project 100 stays
        // unchanged, so each zone keeps its own values.
        rcm.enableResourceControl("zone1", shares(50, 100), false);
        assertEquals("privileged 1, privileged 50, system 65535", read("zone1", 100));
        assertEquals("privileged 1, system 65535", read(null, 100));
    }

    @Test
    public void refusalCarriesPrctlsMessage() {
        // The exception message is prctl's own refusal text, passed on as it is.
        assertEquals("prctl: project.cpu-shares: value 70000 exceeds the system value 65535", assertThrows(
                JimsManagementException.class, () -> rcm.enableResourceControl(null, shares(70000, 10), false)).getMessage());
    }
}
