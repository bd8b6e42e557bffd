/*
 * Keeps a sorted set of zone and project id pairs, each joined into one "zone:projectId" string.
 * For each measured project, shouldStore builds the same string and looks it up, without reading
 * the usage data. Adding a pair also hands this filter to the resource monitor found through
 * SolarisManagementCommons, so the filter takes part only after a first add. Removing a pair only
 * shrinks the set.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.projectFilters.standardFilters;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.zaldeto.model.solaris.solaris10.ResourceUsageData;
import org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean;
import org.zaldeto.modules.solaris.solaris10.mbeans.SolarisManagementCommons;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.projectFilters.ProjectMonitoringFilter;

/**
 * Project filter keeping chosen (zone name, project id) pairs; hands itself to the registered resource monitor when a
 * project is added.
 */
public class ProjectByIdMonitoringManager implements ProjectByIdMonitoringManagerMBean, ProjectMonitoringFilter {

	private static final Logger logger = Logger.getLogger(ProjectByIdMonitoringManager.class);

	/** Kept projects as "zone:projectId". */
	private final Set<String> projects = Collections.synchronizedSet(new TreeSet<String>());

	/**
	 * @throws IllegalStateException
	 *             if no resource monitor is registered
	 */
	public void addProject(String zoneName, int projectId) {
		// The monitor is looked up first, so when none is registered the pair is not kept.
		Solaris10ResourceMonitorMBean monitor = SolarisManagementCommons.findResourceMonitor();
		if (monitor == null) {
			throw new IllegalStateException("No resource monitor registered");
		}
		projects.add(zoneName + ":" + projectId);
		monitor.addFilter(this);
		logger.info("Monitoring project " + projectId + " in zone " + zoneName);
	}

	public void removeProject(String zoneName, int projectId) {
		projects.remove(zoneName + ":" + projectId);
		logger.info("Not monitoring project " + projectId + " in zone " + zoneName);
	}

	/**
	 * The strings sort as text, not as numbers: zone z with projects 9 and 10 gives ["z:10",
	 * "z:9"].
	 */
	public String[] getProjects() {
		return projects.toArray(new String[0]);
	}

	public boolean shouldStore(String zoneName, int projectId, ResourceUsageData resUsage) {
		return projects.contains(zoneName + ":" + projectId);
	}

	public String getInfo() {
		return "Projects (zone:id) " + Arrays.toString(getProjects());
	}
}
