/*
 * Keeps a sorted set of PIDs that management clients edit through addPid and removePid, and
 * answers shouldStore for each measured process by looking up its id in that set. Adding a PID
 * also hands this filter to the resource monitor found through SolarisManagementCommons, so the
 * filter takes part only after a first add. Removing a PID only shrinks the set.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.standardFilters;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.zaldeto.model.solaris.solaris10.ProcessResUsage;
import org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean;
import org.zaldeto.modules.solaris.solaris10.mbeans.SolarisManagementCommons;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.ProcessMonitoringFilter;

/**
 * Process filter keeping the processes of chosen PIDs; hands itself to the registered resource monitor when a PID is
 * added.
 */
public class PidProcessMonitoringManager implements PidProcessMonitoringManagerMBean, ProcessMonitoringFilter {

	private static final Logger logger = Logger.getLogger(PidProcessMonitoringManager.class);

	private final Set<Integer> pids = Collections.synchronizedSet(new TreeSet<Integer>());

	/**
	 * @throws IllegalStateException
	 *             if no resource monitor is registered
	 */
	public void addPid(int pid) {
		// The monitor is looked up before the set changes, so when none is registered the PID is
		// not kept.
		Solaris10ResourceMonitorMBean monitor = SolarisManagementCommons.findResourceMonitor();
		if (monitor == null) {
			throw new IllegalStateException("No resource monitor registered");
		}
		pids.add(pid);
		monitor.addFilter(this);
		logger.info("Monitoring process " + pid);
	}

	public void removePid(int pid) {
		pids.remove(pid);
		logger.info("Not monitoring process " + pid);
	}

	public int[] getPids() {
		// The wrapper doesn't lock a stream, so the lock is held here. The TreeSet yields PIDs in
		// ascending order: adding 300 and then 42 gives [42, 300].
		synchronized (pids) {
			return pids.stream().mapToInt(Integer::intValue).toArray();
		}
	}

	public boolean shouldStore(ProcessResUsage procResUsage) {
		return pids.contains(procResUsage.getId());
	}

	public String getInfo() {
		synchronized (pids) {
			return "Processes of PIDs " + pids;
		}
	}
}
