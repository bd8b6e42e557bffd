package org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.standardFilters;

/**
 * Management interface of the filter keeping the processes of chosen PIDs.
 */
public interface PidProcessMonitoringManagerMBean {

	/**
	 * Keeps the process of the PID in the measurement results.
	 */
	void addPid(int pid);

	/**
	 * Drops the process of the PID from the measurement results.
	 */
	void removePid(int pid);

	/**
	 * @return the kept PIDs
	 */
	int[] getPids();
}
