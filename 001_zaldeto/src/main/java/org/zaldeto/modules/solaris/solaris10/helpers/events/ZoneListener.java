package org.zaldeto.modules.solaris.solaris10.helpers.events;

/**
 * Receives the zone events of the zone manager.
 */
public interface ZoneListener {

    void handleZoneEvent(ZoneEvent event);
}
