package org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.projectFilters.standardFilters;

/**
 * Management interface of the filter keeping chosen projects of chosen zones.
 */
public interface ProjectByIdMonitoringManagerMBean {

	/**
	 * Keeps the project of the zone in the measurement results.
	 */
	void addProject(String zoneName, int projectId);

	/**
	 * Drops the project of the zone from the measurement results.
	 */
	void removeProject(String zoneName, int projectId);

	/**
	 * @return the kept projects as <code>zone:projectId</code>
	 */
	String[] getProjects();
}
