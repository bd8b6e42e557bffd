/*
 * Abstract base for a zone's management MBean: it exposes zone details, manages one registered
 * MBean per project, relays resource-control operations and forwards resource-availability
 * enforcement to the zone's monitoring MBean. initialize fetches the zone, project and
 * resource-control manager singletons and registers a project-notification emitter. Every instance
 * shares that one emitter through a static field. Project MBeans are registered in the platform
 * MBeanServer and tracked by project name in zoneProjectMBeans, which refreshProjects keeps in
 * step with the projects reported by the project manager. initialize must run before the
 * manager-backed operations, and a resource monitor must be set before enforcement is called.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.common.ManagementCommons;
import org.zaldeto.common.NetworkUtils;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.model.solaris.solaris10.ResourceAvailability;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl;
import org.zaldeto.modules.solaris.solaris10.helpers.ProjectManager;
import org.zaldeto.modules.solaris.solaris10.helpers.ResourceControlsManager;
import org.zaldeto.modules.solaris.solaris10.helpers.ZoneManager;
import org.zaldeto.modules.solaris.solaris10.mbeans.notifications.WnProjectEmitter;

/**
 * @jmx.mbean
 *            description="Zone Management bean"
 */
public abstract class ZoneManagementCommons extends SolarisManagementCommons {

    /**
     * Must run before any operation that uses zoneManager, projectManager or rctlManager, since
     * those fields are only assigned here.
     */
    protected void initialize() throws JimsManagementException {
    	zoneManager = ZoneManager.getInstance();
    	projectManager = ProjectManager.getInstance();
    	rctlManager = ResourceControlsManager.getInstance();
    	// The emitter is registered last. Registration is skipped when a name is already present,
    	// so every zone bean can call this without failing after the first one.
    	registerWnProjectsEmitterMBean();
    }
    
    // ---------------------------------------------------------- Public methods
    
    private static final Logger logger = Logger.getLogger(ZoneManagementCommons.class);
    
    /**
     * @jmx.managed-operation description="returns name of zone"
     */
    public String getZoneName() {
        return zoneInfo.getName();
    }
    
    /**
     * @jmx.managed-operation description="returns arraj of inherited package dirs"
     */
    public String[] getInheritedPackageDirs() {
        // toArray(new String[0]) gives an array sized to the list, so an empty list yields an
        // empty array.
        return zoneInfo.getInherited_pkg_dir().toArray(new String[0]);
    }
    
    /**
     * @jmx.managed-operation description="returns list of resource controls")
     */
    public String[] getResourceControls() throws JimsManagementException {
        // Queries controls for the ZONE entity with this zone's id. Each control becomes one
        // string of name, privilege and value joined by single spaces, so a control named N with
        // privilege P and value 100 becomes "N P 100".
        return rctlManager.getResourceControls(null, ResourceControl.EntityType.ZONE, zoneInfo.getZoneId()).stream()
                .map(rc -> rc.getControlName().getName() + " " + rc.getPrivilege().getName() + " " + rc.getValue())
                .toArray(String[]::new);
    }
    
    /**
     * @jmx.managed-operation description="returns list of network adresses"
     */
    public String[] getNetworkAddress() throws JimsManagementException {
        
        try {
            // Any exception from the network lookup is wrapped, with its cause kept, so callers
            // only deal with JimsManagementException.
            return NetworkUtils.getHostIPAddresses();
        } catch (Exception e) {
            throw new JimsManagementException(e);
        }
        
    }

    /**
     * @jmx.managed-operation description="returns list of network interfaces "
     */
    public String[] getNetworkInterface() throws JimsManagementException {
        try {
            return NetworkUtils.getNetInterfaces();
        } catch (Exception e) {
            throw new JimsManagementException(e);
        }
    }
    
    /**
     * @jmx.managed-operation description="returns projects of zone"
     */
    public List getProjects() throws JimsManagementException {
        // Only projects belonging to this zone's name are returned.
        return projectManager.getProjects(zoneInfo.getName());
    } 
    
    public void createProject(int id, String name, String comment, String users,
            String groups, String[] rctls) throws JimsManagementException {
        // The new ProjectInfo is bound to this zone's name. It goes through
        // createProject(ProjectInfo), so the project is both created and given an MBean.
        createProject(new ProjectInfo(id, name, comment, users, groups, rctls, zoneInfo.getName()));
    }
    
    /**
     * Assigned in initialize from the ResourceControlsManager singleton.
     */
    protected ResourceControlsManager rctlManager;
    
    /**
     * Registers in iteration order and stops at the first failure. MBeans registered before it
     * stay registered and stay in the map.
     */
    protected void addProjectsMBeans(Collection<ProjectInfo> added) throws JimsManagementException {
        for (ProjectInfo project : added) {
            addProjectMBean(project);
        }
    }
    
