/*
 * Checks ZoneManager's zone list and the ids from ZoneNativeOperations against the zone index.
 * This is done first from global, then after etc/zonename names zone1. It also checks the add,
 * remove and state events sent when the index is edited. Each test starts from a fresh root,
 * because one rewrites etc/zonename and the other rewrites the zone index.
 */
package org.zaldeto.modules.solaris.solaris10.helpers;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;

import org.junit.Before;
import org.junit.Test;
import org.zaldeto.SolarisStandIn;
import org.zaldeto.model.solaris.solaris10.ZoneInfo;
import org.zaldeto.modules.solaris.solaris10.helpers.events.*;
import org.zaldeto.modules.solaris.solaris10.natives.ZoneNativeOperations;

/** Zones seen by ZoneManager and ZoneNativeOperations from global and a local zone, and zone events. */
public class ZoneManagerTest {

    /**
     * zone1 as show() renders it: name, id 1, running, zone path, inherited package directories,
     * then the separating space.
     */
    private static final String ZONE1 = "zone1:1:running:/zones/zone1[/lib, /platform, /sbin, /usr] ";

    private final ZoneManager zones = ZoneManager.getInstance();

    @Before
    public void root() throws Exception {
        SolarisStandIn.freshRoot();
    }

    private static String show(ZoneInfo z) {
        // The trailing space separates zones when several renderings are concatenated.
        return z.getName() + ":" + z.getZoneId() + ":" + z.getState() + ":" + z.getZonepath() + z.getInherited_pkg_dir() + " ";
    }

    @Test
    public void listsZones() throws Exception {
        // With the fresh etc/zonename the current zone is global, and getZones lists only the
        // other zones.
        assertTrue(zones.isGlobalZone());
        assertEquals("global:0:running:/[] ", show(zones.getCurrentZone()));
        String all = "", ids = "";
        for (ZoneInfo z : zones.getZones())
            all += show(z);
        // zone2 is installed, not running, so it has id -1.
        assertEquals(ZONE1 + "zone2:-1:installed:/zones/zone2[] ", all);
        assertNull(zones.getZoneInfo("nozone"));
        assertTrue(zones.getZoneInfo("zone2").equals(zones.getZoneInfo("zone2")));
        for (String z : "global zone1 zone2 nozone".split(" "))
            ids += ZoneNativeOperations.getZoneIdByName(z) + " ";
        // -1 comes back both for the installed zone2 and for the unknown nozone.
        assertEquals("0 1 -1 -1 ", ids);
        // Once etc/zonename says zone1, the manager sees only that zone.
        SolarisStandIn.sh("echo zone1 > $SOLARIS_ROOT/etc/zonename");
        assertFalse(zones.isGlobalZone());
        assertEquals(ZONE1, show(zones.getCurrentZone()));
        assertEquals(1, zones.getZones().size());
    }

    @Test
    public void sendsZoneEvents() throws Exception {
        var queue = new LinkedBlockingQueue<ZoneEvent>();
        ZoneListener listener = queue::add;
        zones.addZoneListener(listener);
        // One edit gives three events: zone3 added as configured, zone1's line removed, and zone2
        // moved from installed to running.
        SolarisStandIn.sh("cd $SOLARIS_ROOT/etc/zones && cp zone2.cfg zone3.cfg && sed -i -e /^zone1:/d"
                + " -e s/^zone2:installed/zone2:running/ index && echo zone3:configured:/zones/zone3: >> index");
        Set<String> events = new TreeSet<>();
        // Events arrive asynchronously. The loop polls until three are collected or 12 s pass,
        // each wait shortened to the time left. The TreeSet sorts them, so arrival order doesn't
        // matter.
        long end = System.currentTimeMillis() + 12000;
        ZoneEvent e;
        while (events.size() < 3 && (e = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
            events.add(e.getClass().getSimpleName() + " " + show(e.getZone()));
        // Removing the listener stops later zone changes from reaching this queue.
        zones.removeZoneListener(listener);
        assertEquals("[ZoneAddedEvent zone3:-1:configured:/zones/zone3[] , ZoneRemovedEvent " + ZONE1
                + ", ZoneStateChangedEvent zone2:1:running:/zones/zone2[] ]", events.toString());
    }
}
