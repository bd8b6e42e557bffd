/*
 * Tracks the resource usage of one Solaris project in a zone, publishes it as MBean attributes,
 * and runs internal CPU controllers against it. updateInfo stores a fresh process list and IPC
 * snapshot and emits JMX attribute-change notifications through a private notifier that forwards
 * to this broadcaster; the getters then read those stored snapshots. enforceResourceAvailability
 * registers controllers in a shared synchronized set, and triggerResourceUsageEnforcement runs
 * each one per pass. The controllers read the same snapshot through the outer getters and change
 * the project's CPU shares through the zone monitor or the resource controls manager, some of them
 * from their own Timer thread fed by samples that enforce collects.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.CpuState;
import org.zaldeto.model.solaris.solaris10.AbstractAttributeChangedNotifier;
import org.zaldeto.model.solaris.solaris10.ProcessResUsage;
import org.zaldeto.model.solaris.solaris10.ProjectIPCInfo;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.model.solaris.solaris10.ResourceAvailability;
import org.zaldeto.model.solaris.solaris10.ResourceUsageData;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl.ControlName;
import org.zaldeto.modules.solaris.helpers.KstatAccess;
import org.zaldeto.modules.solaris.solaris10.helpers.ResourceControlsManager;
import org.zaldeto.modules.solaris.solaris10.mbeans.resourceControls.controllers.RctlController;
import org.zaldeto.modules.solaris.solaris10.natives.ZoneNativeOperations;

public class ProjectResourceUsageMonitor extends NotificationBroadcasterSupport implements
	ProjectResourceUsageMonitorMBean, Serializable {
    private final static Logger logger = Logger.getLogger(ProjectResourceUsageMonitor.class);
    /**
     * Resolved once in the constructor by a native lookup of the project's zone name.
     */
    private int zoneId;
    private ProjectInfo projectInfo;
    /**
     * Forwards attribute-change notifications to this broadcaster, so listeners registered on the
     * MBean receive them.
     */
    private AbstractAttributeChangedNotifier attrNotifier;
    /**
     * The field is never reassigned; updateInfo works on this same object, so getResourceUsage
     * returns the same reference across updates.
     */
    private ResourceUsageData resourceUsage = new ResourceUsageData();
    /**
     * Keyed by process id and rebuilt on every updateInfo; ProcessesCPUFractionController reads it
     * to find the processes it has enforcements for.
     */
    private Map<Integer, ProcessResUsage> processesMap = new HashMap<Integer, ProcessResUsage>();
    private int sequenceNumber = 0;
    private ProjectIPCInfo ipcData = new ProjectIPCInfo();
    private ZoneMonitoring zoneMonitoring;
    /**
     * Synchronized set; every iteration in this class first copies it into a list so that adds
     * from other threads cannot break the loop.
     */
    private Set<RctlController> projectControllers = Collections.synchronizedSet(new HashSet<RctlController>());

    /**
     * The notifier is created before the null check, and the zone id lookup needs a non-null
     * projectInfo, which is why the check precedes it.
     */
    public ProjectResourceUsageMonitor(ProjectInfo projectInfo, ZoneMonitoring zoneMonitoring) {
	this.attrNotifier = new ProjectAttributeChangedNotifier(this);
	if (projectInfo == null)
	    throw new IllegalArgumentException("Project info can't be null");
	this.projectInfo = projectInfo;
	this.zoneMonitoring = zoneMonitoring;
	zoneId = ZoneNativeOperations.getZoneIdByName(projectInfo.getZoneName());
    }

    /**
     * Synchronized so that concurrent callers get distinct values; the post-increment hands out 0
     * first.
     */
    private synchronized long nextSequenceNumber() {
	return sequenceNumber++;
    }



    /**
     * Order matters: the old usage is copied before it is modified so that the notifier can
     * compare the old and new states, and the old IPC object is kept before it is replaced for the
     * same reason.
     */
    public void updateInfo(List<ProcessResUsage> processes, ProjectIPCInfo ipcData) {
	// Without this copy the change notifications would compare the new state with itself and
	// report nothing.
	ResourceUsageData oldUsage = new ResourceUsageData(resourceUsage);
	resourceUsage.updateInfo(processes);
	resourceUsage.sendChangesNotifications(attrNotifier, oldUsage);
	// A null process list leaves the map empty, so containsPID is false for every pid until the
	// next update.
	processesMap.clear();
	if (processes != null)
	    for (ProcessResUsage usage : processes)
		processesMap.put(usage.getId(), usage);
	ProjectIPCInfo oldIpcData = this.ipcData;
	// The passed object is stored by reference and becomes the source for all IPC getters.
	this.ipcData = ipcData;
	this.ipcData.sendChangesNotifications(attrNotifier, oldIpcData);
    }

    /**
     * Returns null for a pid that was not in the last update.
     */
    public ProcessResUsage getProccessResourceUsage(int pid) {
	return processesMap.get(pid);
    }

    public boolean containsPID(int pid) {
	return processesMap.containsKey(pid);
    }

    /**
     * Dispatches on the control name string. Each project.cpu-shares call adds a new
     * single-enforcement controller. Every process.min-cpu-fraction enforcement goes to one shared
     * controller, created on first use. Any other control is rejected with an exception.
     */
    public void enforceResourceAvailability(ResourceAvailability rctlEnforcement) throws JimsManagementException {
	if (rctlEnforcement.getRctlName().getName().equals(ControlName.PROJ_CPU_SHARES.getName())) {
	    long measurementsInterval = SolarisManagementCommons.getResourceMonitorMeasurementsInterval();
	    RctlController controller = new ProjectCPUAvailabilityController(rctlEnforcement, measurementsInterval);
	    projectControllers.add(controller);
	    logger.info("Internal controller=" + rctlEnforcement + " for project " + projectInfo.getName()
		    + " within zone " + projectInfo.getZoneName() + " was added.");
	} else if (rctlEnforcement.getRctlName().getName().equals(ControlName.PROC_MIN_CPU_FRACTION.getName())) {
	    // specific scheduling controls per process set; the set is copied under its lock
	    for (RctlController controller : new ArrayList<RctlController>(projectControllers)) {
		// The first min-cpu-fraction controller found takes the new enforcement, and the method
		// returns so that no second controller is created.
		if (controller.getRctlName().getName().equals(ControlName.PROC_MIN_CPU_FRACTION.getName())) {
		    controller.addRctlEnforcement(rctlEnforcement);
		    logger.info("Internal controller=" + rctlEnforcement + " for project " + projectInfo.getName()
			    + " within zone " + projectInfo.getZoneName() + " was added.");
		    return;
		}
	    }
	    // No such controller exists yet, so one is created and given this first enforcement before
	    // it is added to the set.
	    long measurementsInterval = SolarisManagementCommons.getResourceMonitorMeasurementsInterval();
	    RctlController controller = new ProcessesCPUFractionController(measurementsInterval);
	    controller.addRctlEnforcement(rctlEnforcement);
	    projectControllers.add(controller);
	    logger.info("Internal controller=" + rctlEnforcement + " for project " + projectInfo.getName()
		    + " within zone " + projectInfo.getZoneName() + " was added.");
	} else {
	    throw new JimsManagementException("Specifed enforcement is currently not-supported! ");
	}
    }

    /**
     * Triggers the enforcement for all internal controllers.
     */
    public void triggerResourceUsageEnforcement() {
	// A failing controller is only logged, so the remaining controllers still run in the same
	// pass. The set is copied under its lock, so enforcements added meanwhile wait for the next pass.
	for (RctlController rctlController : new ArrayList<RctlController>(projectControllers)) {
	    try {
		rctlController.enforce();
	    } catch (JimsManagementException e) {
		logger.error("PrctlController=" + rctlController.toString() + " failed:" + e.getMessage(), e);
	    }
	}

    }

    /**
     * The project id comes from the ProjectInfo given at construction.
     */
    public int getProjectId() {
	return projectInfo.getId();
    }

    public int getLwps() {
	return resourceUsage.getLwps();
    }

    public int getTotalLwps() {
	return resourceUsage.getTotalLwps();
    }

    public int getProcs() {
	return resourceUsage.getProcs();
    }

    public double getRss() {
	return resourceUsage.getRss();
    }

    public double getSize() {
	return resourceUsage.getSize();
    }

    public int getZoneId() {
	return zoneId;
    }

    public ProjectInfo getProjectInfo() {
	return projectInfo;
    }

    /**
     * Two monitors are equal when their ProjectInfo objects are equal; usage data and zone
     * monitoring are not compared.
     */
    @Override
    public boolean equals(Object o) {
	if (!(o instanceof ProjectResourceUsageMonitor))
	    return false;
	ProjectResourceUsageMonitor theOther = (ProjectResourceUsageMonitor) o;
	return this.projectInfo.equals(theOther.getProjectInfo());
    }


    /**
     * Lets the shared notifier logic emit through this MBean's own NotificationBroadcasterSupport
     * instead of a separate broadcaster.
     */
    private class ProjectAttributeChangedNotifier extends AbstractAttributeChangedNotifier {

	public ProjectAttributeChangedNotifier(Object sender) {
	    super(sender);
	}

	@Override
	protected void sendNotification(Notification notification) {
	    ProjectResourceUsageMonitor.this.sendNotification(notification);

	}
    }

    public ResourceUsageData getResourceUsage() {
	return resourceUsage;
    }

    public long getMajorPageFaults() {
	return resourceUsage.getMajorPageFaults();
    }

    public long getMinorPageFaults() {
	return resourceUsage.getMinorPageFaults();
    }

    public long getReceivedMessages() {
	return resourceUsage.getMsgsReceived();
    }

    public long getSentMessages() {
	return resourceUsage.getMsgsSent();
    }

    /**
     * The controllers below use this value as the project's measured CPU percentage.
     */
    public double getPercentageCpuUsage() {
	return resourceUsage.getPctCpu();
    }

    public double getPercentageMemoryUsage() {
	return resourceUsage.getPctMem();
    }

    public long getSwaps() {
	return resourceUsage.getSwaps();
    }

    public double getSystemTime() {
	return resourceUsage.getSysTime();
    }

    public double getUserTime() {
	return resourceUsage.getUsrTime();
    }

    public double getWaitCpuTime() {
	return resourceUsage.getWaitCpuTime();
    }

    public String getZoneName() {
	return projectInfo.getZoneName();
    }

    public String getComment() {
	return projectInfo.getComment();
    }

    public double getHeapSize() {
	return resourceUsage.getHeapSize();
    }

    public String getProjectName() {
	return projectInfo.getName();
    }

    public double getStackSize() {
	return resourceUsage.getStackSize();
    }

    public int getMessageQueueIds() {
	return ipcData.getMsgIds();
    }

    public double getCurrentMessageQueueBytes() {
	return ipcData.getCurrentMsgQueueSize();
    }

    public double getMaxMessageQueueBytes() {
	return ipcData.getMaxMsgQueueSize();
    }

    public double getNumberOfMessages() {
	return ipcData.getMsgs();
    }

    public int getSemaphoreIds() {
	return ipcData.getSemaphoreIds();
    }

    public int getSemaphores() {
	return ipcData.getSemaphores();
    }

    public int getSharedMemoryIds() {
	return ipcData.getShmIds();
    }

    public double getSharedMemoryBytes() {
	return ipcData.getShmBytes();
    }
    
    /**
     * Zone-wide CPU usage, delegated to the zone monitor rather than taken from this project's
     * data.
     */
    public double getZonePercentageCpuUsage(){
	return zoneMonitoring.getPercentageCpuUsage();
    }

    /**
     * Class that implements scheduling control on project-level for chosen process-set (limited by scheduling control
     * for process-level).
     * 
     */
    private class ProcessesCPUFractionController extends RctlController {

	/**
	 * Adds monitoringInterval on each pass where the processes fall short of their target; it is
	 * reset only after an enforcement, so the short passes need not be consecutive.
	 */
	private long cachedDuration = 0;
	/**
	 * Keyed by entity id, which enforce matches against process ids; a second enforcement for the
	 * same process replaces the first.
	 */
	private Map<Integer, ResourceAvailability> enforcements = Collections
		.synchronizedMap(new HashMap<Integer, ResourceAvailability>());

	public ProcessesCPUFractionController(long monitoringInterval) {
	    this.monitoringInterval = monitoringInterval;
	}

	/**
	 * Sums the targets and the current usage over only those processes in the latest snapshot that
	 * have an enforcement, then raises the project's CPU usage to the summed target once the
	 * shortfall has lasted long enough.
	 */
	public void enforce() throws JimsManagementException {
	    double processesTargetCurrentCPUFraction = 0;
	    double processesTargetCPUFraction = 0;
	    // Only processes with a registered enforcement count: targets 0.2 and 0.3 give a required
	    // 50 percent, compared with those processes' current percentages summed the same way.
	    for (ProcessResUsage procUsage : processesMap.values()) {
		// Processes that have left the snapshot are skipped, so their enforcements stay registered
		// but count for nothing.
		ResourceAvailability rctlEnforce = enforcements.get(procUsage.getId());
		if (rctlEnforce != null) {
		    processesTargetCurrentCPUFraction += procUsage.getPctCpu();
		    processesTargetCPUFraction += rctlEnforce.getTargetValue() * 100;
		}
	    }
	    if (processesTargetCPUFraction <= getPercentageCpuUsage()) {
		// project usage already covers the required fraction
		return;
	    }
	    if (processesTargetCPUFraction <= processesTargetCurrentCPUFraction) {
		// processes already get their required fraction
		return;
	    }
	    // enforce only after the condition has lasted long enough
	    cachedDuration += monitoringInterval;
	    // rctlEnforce is the most recently added enforcement, so its duration applies to the whole
	    // set. With an interval of 10 and a duration of 30, enforcement happens on the third short
	    // pass.
	    if (cachedDuration >= rctlEnforce.getDuration()) {
		// Passes the summed target percentage, for example 50 for targets 0.2 and 0.3, for this
		// monitor's project.
		zoneMonitoring.enforceProjectPctCPUUsage(getProjectId(), processesTargetCPUFraction);
		cachedDuration = 0;
	    }

	}

	@Override
	public void addRctlEnforcement(ResourceAvailability rctlEnforce) throws JimsManagementException {
	    // Only process.min-cpu-fraction is accepted, which keeps the set in enforce to a single
	    // kind of target.
	    if (!rctlEnforce.getRctlName().getName().equals(ControlName.PROC_MIN_CPU_FRACTION.getName())) {
		throw new JimsManagementException(getClass().getCanonicalName()
			+ ": Only process.min-cpu-fraction enforcement is supported!");
	    }
	    // Targets are fractions that enforce multiplies by 100; 1 itself passes this check, and
	    // anything above it is rejected.
	    if (rctlEnforce.getTargetValue() > 1F) {
		throw new JimsManagementException(getClass().getCanonicalName()
			+ ": Invalid process.min-cpu-fraction value. Must be less < 1!");
	    }
	    enforcements.put(rctlEnforce.getEntityId(), rctlEnforce);
	    // Kept as the controller's current enforcement, whose duration enforce uses.
	    this.rctlEnforce = rctlEnforce;
	}

	@Override
	public boolean containsEntity(int entityId) {
	    return enforcements.containsKey(entityId);
	}

	/**
	 * The hash follows the enforcement map's contents, so it changes each time an enforcement is
	 * added.
	 */
	@Override
	public int hashCode() {
	    return enforcements.hashCode();
	}
    }

    /**
     * Holds one project.cpu-shares enforcement. It acts only while the first reported CPU state
     * shows 100 percent usage and the project's usage is at least delta percentage points away
     * from the target, and then only after the required duration has built up.
     */
    private class ProjectCPUAvailabilityController extends RctlController {
	private final Logger logger = Logger.getLogger(ProjectCPUAvailabilityController.class);

	/**
	 * Reset to 0 when there is no usage data or after an enforcement; it keeps its value through
	 * unsaturated passes and through passes inside the delta band.
	 */
	private long cachedDuration = 0;
	/**
	 * Tolerance band in percentage points around the target.
	 */
	private double delta = 5;
	private KstatAccess kstat = KstatAccess.getInstance();

	public ProjectCPUAvailabilityController(ResourceAvailability rctlEnforce, long monitoringInterval) {
	    super(rctlEnforce, monitoringInterval);
	}

	@Override
	public void enforce() throws JimsManagementException {
	    logger.info("enforce() invoked ...");
	    if (rctlEnforce.getRctlName().getName().equals(ControlName.PROJ_CPU_SHARES.getName())) {
		double projUsage = getPercentageCpuUsage();
		// A usage of exactly 0 is treated as missing data and restarts the duration count.
		if (projUsage == 0) {
		    cachedDuration = 0;
		    // no usage data yet
		    return;
		}
		// Target 40 and usage 30 give an error of 10, which is outside the band of 5; a usage of
		// 37 gives 3, and the pass does nothing.
		double error = rctlEnforce.getTargetValue() - projUsage;

		List<CpuState> cpuStates = kstat.getCpuStates();
		if (cpuStates.size() == 0) {
		    // no CPU state available
		    return;
		}
		// Only the first CPU state in the list decides whether the CPU is saturated.
		CpuState cpuState = cpuStates.get(0);
		if (cpuState.getCpuUsage() != 100) {
		    // CPU is not saturated
		    return;
		}
		// we need to check if there is need for "project enforcement"
		logger.info("CPU shares resource consumption difference=" + error);
		if (cpuState.getCpuUsage() == 100 && (error >= delta || error <= -delta)) {
		    logger.info("Project enforcement invoked.");
		    // The check comes before the increment: with an interval of 10 and a duration of 20,
		    // the count goes 0, 10, 20, so enforcement happens on the third qualifying pass.
		    if (cachedDuration >= rctlEnforce.getDuration()) {
			// Uses the enforcement's entity id, not getProjectId, and the return value is used
			// only for logging.
			long value = zoneMonitoring.enforceProjectPctCPUUsage(rctlEnforce.getEntityId(),
				rctlEnforce.getTargetValue());
			logger.info("ProjectCPUAvailabilityController enforced project.cpu-shares=" + value);
			cachedDuration = 0;
		    } else {
			cachedDuration += monitoringInterval;
		    }
		}
	    }

	}

	@Override
	public void addRctlEnforcement(ResourceAvailability rctlEnforce) throws JimsManagementException {
	    // This controller holds only the enforcement given to its constructor.
	    throw new JimsManagementException(getClass().getCanonicalName()
		    + ": Only single resource enforcement is permmited!");
	}

	@Override
	public boolean containsEntity(int entityId) {
	    return (rctlEnforce.getEntityId() == entityId);
	}
    }

    /**
     * Proportional regulator for project.cpu-shares. enforce, called on each monitoring pass,
     * stores a smoothed usage sample; a Timer thread periodically averages the samples and writes
     * the new share value through ResourceControlsManager. The sample list is shared by the two
     * threads and guarded by synchronizing on it.
     */
    private class ProjectCPUAvailabilityPropotionalController extends RctlController {
	protected List<Double> cpuUsage = new ArrayList<Double>();
	protected float propotionalCoefficient;
	protected Timer timer;
	protected ResourceControlsManager rctlManager;
	protected KstatAccess kstat;
	/**
	 * Weight of the previous smoothed sample; the current reading gets the rest, 0.6.
	 */
	protected float jacobsonCoefficient = .4F;

	public ProjectCPUAvailabilityPropotionalController(ResourceAvailability rctlEnforce, long monitoringInterval,
		long regulatorInterval, long regulatorDelay, float propotionalCoefficient) throws JimsManagementException {
	    this(rctlEnforce, monitoringInterval, regulatorInterval, regulatorDelay);
	    this.propotionalCoefficient = propotionalCoefficient;
	}

	protected ProjectCPUAvailabilityPropotionalController(ResourceAvailability rctlEnforce, long monitoringInterval,
		long regulatorInterval, long regulatorDelay) throws JimsManagementException {
	    super(rctlEnforce, monitoringInterval);
	    this.rctlManager = ResourceControlsManager.getInstance();
	    kstat = KstatAccess.getInstance();
	    // The first run comes after regulatorDelay milliseconds, then one every regulatorInterval
	    // milliseconds at a fixed rate.
	    timer = new Timer();
	    timer.scheduleAtFixedRate(new TimerTask() {
		@Override
		public void run() {
		    // Called through the overridable method, so a subclass's runControlLoop is the one the
		    // timer runs.
		    runControlLoop();
		}

	    }, regulatorDelay, regulatorInterval);
	}

	/**
	 * Samples are discarded whenever the CPU is not saturated, so only saturated periods drive
	 * regulation. The averaging, the list reset and the check of other CPU-bound projects come
	 * before any share change.
	 */
	protected void runControlLoop() {
	    try {
		List<CpuState> cpuStates = kstat.getCpuStates();
		if (cpuStates.size() == 0) {
		    // no CPU state available, drop collected samples
		    synchronized (cpuUsage) {
			cpuUsage.clear();
		    }
		    return;
		}
		CpuState cpuState = cpuStates.get(0);
		if (cpuState.getCpuUsage() != 100) {
		    // CPU is not saturated, drop collected samples
		     synchronized (cpuUsage) {
			cpuUsage.clear();
		    }
		    return;
		}
		float avgCpuUsage = 0;
		// calculate average CPU usage
		synchronized (cpuUsage) {
		    if (cpuUsage.size() == 0) {
			// wait for usage data
			logger.warn("No performance data for P regulator!");
			return;
		    }
		    for (Double usage : cpuUsage) {
			avgCpuUsage += usage.floatValue();
		    }
		    avgCpuUsage = avgCpuUsage / cpuUsage.size();
		    // we need to clear array for new data!
		    cpuUsage.clear();
		}
		List<ProjectInfo> cpuBoundProjects = zoneMonitoring.getCPUBoundProjects();
		logger.info("Projects CPU bound=" + cpuBoundProjects);
		// When this project is the only CPU-bound one in the zone there is no competing load, so
		// its shares are left alone.
		if (cpuBoundProjects.size() == 1) {
		    ProjectInfo project = cpuBoundProjects.get(0);
		    if (project.getId() == projectInfo.getId()) {
			// only our project is CPU bound within this zone, no need for regulation of own
			// project.cpu-shares
			logger.info("No need for regulation of project. Other projects are not CPU-bound!");
			return;
		    }
		}
		ResourceControl rctl = zoneMonitoring.getProjectCPUShares(getProjectId());
		// Target 50, average 40 and a coefficient of 2 give an error of 10 and 10 + 20 = 30 shares
		// when the old value is 10.
		float error = rctlEnforce.getTargetValue() - avgCpuUsage;
		int oldShares = rctl.getValue().intValue();
		float shares = oldShares + propotionalCoefficient * error;
		int roundShares = Math.round(shares);
		StringBuffer report = new StringBuffer();
		report.append("average project CPU usage=").append(avgCpuUsage);
		report.append(",error=").append(error);
		report.append(",calculated difference=").append(propotionalCoefficient * error);
		report.append(",current project.cpu-shares=").append(rctl.getValue().intValue());
		report.append(",calculated project.cpu-shares=").append(shares);
		report.append(",rounded project.cpu-shares=").append(roundShares);
		logger.info(report.toString());
		// The control is replaced only when the rounded value changes, avoiding needless writes.
		if (roundShares != oldShares) {
		    rctl.setValue(BigInteger.valueOf(roundShares));
		    rctlManager.replaceResourceControl(projectInfo.getZoneName(), rctl);
		} else {
		    logger.info("\nThe proposed value is the same as the old value!");
		}

	    } catch (Throwable t) {
		logger.error(t.getMessage(), t);
	    }

	}

	/**
	 * Runs under the list's lock so that it cannot interleave with the averaging in
	 * runControlLoop.
	 */
	public void enforce() throws JimsManagementException {
	    synchronized (cpuUsage) {
		double cpuusage = getPercentageCpuUsage();
		double oldUsage = cpuusage;
		// The list holds at most one smoothed sample between regulator runs, so the average taken
		// in runControlLoop is that single value. After a run cleared it, smoothing starts from the
		// current usage.
		if (cpuUsage.size() == 1) {
		    // Smoothing example: a previous sample of 30 and current usage of 50 store 0.4 * 30 +
		    // 0.6 * 50 = 42.
		    oldUsage = cpuUsage.get(0);
		    cpuUsage.clear();
		}
		// do smoothing
		cpuusage = jacobsonCoefficient * oldUsage + (1 - jacobsonCoefficient) * cpuusage;
		// remember for later
		cpuUsage.add(cpuusage);
	    }
	}

	@Override
	public void addRctlEnforcement(ResourceAvailability rctlEnforce) throws JimsManagementException {
	    throw new JimsManagementException(getClass().getCanonicalName()
		    + ": Only single resource enforcement is permmited!");
	}

	@Override
	public boolean containsEntity(int entityId) {
	    return (rctlEnforce.getEntityId() == entityId);
	}
    }

    /**
     * Incremental PID regulator: the new share value is the old value plus q0, q1 and q2 times the
     * current error and the two previous errors. Sampling and smoothing come from the parent's
     * enforce.
     */
    private class ProjectCPUAvailabilityPIDController extends ProjectCPUAvailabilityPropotionalController {
	protected float q0 = 5.292F;
	protected float q1 = -0.756F;
	protected float q2 = 0.0F;
	/**
	 * The previous and the second previous error, both 0 until the first regulation runs.
	 */
	protected float error_1;
	protected float error_2;

	public ProjectCPUAvailabilityPIDController(ResourceAvailability rctlEnforce, long monitoringInterval,
		long regulatorInterval, long regulatorDelay, float q0, float q1, float q2) throws JimsManagementException {
	    super(rctlEnforce, monitoringInterval, regulatorInterval, regulatorDelay);
	    // The constructor arguments replace the field defaults.
	    this.q0 = q0;
	    this.q1 = q1;
	    this.q2 = q2;
	}

	/**
	 * Overrides the parent loop, so the timer scheduled in the parent constructor runs this
	 * version.
	 */
	protected void runControlLoop() {
	    try {
		List<CpuState> cpuStates = kstat.getCpuStates();
		if (cpuStates.size() == 0) {
		    // no CPU state available, drop collected samples
		    synchronized (cpuUsage) {
			cpuUsage.clear();
		    }
		    return;
		}
		CpuState cpuState = cpuStates.get(0);
		if (cpuState.getCpuUsage() != 100) {
		    // CPU is not saturated, drop collected samples
		     synchronized (cpuUsage) {
			cpuUsage.clear();
		    }
		    return;
		}
		float avgCpuUsage = 0;
		// calculate average CPU usage
		synchronized (cpuUsage) {
		    if (cpuUsage.size() == 0) {
			// wait for usage data
			logger.warn("No performance data for PID regulator!");
			return;
		    }
		    for (Double usage : cpuUsage) {
			avgCpuUsage += usage.floatValue();
		    }
		    avgCpuUsage = avgCpuUsage / cpuUsage.size();
		    // we need to clear array for new data!
		    cpuUsage.clear();
		}

		List<ProjectInfo> cpuBoundProjects = zoneMonitoring.getCPUBoundProjects();
		logger.info("Projects CPU bound=" + cpuBoundProjects);
		if (cpuBoundProjects.size() == 1) {
		    ProjectInfo project = cpuBoundProjects.get(0);
		    if (project.getId() == projectInfo.getId()) {
			// only our project is CPU bound within this zone, no need for regulation of own
			// project.cpu-shares
			logger.info("No need for regulation of project. Other projects are not CPU-bound!");
			return;
		    }
		}
		ResourceControl rctl = zoneMonitoring.getProjectCPUShares(getProjectId());
		int oldShares = rctl.getValue().intValue();
		float error = rctlEnforce.getTargetValue() - avgCpuUsage;
		// With the default q0 and q1, an error of 10 and a previous error of 4 add 52.92 - 3.024 =
		// 49.896 shares.
		float shares = oldShares + q0 * error + q1 * error_1 + q2 * error_2;
		// shift errors
		error_2 = error_1;
		error_1 = error;
		int roundShares = Math.round(shares);
		StringBuffer report = new StringBuffer();
		report.append("average project CPU usage=").append(avgCpuUsage);
		report.append(",current project.cpu-shares=").append(oldShares);
		report.append(",calculated project.cpu-shares=").append(shares);
		report.append(",rounded project.cpu-shares=").append(roundShares);
		logger.info(report.toString());
		if (roundShares != oldShares) {
		    rctl.setValue(BigInteger.valueOf(roundShares));
		    rctlManager.replaceResourceControl(projectInfo.getZoneName(), rctl);
		} else {
		    logger.info("\nThe proposed value is the same as the old value!");

		}
	    } catch (Throwable t) {
		logger.error(t);
	    }
	}

	public void addRctlEnforcement(ResourceAvailability rctlEnforce) throws JimsManagementException {
	    throw new JimsManagementException(getClass().getCanonicalName()
		    + ": Only single resource enforcement is permmited!");
	}

	public boolean containsEntity(int entityId) {
	    return (rctlEnforce.getEntityId() == entityId);
	}

    }

    /**
     * PID regulator with a trapezoidal integral and a difference-based derivative over
     * regulatorPeriod seconds. enforce appends raw, unsmoothed usage samples, and a Timer thread
     * averages them and rewrites project.cpu-shares. Unlike the other regulators, it makes no
     * check of other CPU-bound projects before adjusting.
     */
    private class ProjectCPUAvailabilityPID2Controller extends RctlController {
	private float propotionalCoefficient;
	private float integralCoefficient;
	private float derivativeCoefficient;
	/**
	 * The integral and the previous error persist across timer runs and start at 0.
	 */
	private float integralError;
	private float previousError;
	private long regulatorPeriod;
	private Timer timer;
	private long regulatorInterval;
	private ResourceControlsManager rctlManager;
	private KstatAccess kstat;
	/**
	 * A synchronized list makes single adds thread-safe, and the compound average-and-clear in
	 * runControlLoop also synchronizes on it explicitly.
	 */
	private Collection<Double> cpuUsage = Collections.synchronizedList(new ArrayList<Double>());

	public ProjectCPUAvailabilityPID2Controller(ResourceAvailability rctlEnforce, long monitoringInterval,
		final long regulatorInterval, long regulatorDelay, float propotionalCoefficient, float integralCoefficient,
		float derivativeCoefficient) throws JimsManagementException {
	    super(rctlEnforce, monitoringInterval);
	    this.rctlManager = ResourceControlsManager.getInstance();
	    kstat = KstatAccess.getInstance();
	    timer = new Timer();
	    timer.scheduleAtFixedRate(new TimerTask() {
		@Override
		public void run() {
		    runControlLoop();
		}

	    }, regulatorDelay, regulatorInterval);
	   
	    this.regulatorInterval = regulatorInterval;
	    this.propotionalCoefficient = propotionalCoefficient;
	    this.integralCoefficient = integralCoefficient;
	    this.derivativeCoefficient = derivativeCoefficient;
	    // Converts milliseconds to whole seconds by integer division, so 2500 gives 2.
	    this.regulatorPeriod = regulatorInterval / 1000;
	}

	private void runControlLoop() {
	    try {
		List<CpuState> cpuStates = kstat.getCpuStates();
		if (cpuStates.size() == 0) {
		    // no CPU state available, drop collected samples
		    synchronized (cpuUsage) {
			cpuUsage.clear();
		    }
		    return;
		}
		CpuState cpuState = cpuStates.get(0);
		if (cpuState.getCpuUsage() != 100) {
		    // CPU is not saturated, drop collected samples
		    synchronized (cpuUsage) {
			cpuUsage.clear();
		    }
		    return;
		}
		float avgCpuUsage = 0;
		// calculate average CPU usage
		synchronized (cpuUsage) {
		    if (cpuUsage.size() == 0) {
			// wait for usage data
			logger.warn("No performance data for PID regulator!");
			return;
		    }
		    for (Double usage : cpuUsage) {
			avgCpuUsage += usage.floatValue();
		    }
		    avgCpuUsage = avgCpuUsage / cpuUsage.size();
		    // we need to clear array for new data!
		    cpuUsage.clear();
		}
		ResourceControl rctl = zoneMonitoring.getProjectCPUShares(getProjectId());
		int oldShares = rctl.getValue().intValue();
		// Target 50 and average 40 give an error of 10; with a previous error of 6 and a period of
		// 2, the integral grows by (10 + 6) * 2 / 2 = 16.
		float error = rctlEnforce.getTargetValue() - avgCpuUsage;
		// calculate integral error
		integralError = integralError + (error + previousError) * regulatorPeriod / 2;
		// calculate PID factors
		float propotionalPIDFactor = propotionalCoefficient * error;
		float integralPIDFactor = this.integralCoefficient * integralError;
		// With the same numbers, the derivative term is the coefficient times (10 - 6) / 2 = 2.
		float derivativePIDFactor = this.derivativeCoefficient * (error - previousError) / regulatorPeriod;
		// Updated only after both the integral and the derivative have used the old value.
		this.previousError = error;

		//calculate required shares
		float shares = oldShares + propotionalPIDFactor + integralPIDFactor + derivativePIDFactor;
		int roundShares = Math.round(shares);
		StringBuffer report = new StringBuffer();
		report.append("average project CPU usage=").append(avgCpuUsage);
		report.append(",P factor=").append(propotionalPIDFactor);
		report.append(",I factor=").append(integralPIDFactor);
		report.append(",D factor=").append(derivativePIDFactor);
		report.append(",current project.cpu-shares=").append(oldShares);
		report.append(",calculated project.cpu-shares=").append(shares);
		report.append(",rounded project.cpu-shares=").append(roundShares);
		logger.info(report.toString());
		if (roundShares != oldShares) {
		    rctl.setValue(BigInteger.valueOf(roundShares));
		    rctlManager.replaceResourceControl(projectInfo.getZoneName(), rctl);
		} else {
		    logger.info("\nThe proposed value is the same as the old value!");
		}
	    } catch (Throwable t) {
		logger.error(t);
	    }
	}

	@Override
	public void enforce() throws JimsManagementException {
	    // Adds one raw sample per monitoring pass with no smoothing; the timer thread averages and
	    // clears these samples.
	    double cpuusage = getPercentageCpuUsage();
	    cpuUsage.add(cpuusage);

	}

	public void addRctlEnforcement(ResourceAvailability rctlEnforce) throws JimsManagementException {
	    throw new JimsManagementException(getClass().getCanonicalName()
		    + ": Only single resource enforcement is permmited!");
	}

	public boolean containsEntity(int entityId) {
	    return (rctlEnforce.getEntityId() == entityId);
	}
    }

}