    /**
     * The map entry is added only after registerProjectMBean returns, so a failed registration
     * leaves zoneProjectMBeans unchanged. The original exception is logged and rethrown.
     */
    protected void addProjectMBean(ProjectInfo projectInfo) throws JimsManagementException {
        try {
            ObjectName beanName = SolarisManagementCommons.
            createProjectManagementObjectName(projectInfo);
            ProjectManagement newMBean = new ProjectManagement(projectInfo, beanName);
        	registerProjectMBean(newMBean);
            this.zoneProjectMBeans.put(projectInfo.getName(), newMBean);
        } catch (JimsManagementException e) {
            String msg = "Coudn't register project management mbean" + e.getMessage();
            logger.error(msg + ": " + e);
            throw e;
        }
    }
    
    /**
     * A null MBean is rejected with an unchecked IllegalArgumentException. Each checked JMX
     * failure is logged and turned into a JimsManagementException, and only the null-name path
     * keeps the cause.
     */
    protected void registerProjectMBean(ProjectManagement newMBean) throws JimsManagementException {
        if (newMBean == null) {
            throw new IllegalArgumentException("Can't register null reference to project MBean in MBeanServer");
        }
        try {
            ObjectName beanName = newMBean.getMBeanName();
            ManagementCommons.getMBeanServer().registerMBean( newMBean, beanName);
        } catch (NullPointerException e) {
            final String msg = "Internal error: ObjectName for project MBean is null.";
            logger.error(msg + ": " + e); // never should happen => unhandled exception to system warning log
            throw new JimsManagementException(msg,e);
        } catch (InstanceAlreadyExistsException e) {
            final String errmsg = "Trying to register MBean for project that seems to be already registered" +
                    " projName=" + newMBean.getName();
            logger.error(errmsg, e);
            throw new JimsManagementException(errmsg);
        } catch (MBeanRegistrationException e) {
            final String errmsg = "Mbean already exists, name=" + newMBean.getName();
            logger.error(errmsg, e);
            throw new JimsManagementException(errmsg);
        } catch (NotCompliantMBeanException e) {
            final String errmsg = "Mbean is not compilant, name=" + newMBean.getName() +
            "," + e.getMessage();
            logger.error(errmsg, e);
            throw new JimsManagementException(errmsg);
        }
    }

    /**
     * Unregistration failures, including a name that is not registered, are logged and rethrown as
     * JimsManagementException without the cause.
     */
    private void unregisterProjectMBean(ObjectName beanName) throws JimsManagementException {
        if (beanName == null) {
            throw new IllegalArgumentException("Can't un-register null reference to project MBean from MBeanServer");
        }
        try {
            ManagementCommons.getMBeanServer().unregisterMBean(beanName);
        } catch (MBeanRegistrationException e) {
            final String errmsg = "Mbean unregistration failed , name=" + beanName.getCanonicalName() +
            "," + e.getMessage();
            logger.error(errmsg, e);
            throw new JimsManagementException(errmsg);
        } catch (InstanceNotFoundException e) {
            final String errmsg = "Mbean doesn't exists, name=" + beanName.getCanonicalName();
            logger.error(errmsg, e);
            throw new JimsManagementException(errmsg);
        }
    }

    /**
     * The ObjectName is rebuilt from the ProjectInfo rather than read from the stored MBean, so it
     * must match the name used at registration. If unregistering throws, the map entry is kept.
     */
    private void unregisterProjectMBean(ProjectInfo project) throws JimsManagementException {
        unregisterProjectMBean(SolarisManagementCommons.createProjectManagementObjectName(project));
        zoneProjectMBeans.remove(project.getName());
    }
    
    
    /**
     * Stops at the first project that fails, so later projects in the collection stay registered.
     */
    protected void eraseProjectsMBeans(Collection<ProjectInfo> removed) throws JimsManagementException {
        for (ProjectInfo project : removed) {
            unregisterProjectMBean(project);
        }
    }
    
    /**
     * Updates the existing MBeans in place. The first project with no MBean aborts the loop, and
     * projects handled before it keep their new info.
     */
    protected void updateProjectsMBeans(Collection<ProjectInfo> updated) throws JimsManagementException {
        for (ProjectInfo project : updated) {
            ProjectManagement projectMBean = zoneProjectMBeans.get(project.getName());
            if (projectMBean != null) {
                projectMBean.setProjectInfo(project);
            } else {
                throw new JimsManagementException("MBean for project=[" + project + "] not found!");
            }
        }
    }
    
