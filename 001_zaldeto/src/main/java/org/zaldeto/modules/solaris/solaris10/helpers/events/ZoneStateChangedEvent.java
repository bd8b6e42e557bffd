package org.zaldeto.modules.solaris.solaris10.helpers.events;

import org.zaldeto.model.solaris.solaris10.ZoneInfo;

/**
 * A zone's state changed; getZone().getState() gives the new one.
 */
public class ZoneStateChangedEvent extends ZoneEvent {

    public ZoneStateChangedEvent(ZoneInfo zone) {
        super(zone);
    }
}
