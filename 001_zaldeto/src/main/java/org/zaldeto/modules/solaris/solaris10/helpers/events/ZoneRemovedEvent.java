package org.zaldeto.modules.solaris.solaris10.helpers.events;

import org.zaldeto.model.solaris.solaris10.ZoneInfo;

/**
 * A zone was removed from the system.
 */
public class ZoneRemovedEvent extends ZoneEvent {

    public ZoneRemovedEvent(ZoneInfo zone) {
        super(zone);
    }
}
