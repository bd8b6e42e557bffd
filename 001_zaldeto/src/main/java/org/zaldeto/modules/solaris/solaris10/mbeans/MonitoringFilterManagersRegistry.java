/*
 * Loads a filter manager class by name and checks that it extends the required filter type. It
 * then creates an instance with the no-argument constructor and registers it in the shared MBean
 * server as solaris10.monitoring:type=<kind>,name=<simple class name>. The two public methods
 * differ only in that type and kind; any failure is logged and rethrown as a
 * JimsManagementException.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.common.ManagementCommons;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.ProcessMonitoringFilter;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.projectFilters.ProjectMonitoringFilter;

/**
 * Starts filter managers as MBeans in the <code>solaris10.monitoring</code> domain.
 */
public class MonitoringFilterManagersRegistry implements MonitoringFilterManagersRegistryMBean {

	private static final Logger logger = Logger.getLogger(MonitoringFilterManagersRegistry.class);

	public void startSpecificProcessFilterManagerMBean(String className) throws JimsManagementException {
		startFilterManager(className, ProcessMonitoringFilter.class, "ProcessFilterManager");
	}

	public void startSpecificProjectFilterManagerMBean(String className) throws JimsManagementException {
		startFilterManager(className, ProjectMonitoringFilter.class, "ProjectFilterManager");
	}

	private void startFilterManager(String className, Class<?> kind, String type) throws JimsManagementException {
		try {
			// asSubclass throws ClassCastException when the class does not extend kind, so a wrong
			// class is refused before any instance is created.
			Class<?> managerClass = Class.forName(className).asSubclass(kind);
			ObjectName name = new ObjectName("solaris10.monitoring:type=" + type + ",name="
			        + managerClass.getSimpleName());
			ManagementCommons.getMBeanServer().registerMBean(managerClass.getDeclaredConstructor().newInstance(), name);
			logger.info("Started filter manager " + name);
		} catch (Exception e) {
			String msg = "Couldn't start " + type + " " + className + ": " + e;
			logger.error(msg, e);
			throw new JimsManagementException(msg, e);
		}
	}
}