    /**
     * Registers Resource Monitor mbean
     * @throws JimsManagementException if the registration fails
     *
     */
    protected void registerResourceMonitorMBean() throws JimsManagementException {
        // A fresh monitor is created on every call and stored in resMonitor before registration.
        // If registration fails, the field still holds the new, unregistered instance.
        try {
            ObjectName monitoringBeanName = new ObjectName(
                    assembleResourceMonitorMBeanName());
            resMonitor = new Solaris10ResourceMonitor();
            ManagementCommons.getMBeanServer().registerMBean(resMonitor, monitoringBeanName);
        } catch (InstanceAlreadyExistsException e) {
            final String errmsg = "Instance exists:" +e.getMessage();
            logger.error(errmsg,e);
            throw new JimsManagementException(errmsg);
        } catch (MBeanRegistrationException e) {
            final String errmsg = "Registration error:"+e.getMessage();
            logger.error(errmsg,e);
            throw new JimsManagementException(errmsg);
        } catch (NotCompliantMBeanException e) {
            final String errmsg = "NotCompliantMBean:"+e.getMessage();
            logger.error(errmsg,e);
            throw new JimsManagementException(errmsg);
        } catch (MalformedObjectNameException e) {
            final String errmsg = "Malformed MBean name:"+e.getMessage();
            logger.error(errmsg, e);
            throw new JimsManagementException(errmsg);
        } catch (NullPointerException e) {
            final String errmsg = "NULL reference";
            logger.error(errmsg, e); // never should happen => unhandled exception to system warning log
            throw new JimsManagementException(errmsg);
        }
    }
    
    /**
     * Applies the manager's diff in a fixed order: added, then updated, then removed. In each step
     * the MBeans change before the notification goes out, and empty steps are skipped. A failure
     * stops the remaining steps, and the failed step sends no notification. The notifications need
     * the static emitter, so initialize must have run.
     */
    public void refreshProjects() throws JimsManagementException {
        ProjectManager.ZoneProjectsModifyInformation modifications = projectManager.checkZoneProjectsModification(zoneInfo);
        if (modifications.getAdded().size() > 0) {
            logger.info("projects added:" + modifications.getAdded());
            addProjectsMBeans(modifications.getAdded());
            getProjectsEmitter().sendProjectsAddedNotification(modifications.getAdded());
        }
        
        if (modifications.getUpdated().size() > 0) {
            logger.info("projects updated:" + modifications.getUpdated());
            updateProjectsMBeans(modifications.getUpdated());
            getProjectsEmitter().sendProjectsUpdatedNotification(modifications.getUpdated());
        }
        
        if (modifications.getRemoved().size() > 0) {
            logger.info("projects removed:" + modifications.getRemoved());
            eraseProjectsMBeans(modifications.getRemoved());
            getProjectsEmitter().sendProjectsRemovedNotification(modifications.getRemoved());
        }
    }
    
    /**
     * Only the MBean's ProjectInfo is replaced. projectManager is not called, and an unknown name
     * raises an exception.
     */
    public void modifyProject(ProjectInfo prjInfo) throws JimsManagementException {
        ProjectManagement projectMBean = zoneProjectMBeans.get(prjInfo.getName());
        if (projectMBean != null) {
            projectMBean.setProjectInfo(prjInfo);
        } else {
            throw new JimsManagementException("MBean for project=[" + prjInfo + "] not found!");
        }
    }
    
    public ProjectInfo getProjectInfo(String name) throws JimsManagementException {
        return projectManager.getProjectInfo(name, zoneInfo.getName());
    }
    
    /**
     * The MBean is built from the ProjectInfo that projectManager returns, not from the caller's
     * argument.
     */
    public void createProject(ProjectInfo prjInfo) throws JimsManagementException {
        prjInfo = projectManager.createProject(prjInfo);
        addProjectMBean(prjInfo);
    }
    
    /**
     * Removal is delegated to the project's MBean. This method itself does not touch
     * zoneProjectMBeans or the MBeanServer registration.
     */
    public void removeProject(ProjectInfo prjInfo) throws JimsManagementException {
        ProjectManagement projectMBean = zoneProjectMBeans.get(prjInfo.getName());
        if (projectMBean != null) {
            projectMBean.remove();
        } else {
            throw new JimsManagementException("MBean for project=[" + prjInfo + "] not found!");
        }
    }
    
