/*
 * Exposes one ProjectInfo as an MBean whose getters read the info it holds. setProjectInfo and
 * remove first write through ProjectManager and only then change this object's state or its
 * registration.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans;

import javax.management.JMException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.common.ManagementCommons;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.modules.solaris.solaris10.helpers.ProjectManager;

/**
 * MBean of one project of a zone, registered under the name given to the constructor.
 */
public class ProjectManagement implements ProjectManagementMBean {

    private static final Logger logger = Logger.getLogger(ProjectManagement.class);

    /**
     * Not final, because setProjectInfo replaces it; the getters return values from whichever info
     * was set last.
     */
    private ProjectInfo info;

    private final ObjectName mbeanName;

    public ProjectManagement(ProjectInfo info, ObjectName mbeanName) {
        this.info = info;
        this.mbeanName = mbeanName;
    }

    /**
     * @return the name this MBean is registered under
     */
    public ObjectName getMBeanName() {
        return mbeanName;
    }

    /**
     * Writes the changed project through ProjectManager, then holds it.
     */
    public void setProjectInfo(ProjectInfo info) throws JimsManagementException {
        // Modifies the project before the assignment, so when modifyProject throws, the old info
        // stays held and the getters keep returning it.
        ProjectManager.getInstance().modifyProject(info);
        this.info = info;
    }

    public void remove() throws JimsManagementException {
        // The project is removed before the MBean is unregistered; if unregistering then fails,
        // the project is already gone and the error is logged and rethrown.
        ProjectManager.getInstance().removeProject(info);
        try {
            ManagementCommons.getMBeanServer().unregisterMBean(mbeanName);
        } catch (JMException e) {
            logger.error("Couldn't unregister project MBean " + mbeanName, e);
            throw new JimsManagementException("Couldn't unregister project MBean " + mbeanName, e);
        }
    }

    public String getName() {
        return info.getName();
    }

    public int getId() {
        return info.getId();
    }

    public String getComment() {
        return info.getComment();
    }

    public String getUsers() {
        return info.getUsers();
    }

    public String getGroups() {
        return info.getGroups();
    }

    public String[] getRctls() {
        return info.getRctls();
    }
}
