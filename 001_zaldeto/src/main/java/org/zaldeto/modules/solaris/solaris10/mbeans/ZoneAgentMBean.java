package org.zaldeto.modules.solaris.solaris10.mbeans;

import org.zaldeto.agent.exception.JimsManagementException;

/**
 * Management interface of the zone agent: the zone management operations and a manual refresh of
 * the project MBeans.
 */
public interface ZoneAgentMBean extends ZoneManagementMBean {

    /**
     * Answer of containsIP.
     */
    enum ContainsIpReturnCode { CONTAINS, NOT_CONTAINS, INVALID_IP }

    /**
     * Adds, updates and removes project MBeans to match this zone's project file, and sends the
     * emitter's notifications for each changed group.
     */
    void refreshProjects() throws JimsManagementException;
}