    /**
     *  Creates the Projects Emitter if not exists and registers it unless already registered
     *  
     */
    public void registerWnProjectsEmitterMBean() throws JimsManagementException{
        // Locks on the class because the emitter is static and shared. This makes the
        // create-if-null and the register-if-absent steps atomic across all callers of this
        // method.
        synchronized (ZoneManagementCommons.class) {
            if (projectsEmitter == null) projectsEmitter = new WnProjectEmitter();
            MBeanServer mbs = ManagementCommons.getMBeanServer();
            String projEmmiterName = assembleProjectsEmitterMBeanName();
            try {
                ObjectName emitterName = new ObjectName(projEmmiterName);
                // The isRegistered check makes repeated calls a no-op once the emitter is in the
                // server.
                if (!mbs.isRegistered(emitterName)) {
                    mbs.registerMBean(projectsEmitter, emitterName);
                }
            }  catch (NullPointerException e) {
                final String msg = "Internal error: ObjectName for Projects Emmiter MBean is null.";
                logger.error(msg + ": " + e); // never should happen => unhandled exception to system warning log
                throw new JimsManagementException(msg, e);
            } catch (InstanceAlreadyExistsException e) {
                final String errmsg = "Trying to register Projects EmitterMBean, InstanceExists!";
                logger.error(errmsg, e);
                throw new JimsManagementException(errmsg);
            } catch (MBeanRegistrationException e) {
                final String errmsg = "Mbean already exists, name=" + projEmmiterName;
                logger.error(errmsg, e);
                throw new JimsManagementException(errmsg);
            } catch (NotCompliantMBeanException e) {
                final String errmsg = "Mbean is not compilant, name=" + projEmmiterName;
                logger.error(errmsg, e);
                throw new JimsManagementException(errmsg);
            } catch (MalformedObjectNameException e) {
                final String errmsg = "Mbean name is malformed, name=" + projEmmiterName;
                logger.error(errmsg, e);
                throw new JimsManagementException(errmsg);
            }
        }
    }
    
    
    /**
     * @return projects emitter
     * @throws JimsManagementException if projects emitter is not registered
     */
    private static WnProjectEmitter getProjectsEmitter() throws JimsManagementException {
        // Null until registerWnProjectsEmitterMBean has run, so notifications fail before
        // initialize.
        if (projectsEmitter == null) {
            throw new JimsManagementException("Projects Emitter is not registered!");
        }
        return projectsEmitter;
    }
    
	protected Solaris10ResourceMonitor getResMonitor() {
		return resMonitor;
	}

	protected void setResMonitor(Solaris10ResourceMonitor resMonitor) {
		this.resMonitor = resMonitor;
	}

	protected Solaris10ResourceMonitor resMonitor;
    
    /**
     * Static, so all zone beans in the JVM send project notifications through one emitter.
     */
    private static WnProjectEmitter projectsEmitter;
    
    /**
     * Enable and replace make the same manager call and differ only in the boolean, false here and
     * true in replaceResourceControl. These methods fetch the singleton directly, so they do not
     * depend on the rctlManager field.
     */
    public void enableResourceControl(ResourceControl rc) throws JimsManagementException {
    	ResourceControlsManager.getInstance().enableResourceControl(null, rc, false);
    }

    public void replaceResourceControl(ResourceControl rc) throws JimsManagementException {
    	ResourceControlsManager.getInstance().enableResourceControl(null, rc, true);
    }

    /**
     * Disable and delete make the same manager call and differ only in the boolean, false here and
     * true in deleteResourceControl.
     */
    public void disableResourceControl(ResourceControl rc) throws JimsManagementException {
    	ResourceControlsManager.getInstance().disableResourceControl(null, rc, false);
    }

    public void deleteResourceControl(ResourceControl rc) throws JimsManagementException {
    	ResourceControlsManager.getInstance().disableResourceControl(null, rc, true);
    }

    /**
     * Type and id are passed straight through, so entities other than this zone can be targeted.
     */
    public void clearResourceControl(ResourceControl.ControlName ctrlName, ResourceControl.Privilege privilege, BigInteger value, ResourceControl.EntityType type, int id) throws JimsManagementException {
    	ResourceControlsManager.getInstance().clearResourceControl(null, ctrlName, privilege, value, type, id);
    }
    
    public Collection<ResourceControl> readResourceControls(ResourceControl.EntityType type, int id) throws JimsManagementException {
    	return ResourceControlsManager.getInstance().getResourceControls(null, type, id);
    }
    
    public void enforceResourceAvailability(List<ResourceAvailability> rctlEnforces) throws JimsManagementException {
    	// Looks up the monitoring MBean by the zone manager's zone name. resMonitor must already
    	// be set through registerResourceMonitorMBean or setResMonitor, and a failed lookup raises
    	// an exception.
    	ZoneMonitoringMBean zoneMonitoring = resMonitor.getZoneMonitoringMBean(zoneManager.getZoneName());
    	if (zoneMonitoring == null) throw new JimsManagementException("Zone monitoring interface wasn't found!");
    	zoneMonitoring.enforceResourceAvailability(rctlEnforces);
    }

    /**
     * Single-item variant with the same lookup and failure rule as the list version.
     */
    public void enforceResourceAvailability(ResourceAvailability rctlEnforce) throws JimsManagementException {
    	ZoneMonitoringMBean zoneMonitoring = resMonitor.getZoneMonitoringMBean(zoneManager.getZoneName());
    	if (zoneMonitoring == null) throw new JimsManagementException("Zone monitoring interface wasn't found!");
    	zoneMonitoring.enforceResourceAvailability(rctlEnforce);
    }

}
