package org.zaldeto.modules.solaris.solaris10.helpers.events;

import org.zaldeto.model.solaris.solaris10.ZoneInfo;

/**
 * A zone was added to the system.
 */
public class ZoneAddedEvent extends ZoneEvent {

    public ZoneAddedEvent(ZoneInfo zone) {
        super(zone);
    }
}
