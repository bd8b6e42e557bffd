package org.zaldeto.modules.solaris.solaris10.mbeans;

import java.util.List;

import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ResourceUsageTO;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.ProcessMonitoringFilter;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.projectFilters.ProjectMonitoringFilter;

/**
 * Management interface of the Solaris 10 zone and project resource monitor.
 */
public interface Solaris10ResourceMonitorMBean {

	/**
	 * @return time between two measurements in milliseconds
	 */
	long getMeasurementsInterval();

	/**
	 * Sets the time between two measurements; takes effect at once while monitoring.
	 * 
	 * @param millis
	 *            interval in milliseconds, at least {@link Solaris10ResourceMonitor#MEASUREMENT_INTERVAL_MIN}
	 */
	void setMeasurementsInterval(long millis);

	/**
	 * Starts the periodical measurements; refused while already monitoring.
	 */
	void startMonitoring();

	/**
	 * Stops the periodical measurements; refused while not monitoring.
	 */
	void stopMonitoring();

	/**
	 * @return <code>true</code> while the periodical measurements run
	 */
	boolean isMonitoring();

	/**
	 * @return <code>true</code> if only the projects passing a project filter go to the measurement results
	 */
	boolean isFilteringProjects();

	/**
	 * @param isFilteringProjects
	 *            <code>false</code> to put every project of every running zone into the measurement results
	 */
	void setFilteringProjects(boolean isFilteringProjects);

	/**
	 * @return the latest measurement
	 * @throws JimsManagementException
	 *             if no measurement was taken yet
	 */
	ResourceUsageTO getResourceUsageData() throws JimsManagementException;

	/**
	 * @return the measurements taken since the last call; they are forgotten afterwards
	 */
	List<ResourceUsageTO> getResourceUsageDatas();

	/**
	 * @param filter
	 *            process filter to add
	 * @return <code>true</code> if it was not registered yet
	 */
	boolean addFilter(ProcessMonitoringFilter filter);

	/**
	 * @param filter
	 *            process filter to remove
	 * @return <code>true</code> if it was registered
	 */
	boolean removeFilter(ProcessMonitoringFilter filter);

	/**
	 * @param filter
	 *            project filter to add
	 * @return <code>true</code> if it was not registered yet
	 */
	boolean addFilter(ProjectMonitoringFilter filter);

	/**
	 * @param filter
	 *            project filter to remove
	 * @return <code>true</code> if it was registered
	 */
	boolean removeFilter(ProjectMonitoringFilter filter);

	/**
	 * @return descriptions of the registered process filters
	 */
	String[] getProcessFiltersInfo();

	/**
	 * @return the registered process filters
	 */
	ProcessMonitoringFilter[] getProcessFilters();

	/**
	 * @return descriptions of the registered project filters
	 */
	String[] getProjectFiltersInfo();

	/**
	 * @return the registered project filters
	 */
	ProjectMonitoringFilter[] getProjectFilters();
}
