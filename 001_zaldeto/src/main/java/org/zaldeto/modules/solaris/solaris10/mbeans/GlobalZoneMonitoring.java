package org.zaldeto.modules.solaris.solaris10.mbeans;

import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ZoneInfo;

/**
 * Zone monitoring MBean created by a resource monitor running in the global zone.
 */
public class GlobalZoneMonitoring extends ZoneMonitoring {

	/**
	 * @see ZoneMonitoring#ZoneMonitoring(ZoneInfo)
	 */
	public GlobalZoneMonitoring(ZoneInfo zoneInfo) throws JimsManagementException {
		super(zoneInfo);
	}
}
