package org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.projectFilters;

import org.zaldeto.model.solaris.solaris10.ResourceUsageData;

/**
 * Filter choosing the projects whose resource usage goes to the measurement results.
 */
public interface ProjectMonitoringFilter {

	/**
	 * @return <code>true</code> if the usage of the project of the zone goes to the measurement results
	 */
	boolean shouldStore(String zoneName, int projectId, ResourceUsageData resUsage);

	/**
	 * @return description of the filter
	 */
	String getInfo();
}
