package org.zaldeto.modules.solaris.solaris10.mbeans;

import org.zaldeto.agent.exception.JimsManagementException;

/**
 * Management interface starting filter manager MBeans.
 */
public interface MonitoringFilterManagersRegistryMBean {

	/**
	 * Creates the process filter manager of the class and registers it as
	 * <code>solaris10.monitoring:type=ProcessFilterManager,name=&lt;simple class name&gt;</code>.
	 * 
	 * @throws JimsManagementException
	 *             if it can't be created or registered
	 */
	void startSpecificProcessFilterManagerMBean(String className) throws JimsManagementException;

	/**
	 * Creates the project filter manager of the class and registers it as
	 * <code>solaris10.monitoring:type=ProjectFilterManager,name=&lt;simple class name&gt;</code>.
	 * 
	 * @throws JimsManagementException
	 *             if it can't be created or registered
	 */
	void startSpecificProjectFilterManagerMBean(String className) throws JimsManagementException;
}
