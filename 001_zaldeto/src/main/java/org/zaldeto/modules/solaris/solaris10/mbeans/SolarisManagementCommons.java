package org.zaldeto.modules.solaris.solaris10.mbeans;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.common.ManagementCommons;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.model.solaris.solaris10.ZoneInfo;
import org.zaldeto.modules.solaris.solaris10.helpers.ProjectManager;
import org.zaldeto.modules.solaris.solaris10.helpers.ZoneManager;

/**
 * Common state of the zone management MBeans and the ObjectNames and lookups shared by the Solaris 10 MBeans.
 */
public abstract class SolarisManagementCommons {

	private static final Logger logger = Logger.getLogger(SolarisManagementCommons.class);

	/** The managed zone. */
	protected ZoneInfo zoneInfo;

	/** Zone manager. */
	protected ZoneManager zoneManager;

	/** Project manager. */
	protected ProjectManager projectManager;

	/** Project MBeans of the zone (project name => MBean). */
	protected Map<String, ProjectManagement> zoneProjectMBeans = Collections
	        .synchronizedMap(new HashMap<String, ProjectManagement>());

	/**
	 * @return the system property <code>name</code>, or <code>defaultValue</code> when it is not set
	 */
	public static String getProperty(String name, String defaultValue) {
		return System.getProperty(name, defaultValue);
	}

	/**
	 * Finds the resource monitor registered in {@link ManagementCommons#getMBeanServer()} by its interface.
	 * 
	 * @return a proxy of the monitor, or <code>null</code> when none is registered
	 */
	public static Solaris10ResourceMonitorMBean findResourceMonitor() {
		MBeanServer mbs = ManagementCommons.getMBeanServer();
		for (ObjectName name : mbs.queryNames(null, null)) {
			try {
				if (mbs.isInstanceOf(name, Solaris10ResourceMonitorMBean.class.getName())) {
					return JMX.newMBeanProxy(mbs, name, Solaris10ResourceMonitorMBean.class);
				}
			} catch (InstanceNotFoundException e) {
				// unregistered meanwhile
			}
		}
		return null;
	}

	/**
	 * @return the measurements interval of the registered resource monitor, else
	 *         {@link Solaris10ResourceMonitor#MEASUREMENT_INTERVAL_DEFAULT}
	 */
	public static long getResourceMonitorMeasurementsInterval() {
		Solaris10ResourceMonitorMBean monitor = findResourceMonitor();
		return monitor == null ? Solaris10ResourceMonitor.MEASUREMENT_INTERVAL_DEFAULT : monitor.getMeasurementsInterval();
	}

	/**
	 * @return name of the zone monitoring MBean of the zone
	 * @throws JimsManagementException
	 *             if JMX refuses the name
	 */
	public static ObjectName createZoneMonitoringObjectName(String zoneName) throws JimsManagementException {
		return createObjectName("solaris10.monitoring:type=ZoneMonitoring,zone=" + zoneName);
	}

	/**
	 * @return name of the project management MBean of the project
	 * @throws JimsManagementException
	 *             if JMX refuses the name
	 */
	public static ObjectName createProjectManagementObjectName(ProjectInfo project) throws JimsManagementException {
		return createObjectName("solaris10.management:type=ProjectManagement,zone=" + project.getZoneName() + ",project="
		        + project.getName());
	}

	/**
	 * @return name of the resource usage monitor MBean of the project
	 * @throws JimsManagementException
	 *             if JMX refuses the name
	 */
	public static ObjectName createProjectMonitorObjectName(ProjectInfo project) throws JimsManagementException {
		return createObjectName("solaris10.monitoring:type=ProjectResourceUsageMonitor,zone=" + project.getZoneName()
		        + ",project=" + project.getName());
	}

	/**
	 * @return name of the resource monitor MBean
	 */
	public static String assembleResourceMonitorMBeanName() {
		return "solaris10.monitoring:name=Solaris10ResourceMonitor";
	}

	/**
	 * @return name of the projects notification emitter MBean
	 */
	public static String assembleProjectsEmitterMBeanName() {
		return "solaris10.management:name=WnProjectEmitter";
	}

	private static ObjectName createObjectName(String name) throws JimsManagementException {
		try {
			return new ObjectName(name);
		} catch (MalformedObjectNameException e) {
			String msg = "Malformed MBean name: " + name;
			logger.error(msg, e);
			throw new JimsManagementException(msg, e);
		}
	}
}
