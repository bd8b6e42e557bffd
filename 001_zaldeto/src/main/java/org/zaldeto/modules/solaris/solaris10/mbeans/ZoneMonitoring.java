package org.zaldeto.modules.solaris.solaris10.mbeans;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.common.ManagementCommons;
import org.zaldeto.model.solaris.solaris10.ProcessResUsage;
import org.zaldeto.model.solaris.solaris10.ProjectIPCInfo;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.model.solaris.solaris10.ProjectsIPCInfo;
import org.zaldeto.model.solaris.solaris10.ResourceAvailability;
import org.zaldeto.model.solaris.solaris10.ResourceUsageData;
import org.zaldeto.model.solaris.solaris10.ZoneInfo;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.ControlName;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.EntityType;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.Privilege;
import org.zaldeto.modules.solaris.solaris10.helpers.ProjectManager;
import org.zaldeto.modules.solaris.solaris10.helpers.ResourceControlsManager;

/**
 * Resource monitoring of one zone: keeps a {@link ProjectResourceUsageMonitor} MBean for each project of the zone
 * while it runs and hands measurements and enforcements to them.
 */
public class ZoneMonitoring implements ZoneMonitoringMBean {

	private static final Logger logger = Logger.getLogger(ZoneMonitoring.class);

	/** System value (maximum) of project.cpu-shares. */
	private static final long MAX_CPU_SHARES = 65535;

	private volatile ZoneInfo zoneInfo;

	/** Whether the zone ran when its project monitors were last created; false once they are removed. */
	private volatile boolean running;

	/** Project monitors of the zone (project id => monitor). */
	private final Map<Integer, ProjectResourceUsageMonitor> projectMonitors = Collections
	        .synchronizedMap(new HashMap<Integer, ProjectResourceUsageMonitor>());

	private volatile double percentageCpuUsage;

	/**
	 * Creates the zone monitoring and, while the zone runs, a registered monitor MBean for each of its projects.
	 * 
	 * @throws JimsManagementException
	 *             if the projects can't be read or their MBeans registered
	 */
	public ZoneMonitoring(ZoneInfo zoneInfo) throws JimsManagementException {
		this.zoneInfo = zoneInfo;
		addProjectMBeans();
	}

	public String getZoneName() {
		return zoneInfo.getName();
	}

	public int getZoneId() {
		return running ? zoneInfo.getZoneId() : -1;
	}

	public double getPercentageCpuUsage() {
		return percentageCpuUsage;
	}

	/**
	 * Updates each project monitor with its processes and IPC usage, then triggers the enforcements.
	 * 
	 * @param byProject
	 *            the zone's processes by project id, may be <code>null</code>
	 * @param ipc
	 *            IPC usage of all zones' projects
	 * @return a copy of each project's resource usage by project id
	 */
	public HashMap<Integer, ResourceUsageData> update(Map<Integer, List<ProcessResUsage>> byProject, ProjectsIPCInfo ipc) {
		HashMap<Integer, ResourceUsageData> result = new HashMap<Integer, ResourceUsageData>();
		int zoneId = getZoneId();
		double cpu = 0;
		synchronized (projectMonitors) {
			for (ProjectResourceUsageMonitor monitor : projectMonitors.values()) {
				int projectId = monitor.getProjectId();
				ProjectIPCInfo ipcInfo = ipc.getProjectIPCInfo(zoneId, projectId);
				monitor.updateInfo(byProject == null ? null : byProject.get(projectId),
				        ipcInfo == null ? new ProjectIPCInfo() : ipcInfo);
				result.put(projectId, new ResourceUsageData(monitor.getResourceUsage()));
				cpu += monitor.getPercentageCpuUsage();
			}
			percentageCpuUsage = cpu;
			// enforcements see the whole zone measured
			for (ProjectResourceUsageMonitor monitor : projectMonitors.values()) {
				monitor.triggerResourceUsageEnforcement();
			}
		}
		return result;
	}

	/**
	 * Replaces the zone info and recreates the project monitors (only while the zone runs).
	 * 
	 * @throws JimsManagementException
	 *             if the projects can't be read or their MBeans registered
	 */
	public void updateZoneInfo(ZoneInfo zoneInfo) throws JimsManagementException {
		this.zoneInfo = zoneInfo;
		removeProjectMBeans();
		addProjectMBeans();
	}

	private void addProjectMBeans() throws JimsManagementException {
		running = zoneInfo.isRunning();
		if (running) {
			for (ProjectInfo project : ProjectManager.getInstance().getProjects(zoneInfo.getName())) {
				addProjectMBean(project);
			}
		}
	}

	/**
	 * Unregisters and forgets all project monitors (the zone stopped or goes); failures are only logged.
	 */
	public void removeProjectMBeans() {
		synchronized (projectMonitors) {
			for (ProjectResourceUsageMonitor monitor : projectMonitors.values()) {
				try {
					unregister(monitor.getProjectInfo());
				} catch (JimsManagementException e) {
					logger.error("Couldn't remove monitor of project " + monitor.getProjectName(), e);
				}
			}
			projectMonitors.clear();
			percentageCpuUsage = 0;
			running = false;
		}
	}

