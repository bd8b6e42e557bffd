package org.zaldeto.modules.solaris.solaris10.helpers.events;

import org.zaldeto.model.solaris.solaris10.ZoneInfo;

/**
 * A change of a zone, passed to ZoneListeners; the subclass tells which change.
 */
public class ZoneEvent {

    private final ZoneInfo zone;

    public ZoneEvent(ZoneInfo zone) {
        this.zone = zone;
    }

    /**
     * The zone as it is after the change.
     */
    public ZoneInfo getZone() {
        return zone;
    }
}
