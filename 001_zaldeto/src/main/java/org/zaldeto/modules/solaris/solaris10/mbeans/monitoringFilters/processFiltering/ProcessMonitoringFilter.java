package org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering;

import org.zaldeto.model.solaris.solaris10.ProcessResUsage;

/**
 * Filter choosing the processes whose resource usage goes to the measurement results.
 */
public interface ProcessMonitoringFilter {

	/**
	 * @return <code>true</code> if the process's usage goes to the measurement results
	 */
	boolean shouldStore(ProcessResUsage procResUsage);

	/**
	 * @return description of the filter
	 */
	String getInfo();
}