	/**
	 * Creates and registers a monitor MBean of the project; does nothing when the project is already monitored or the
	 * zone isn't running.
	 * 
	 * @throws JimsManagementException
	 *             if the MBean can't be registered
	 */
	public void addProjectMBean(ProjectInfo projectInfo) throws JimsManagementException {
		synchronized (projectMonitors) {
			if (!running || projectMonitors.containsKey(projectInfo.getId())) {
				return;
			}
			ProjectResourceUsageMonitor monitor = new ProjectResourceUsageMonitor(projectInfo, this);
			try {
				ManagementCommons.getMBeanServer().registerMBean(monitor,
				        SolarisManagementCommons.createProjectMonitorObjectName(projectInfo));
			} catch (JMException e) {
				String msg = "Couldn't register monitor of project " + projectInfo.getName() + " in zone "
				        + getZoneName();
				logger.error(msg, e);
				throw new JimsManagementException(msg, e);
			}
			projectMonitors.put(projectInfo.getId(), monitor);
			logger.debug("Added monitor of project " + projectInfo.getName() + " in zone " + getZoneName());
		}
	}

	/**
	 * Unregisters and forgets the monitor of the project.
	 * 
	 * @throws JimsManagementException
	 *             if the project has no monitor or it can't be unregistered
	 */
	public void removeProject(ProjectInfo projectInfo) throws JimsManagementException {
		ProjectResourceUsageMonitor monitor = projectMonitors.remove(projectInfo.getId());
		if (monitor == null) {
			throw new JimsManagementException("Project " + projectInfo.getName() + " in zone " + getZoneName()
			        + " has no monitor");
		}
		unregister(monitor.getProjectInfo());
	}

	private void unregister(ProjectInfo projectInfo) throws JimsManagementException {
		try {
			ManagementCommons.getMBeanServer().unregisterMBean(
			        SolarisManagementCommons.createProjectMonitorObjectName(projectInfo));
		} catch (JMException e) {
			throw new JimsManagementException("Couldn't unregister monitor of project " + projectInfo.getName(), e);
		}
	}

	public void enforceResourceAvailability(List<ResourceAvailability> rctlEnforces) throws JimsManagementException {
		for (ResourceAvailability rctlEnforce : rctlEnforces) {
			enforceResourceAvailability(rctlEnforce);
		}
	}

	public void enforceResourceAvailability(ResourceAvailability rctlEnforce) throws JimsManagementException {
		int entityId = rctlEnforce.getEntityId();
		boolean byPid = rctlEnforce.getRctlName() == ControlName.PROC_MIN_CPU_FRACTION;
		ProjectResourceUsageMonitor target = null;
		synchronized (projectMonitors) {
			for (ProjectResourceUsageMonitor monitor : projectMonitors.values()) {
				if (byPid ? monitor.containsPID(entityId) : monitor.getProjectId() == entityId) {
					target = monitor;
					break;
				}
			}
		}
		if (target == null) {
			throw new JimsManagementException("No project monitor in zone " + getZoneName() + " for " + rctlEnforce);
		}
		target.enforceResourceAvailability(rctlEnforce);
	}

	/**
	 * Sets the project's privileged project.cpu-shares so that its share of all this zone's monitored projects' shares
	 * is <code>targetPct</code> percent.
	 * 
	 * @return the new shares
	 * @throws JimsManagementException
	 *             if the shares can't be read or replaced
	 */
	public long enforceProjectPctCPUUsage(int projectId, double targetPct) throws JimsManagementException {
		long others = 0;
		List<Integer> ids;
		synchronized (projectMonitors) {
			ids = new ArrayList<Integer>(projectMonitors.keySet());
		}
		for (int id : ids) {
			if (id != projectId) {
				others += getProjectCPUShares(id).getValue().longValue();
			}
		}
		long shares = targetPct >= 100 ? MAX_CPU_SHARES : Math.min(MAX_CPU_SHARES,
		        Math.max(1, Math.round(targetPct * others / (100 - targetPct))));
		ResourceControl rctl = getProjectCPUShares(projectId);
		rctl.setValue(BigInteger.valueOf(shares));
		ResourceControlsManager.getInstance().replaceResourceControl(getZoneName(), rctl);
		logger.info("project.cpu-shares of project " + projectId + " in zone " + getZoneName() + " set to " + shares);
		return shares;
	}

	/**
	 * @return the privileged project.cpu-shares of the project
	 * @throws JimsManagementException
	 *             if it can't be read or there is none
	 */
	public ResourceControl getProjectCPUShares(int projectId) throws JimsManagementException {
		for (ResourceControl rctl : ResourceControlsManager.getInstance().getResourceControls(getZoneName(),
		        EntityType.PROJECT, projectId)) {
			if (rctl.getControlName() == ControlName.PROJ_CPU_SHARES && rctl.getPrivilege() == Privilege.PRIVILEGED) {
				return rctl;
			}
		}
		throw new JimsManagementException("No privileged project.cpu-shares for project " + projectId + " in zone "
		        + getZoneName());
	}

	/**
	 * @return the projects of this zone that used CPU in the last measurement
	 */
	public List<ProjectInfo> getCPUBoundProjects() {
		List<ProjectInfo> result = new ArrayList<ProjectInfo>();
		synchronized (projectMonitors) {
			for (ProjectResourceUsageMonitor monitor : projectMonitors.values()) {
				if (monitor.getPercentageCpuUsage() > 0) {
					result.add(monitor.getProjectInfo());
				}
			}
		}
		return result;
	}
}
