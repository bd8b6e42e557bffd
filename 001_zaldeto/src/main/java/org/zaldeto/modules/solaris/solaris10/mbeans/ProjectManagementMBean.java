package org.zaldeto.modules.solaris.solaris10.mbeans;

import org.zaldeto.agent.exception.JimsManagementException;

/**
 * Management interface of one project of a zone: its project file entry and its removal.
 */
public interface ProjectManagementMBean {

    String getName();

    int getId();

    String getComment();

    String getUsers();

    String getGroups();

    String[] getRctls();

    /**
     * Removes the project from the zone's project file and unregisters this MBean.
     */
    void remove() throws JimsManagementException;
}
