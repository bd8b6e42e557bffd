package org.zaldeto.modules.solaris.solaris10.helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ZoneInfo;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneAddedEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneListener;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneRemovedEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneStateChangedEvent;
import org.zaldeto.modules.solaris.solaris10.natives.CommandRunner;

/**
 * Zones of the host from zonename, zoneadm and zonecfg. While it has listeners it lists the zones
 * every {@link #POLL_INTERVAL} ms and tells them which zones were added, removed or changed state.
 */
public class ZoneManager {

    private static final Logger logger = Logger.getLogger(ZoneManager.class);

    private static final ZoneManager instance = new ZoneManager();

    /** Interval of the zone listing while there are listeners, in ms. */
    private static final long POLL_INTERVAL = 5 * 1000L;

    private final List<ZoneListener> listeners = new CopyOnWriteArrayList<ZoneListener>();

    /** Polling thread, null while there are no listeners. */
    private Timer timer;

    /** Zones (but global) of the previous listing, null until one succeeded. */
    private Map<String, ZoneInfo> knownZones;

    private ZoneManager() {
    }

    /**
     * @return the single zone manager
     */
    public static ZoneManager getInstance() {
        return instance;
    }

    /**
     * @return true when this agent runs in the global zone
     */
    public boolean isGlobalZone() throws JimsManagementException {
        return "global".equals(getZoneName());
    }

    /**
     * @return the name of the zone this agent runs in
     */
    public String getZoneName() throws JimsManagementException {
        List<String> lines = CommandRunner.run("zonename");
        if (lines.isEmpty())
            throw new JimsManagementException("zonename printed nothing");
        return lines.get(0).trim();
    }

    /**
     * @return the zone this agent runs in
     */
    public ZoneInfo getCurrentZone() throws JimsManagementException {
        return getZoneInfo(getZoneName());
    }

    /**
     * @return the named zone, or null when there is no such zone
     */
    public ZoneInfo getZoneInfo(String zoneName) throws JimsManagementException {
        return listZones(zoneName).get(zoneName);
    }

    /**
     * @return every zone visible from here except global
     */
    public Collection<ZoneInfo> getZones() throws JimsManagementException {
        Map<String, ZoneInfo> zones = listZones(null);
        zones.remove("global");
        return zones.values();
    }

    /**
     * Adds a listener; the first one starts polling the zones.
     */
    public synchronized void addZoneListener(ZoneListener listener) {
        listeners.add(listener);
        if (timer == null) {
            knownZones = null;
            pollZones();
            timer = new Timer("ZoneManager", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    pollZones();
                }
            }, POLL_INTERVAL, POLL_INTERVAL);
        }
    }

    /**
     * Removes a listener; polling stops when the last one goes.
     */
    public synchronized void removeZoneListener(ZoneListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Lists the zones and sends an event for each one added, removed or changed since the previous
     * listing. The first listing only sets what is known.
     */
    private void pollZones() {
        List<ZoneEvent> events = new ArrayList<ZoneEvent>();
        synchronized (this) {
            Map<String, ZoneInfo> zones = new LinkedHashMap<String, ZoneInfo>();
            try {
                for (ZoneInfo zone : getZones())
                    zones.put(zone.getName(), zone);
            } catch (JimsManagementException e) {
                logger.error("Couldn't list zones: " + e.getMessage());
                return;
            }
            if (knownZones != null) {
                for (ZoneInfo zone : zones.values()) {
                    ZoneInfo old = knownZones.remove(zone.getName());
                    if (old == null)
                        events.add(new ZoneAddedEvent(zone));
                    else if (!old.getState().equals(zone.getState()) || old.getZoneId() != zone.getZoneId())
                        events.add(new ZoneStateChangedEvent(zone));
                }
                for (ZoneInfo zone : knownZones.values())
                    events.add(new ZoneRemovedEvent(zone));
            }
            knownZones = zones;
        }
        for (ZoneEvent event : events) {
            for (ZoneListener listener : listeners) {
                try {
                    listener.handleZoneEvent(event);
                } catch (RuntimeException e) {
                    logger.error("Zone listener failed on " + event.getClass().getSimpleName(), e);
                }
            }
        }
    }

    /**
     * Lists the zones (only the named one when zoneName isn't null) from zoneadm lines
     * id:name:state:zonepath:uuid:brand:ip-type, with the inherit-pkg-dir dirs of zonecfg.
     */
    private Map<String, ZoneInfo> listZones(String zoneName) throws JimsManagementException {
        Map<String, ZoneInfo> zones = new LinkedHashMap<String, ZoneInfo>();
        for (String line : CommandRunner.run("zoneadm", "list", "-cp")) {
            String[] f = line.split(":");
            if (f.length < 4 || (zoneName != null && !zoneName.equals(f[1])))
                continue;
            ZoneInfo zone = new ZoneInfo(f[1]);
            try {
                zone.setZoneId("-".equals(f[0]) ? -1 : Integer.parseInt(f[0]));
            } catch (NumberFormatException e) {
                throw new JimsManagementException("Unexpected zoneadm line: " + line, e);
            }
            zone.setState(f[2]);
            zone.setZonepath(f[3]);
            if (!zone.isGlobal())
                zone.setInherited_pkg_dir(getInheritedPkgDirs(zone.getName()));
            zones.put(zone.getName(), zone);
        }
        return zones;
    }

    /**
     * @return the dir entries of the inherit-pkg-dir blocks that zonecfg prints for the zone
     */
    private List<String> getInheritedPkgDirs(String zoneName) throws JimsManagementException {
        List<String> dirs = new ArrayList<String>();
        boolean inBlock = false;
        for (String line : CommandRunner.run("zonecfg", "-z", zoneName, "info")) {
            String text = line.trim();
            if (!line.startsWith(" ") && !line.startsWith("\t"))
                inBlock = text.equals("inherit-pkg-dir:");
            else if (inBlock && text.startsWith("dir:"))
                dirs.add(text.substring(4).trim());
        }
        return dirs;
    }
}
