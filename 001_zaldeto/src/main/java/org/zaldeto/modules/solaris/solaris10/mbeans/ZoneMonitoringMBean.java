package org.zaldeto.modules.solaris.solaris10.mbeans;

import java.util.List;

import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ResourceAvailability;

/**
 * Management interface of the resource monitoring of one zone.
 */
public interface ZoneMonitoringMBean {

	/**
	 * @return name of the zone
	 */
	String getZoneName();

	/**
	 * @return id of the zone, negative while the zone isn't running
	 */
	int getZoneId();

	/**
	 * @return CPU usage of the zone's projects in the last measurement, in percent
	 */
	double getPercentageCpuUsage();

	/**
	 * Hands each enforcement to the project monitor it belongs to.
	 * 
	 * @throws JimsManagementException
	 *             if an enforcement has no project monitor or is refused
	 */
	void enforceResourceAvailability(List<ResourceAvailability> rctlEnforces) throws JimsManagementException;

	/**
	 * Hands the enforcement to the project monitor it belongs to: the project of the id for project.cpu-shares, the
	 * project holding the process of the id for process.min-cpu-fraction.
	 * 
	 * @throws JimsManagementException
	 *             if there is no such project monitor or the enforcement is refused
	 */
	void enforceResourceAvailability(ResourceAvailability rctlEnforce) throws JimsManagementException;
}
