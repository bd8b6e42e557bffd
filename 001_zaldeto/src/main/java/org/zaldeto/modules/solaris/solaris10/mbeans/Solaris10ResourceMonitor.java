package org.zaldeto.modules.solaris.solaris10.mbeans;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.timer.Timer;
import javax.management.timer.TimerNotification;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.common.ManagementCommons;
import org.zaldeto.common.NetworkUtils;
import org.zaldeto.model.solaris.solaris10.ProcessResUsage;
import org.zaldeto.model.solaris.solaris10.ProjectsIPCInfo;
import org.zaldeto.model.solaris.solaris10.ProjectsResourceUsage;
import org.zaldeto.model.solaris.solaris10.ResourceUsageData;
import org.zaldeto.model.solaris.solaris10.ResourceUsageTO;
import org.zaldeto.model.solaris.solaris10.ZoneInfo;
import org.zaldeto.modules.solaris.solaris10.helpers.ProjectManager;
import org.zaldeto.modules.solaris.solaris10.helpers.ZoneManager;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ProjectAddedEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ProjectEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ProjectListener;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ProjectRemovedEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneAddedEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneListener;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneRemovedEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ZoneStateChangedEvent;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.ProcessMonitoringFilter;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.standardFilters.PidProcessMonitoringManager;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.projectFilters.ProjectMonitoringFilter;
import org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.projectFilters.standardFilters.ProjectByIdMonitoringManager;
import org.zaldeto.modules.solaris.solaris10.natives.ProcNativeOperations;
import org.zaldeto.modules.solaris.solaris10.natives.ProjectIpcNativeOperations;

/**
 * 
 * Solaris zone and project monitoring mbean that implements {@link Solaris10ResourceMonitorMBean} interface.
 *
 * 
 */

public class Solaris10ResourceMonitor extends NotificationBroadcasterSupport implements Solaris10ResourceMonitorMBean,
		NotificationListener, ZoneListener, ProjectListener {

	/** Logger object. */
	private static final Logger logger = Logger.getLogger(Solaris10ResourceMonitor.class);

	/**
	 * Minimal value for measurements interval.
	 */
	public static final long MEASUREMENT_INTERVAL_MIN = 1 * 1000L;

	/**
	 * Default value for measurements interval.
	 */
	public static final long MEASUREMENT_INTERVAL_DEFAULT = 5 * 1000L;

	/**
	 * Collection of filters for monitoring process info.
	 */
	private Collection<ProcessMonitoringFilter> procMonitoringFilters = new HashSet<ProcessMonitoringFilter>();

	/**
	 * Collection of filters for monitoring projects.
	 */
	private Collection<ProjectMonitoringFilter> projectMonitoringFilters = new HashSet<ProjectMonitoringFilter>();

	/**
	 * Name of the property determining is <code>isFilteringProjects</code> set by default.
	 */
	private static final String DEFAULT_FILTER_PROJECTS_PROP = "jims.agent.mbean.resourcemonitor.project.defaultfilter";

	/**
	 * If the projects doesn't pass any project filters, should they be filtered? If <code>false</code> is set all
	 * projects will go to measurement results!
	 */
	private boolean isFilteringProjects;

	/**
	 * Time interval between measurements of resource usages.
	 */
	private long measurementInterval = MEASUREMENT_INTERVAL_DEFAULT;

	/**
	 * Is monitoring started
	 */
	private boolean isMonitoring = false;

	/**
	 * Timer service used for periodical measurements of the resource usages.
	 */
	private Timer timer;

	/**
	 * Zone MBean created while this monitor runs in the global zone.
	 */
	private GlobalZoneMonitoring globalZoneMBean = null;

	/**
	 * Map of dynamically added ZoneMonitoring MBeans for each zone (zoneName => ZoneMonitoring MBean).
	 */
	private Map<String, ZoneMonitoring> zoneMBeans = Collections.synchronizedMap(new Hashtable<String, ZoneMonitoring>());

	/**
	 * Object containing filterManager MBeans and their operations
	 */
	private MonitoringFilterManagersRegistry filterManagerRegistry;

	/**
	 * Last obtained process resource usage information - is updated each time {@code updateInfos} method is called
	 */
	private List<ProcessResUsage> filteredProcessesResUsage;

	/**
	 * Last obtained projects resource usage information - is updated each time {@code updateInfos} method is called
	 */
	private ProjectsResourceUsage projResUsage;

	/**
	 * Time and data of the last measurement.
	 */
	private Calendar lastUpdate;

	/** Maximal number of remembered measurements before the memory is cleared. */
	private int maxMemorySize = 2500;
	/** Remembered measurements not yet retrieved. */
	private List<ResourceUsageTO> resourceUsageMemory = new LinkedList<ResourceUsageTO>();
	/** Sequence number of the next notification. */
	private long sequence = 0;

	/** Zone manager */
	private ZoneManager zoneManager;

	/**
	 * Constructor of the <code>Solaris10ResourceMonitor</code> class.
	 * 
	 * @throws JimsManagementException
	 *             if an error occurs while starting measurements or retrieving and update of initial data
	 */
	public Solaris10ResourceMonitor() throws JimsManagementException {
		logger.info("Solaris 10 resource monitor starting...");
		zoneManager = ZoneManager.getInstance();

		// A missing property yields "true", so project filtering is on by default.
		// Boolean.parseBoolean gives false for any value other than "true" in any letter case.
		String filterProjs = SolarisManagementCommons.getProperty(DEFAULT_FILTER_PROJECTS_PROP, "true");
		isFilteringProjects = Boolean.parseBoolean(filterProjs);

		// The timer must exist before initZones, because initZones ends in startMonitoring, which
		// schedules notifications on it. The registry must exist before the two filter managers
		// below are started on it.
		setupTimer();
		initZones();
		initFilterManagerRegistry();
		// start PID filter manager
		filterManagerRegistry.startSpecificProcessFilterManagerMBean(PidProcessMonitoringManager.class.getName());
		// start Project ID filter manager
		filterManagerRegistry.startSpecificProjectFilterManagerMBean(ProjectByIdMonitoringManager.class.getName());
	}

	/**
	 * Initializes zone MBeans and starts monitoring.
	 * 
	 * @throws JimsManagementException
	 *             if an error occurs while initializing MBeans
	 */
	private void initZones() throws JimsManagementException {
		logger.debug("Initializing zones MBeans...");

		if (zoneManager.isGlobalZone()) {
			logger.debug("Adding global zone mbean");
			addZoneMBean(ZoneManager.getInstance().getZoneInfo("global"));

			logger.debug("Adding local zones mbeans");
			Collection<ZoneInfo> zones = zoneManager.getZones();
			for (ZoneInfo zone : zones) {
				addZoneMBean(zone);
			}
		} else {
			ZoneInfo zinfo = zoneManager.getCurrentZone();
			addZoneMBean(zinfo);
		}
		startMonitoring();
	}

	/**
	 * Creates a monitoring MBean for the given zone and registers it in the MBean server.
	 */
	public void addZoneMBean(ZoneInfo zoneInfo) throws JimsManagementException {
		if (zoneInfo == null) {
			throw new IllegalArgumentException("zoneInfo can't be null");
		}

		String zoneName = zoneInfo.getName();
		logger.debug("Adding MBean for zone (name=" + zoneName + ")");
		// A second MBean for the same zone name is rejected, and the existing one stays in place.
		if (zoneMBeans.get(zoneName) != null) {
			logger.warn("Error: tried to add MBean for zone " + zoneName + " which already exists");
			throw new IllegalArgumentException("Zone with name=" + zoneName + " already has MBean");
		}

		ZoneMonitoring newMBean = null;
		// In the global zone every zone, local ones included, gets a GlobalZoneMonitoring, and
		// globalZoneMBean is overwritten each time.
		if (ZoneManager.getInstance().isGlobalZone()) {
			newMBean = globalZoneMBean = new GlobalZoneMonitoring(zoneInfo);
		} else {
			newMBean = new ZoneMonitoring(zoneInfo);
		}
		// The map entry is added before registration, so the updater sees the zone as soon as it
		// is put here.
		zoneMBeans.put(zoneName, newMBean);

		registerZoneMBean(newMBean);
	}

	/** Returns the monitoring MBean of the named zone, or <code>null</code> if there is none. */
	public ZoneMonitoringMBean getZoneMonitoringMBean(String zoneName) {
		return zoneMBeans.get(zoneName);
	}

	/**
	 * Registers zone MBean in MBean server
	 * 
	 * @param zoneMonitoringMBean
	 *            MBean which is registered in MbeanServer
	 * @throws JimsManagementException
	 *             if an error occurs while registering MBean
	 */
	private void registerZoneMBean(ZoneMonitoringMBean zoneMonitoringMBean) throws JimsManagementException {
		if (zoneMonitoringMBean == null) {
			logger.warn("Error: trying to register null zone MBean");
			throw new IllegalArgumentException("Can't register null in MBeanServer");
		}

		String zoneName = zoneMonitoringMBean.getZoneName();
		logger.debug("Registering MBean for zone (name=" + zoneName + ")");

		ObjectName beanName = SolarisManagementCommons.createZoneMonitoringObjectName(zoneName);
		try {
			ManagementCommons.getMBeanServer().registerMBean(zoneMonitoringMBean, beanName);
		} catch (InstanceAlreadyExistsException e) {
			String msg = "Internal error: Trying to register MBean for zone that seems to be already registered in MBean Server (name="
			        + zoneName + ")";
			logger.error(msg + e);
			throw new IllegalStateException(msg, e);
		} catch (MBeanRegistrationException e) {
			String msg = "Internal error: Couldn't register zone MBean (" + beanName + "): ";
			logger.error(msg, e);
			throw new JimsManagementException(msg, e);
		} catch (NotCompliantMBeanException e) {
			String msg = "Internal error: Zone MBean is not compliant";
			logger.error(msg + ": " + e);
			throw new JimsManagementException(msg, e);
		}
		logger.debug("Registered MBean for zone (name=" + zoneName + ")");
	}

	/**
	 * Removes the project MBeans of the named zone and unregisters its zone MBean.
	 */
	public void removeZoneMBean(String zoneName) throws JimsManagementException {
		if (zoneName == null) {
			throw new IllegalArgumentException("Zone name can't be null");
		}

		logger.debug("Removing MBean for zone (name=" + zoneName + ")");
		ZoneMonitoring zoneForRemoval = zoneMBeans.get(zoneName);

		if (zoneForRemoval == null) {
			logger.error("Error: tried to remove zone MBean that doesn't exist (name=" + zoneName + ")");
			throw new IllegalArgumentException("Zone with name=" + zoneName + " doesn't have MBean");
		}
		// remove project MBeans
		zoneForRemoval.removeProjectMBeans();

		// remove zone MBean
		try {
			ObjectName objName = SolarisManagementCommons.createZoneMonitoringObjectName(zoneName);
			ManagementCommons.getMBeanServer().unregisterMBean(objName);
		} catch (InstanceNotFoundException e) {
			String msg = "Tried to unregister zone MBean that doesn't exist (name = " + zoneName + ")";
			logger.error(msg + ": " + e);
			throw new JimsManagementException(msg, e);
		} catch (MBeanRegistrationException e) {
			String msg = "Internal error: Couldn't unregister zone MBean (name = " + zoneName + ")";
			logger.error(msg + ": " + e);
			throw new JimsManagementException(msg, e);
		}
		// remove reference to the zone MBean
		zoneMBeans.remove(zoneName);
		logger.debug("Removed MBean for zone (name=" + zoneName + ")");
	}

	/**
	 * Obtains fresh measurement data from native layer.
	 */
	private void updateInfos() {
		try {
			// update time - measurement taking start
			lastUpdate = Calendar.getInstance();

			/* get all currently running processes */
			Collection<ProcessResUsage> procs = ProcNativeOperations.getProjectInfos();

			// sum all available information about used resources by currently running processes and normalize percentages
			// if a set of currently running processes uses more than 100% of resources
			normalizePcts(procs);
			// aggregate info about processes in zones and projects
			Map<Integer, Map<Integer, List<ProcessResUsage>>> sortedProcesses = sortProcesses(procs);

			// contains project resource usages
			HashMap<String, HashMap<Integer, ResourceUsageData>> zoneProjectsRuData = new HashMap<String, HashMap<Integer, ResourceUsageData>>();

			ProjectsIPCInfo ipcDatas = new ProjectsIPCInfo();
			ProjectIpcNativeOperations.fillProjectsIpcInfo(ipcDatas);

			// The filter set stays locked across the whole zone loop, so addFilter and
			// removeFilter for projects wait until filterProjects is done. The zone map's values
			// are copied under the map's lock, so zones added or removed meanwhile don't break it.
			synchronized (projectMonitoringFilters) {
				for (ZoneMonitoring zoneMBean : new ArrayList<ZoneMonitoring>(zoneMBeans.values())) {
					int zoneId = zoneMBean.getZoneId();
					// A negative zone id marks a zone that is not running; its MBean keeps its
					// last data.
					if (zoneId < 0) {
						// currently processed zone is not running - nothing to update
						continue;
					}

					// This is null for a running zone with no measured processes, and it is passed
					// to update as it is.
					Map<Integer, List<ProcessResUsage>> sp = sortedProcesses.get(zoneId);
					// update resource usage data of the zone and it's projects
					HashMap<Integer, ResourceUsageData> projRuDatas = zoneMBean.update(sp, ipcDatas);

					String zoneName = zoneMBean.getZoneName();

					// notification must have projects matched by project filters.
					if (isFilteringProjects) {
						HashMap<Integer, ResourceUsageData> filteredProjRuDatas = filterProjects(zoneName, projRuDatas);
						// With filtering on, a zone whose projects all fail the filters is left
						// out of the result. With filtering off, every running zone is included,
						// even one with no projects.
						if (!filteredProjRuDatas.isEmpty()) {
							zoneProjectsRuData.put(zoneName, filteredProjRuDatas);
						}
					} else {
						zoneProjectsRuData.put(zoneName, projRuDatas);
					}
				}
			}
			// wrap measured information in projectResourceUsages object
			ProjectsResourceUsage projectsResUsage = new ProjectsResourceUsage(zoneProjectsRuData);

			// The process list is filtered separately from projects. With no process filters
			// registered, no process passes, so the remembered list is empty.
			rememberFilteredInfo(filterProcessInfos(procs), projectsResUsage);
		} catch (Throwable t) {
			// Throwable is caught because this runs from the timer notification. A failed
			// measurement is only logged, and the previously remembered data stays in place.
			logger.error(t.getMessage(), t);
		}
	}

	private void rememberFilteredInfo(List<ProcessResUsage> processes, ProjectsResourceUsage projects) {
		// Both fields must be set before getResourceUsageData, which reads them and throws while
		// either is null.
		filteredProcessesResUsage = processes;
		projResUsage = projects;

		try {
			ResourceUsageTO currentRU = getResourceUsageData();
			synchronized (resourceUsageMemory) {
				// When 2500 measurements are pending, the whole list is dropped before the new one
				// is added. After an overflow the list holds one entry, not the newest 2500.
				if (resourceUsageMemory.size() >= maxMemorySize) {
					logger.warn("Too many resource usage measurements remembered, replaceing oldest with new!");
					resourceUsageMemory.clear();
				}
				resourceUsageMemory.add(currentRU);
			}
		} catch (JimsManagementException e) {
			logger.error("Error occured while remembering filtered resource usage information: " + e.getMessage(), e);
		}
	}

	/**
	 * Filters measured project resources usage data (sorted by project id) with active filters ({@link #projectMonitoringFilters}
	 * ).
	 * 
	 * @param projRuDatas
	 *            measured project resource usage data sorted by zone zoneName.
	 * @return Project resource usage data filtered by project filters.
	 */
	private HashMap<Integer, ResourceUsageData> filterProjects(String zoneName,
	        Map<Integer, ResourceUsageData> projRuDatas) {
		HashMap<Integer, ResourceUsageData> filteredProjRuDatas = new HashMap<Integer, ResourceUsageData>();

		// An empty project filter set lets no project through. A project is kept as soon as one
		// filter accepts it.
		for (int projectId : projRuDatas.keySet()) {
			for (ProjectMonitoringFilter filter : projectMonitoringFilters) {

				ResourceUsageData ru = projRuDatas.get(projectId);
				if (filter.shouldStore(zoneName, projectId, ru)) {
					// only one matching filter is needed to let data pass through filtering
					filteredProjRuDatas.put(projectId, ru);
					break;
				}
			}
		}
		return filteredProjRuDatas;
	}

	/**
	 * Sends results of the resource utilization measurement as one compound JMX {@link Notification}.
	 * 
	 * @param zoneProjectsRuData
	 *            contains project utilization measurement data.
	 */
	private void sendProjectsNotification(Map<String, Map<Integer, ResourceUsageData>> zoneProjectsRuData, long timeStamp) {
		sendNotification(new ProjectResourceUsageNotification(zoneProjectsRuData, this, getSequence(), timeStamp));
	}

	/**
	 * Sends a JMX {@link Notification} message for each filtered process resource usage measurement result.
	 * 
	 * @param procs
	 *            process resourse usage measurements data.
	 */
	private void sendProcessNotifications(Collection<ProcessResUsage> procs, long timeStamp) {
		Collection<ProcessResUsage> filteredProcesses = filterProcessInfos(procs);
		for (ProcessResUsage procResInfo : filteredProcesses) {
			sendNotification(new ProcessResourceUsageNotification(procResInfo, this, getSequence(), timeStamp));
		}
	}

	/**
	 * Sorts process resource usage measurement data by zones and then by projects inside the zone.
	 * 
	 * @param procs
	 *            data to be sorted.
	 * @return sorted process resource usage data.
	 */
	private static Map<Integer, Map<Integer, List<ProcessResUsage>>> sortProcesses(Collection<ProcessResUsage> procs) {
		Map<Integer, Map<Integer, List<ProcessResUsage>>> sortedProcesses = new HashMap<Integer, Map<Integer, List<ProcessResUsage>>>();
		for (ProcessResUsage proc : procs) {
			// The int ids are boxed for lookup and for insertion alike, so equal ids land on the
			// same key. Every process is placed once, under its zone and then its project.
			Map<Integer, List<ProcessResUsage>> zoneLevelMap = sortedProcesses.get(proc.getZoneId());
			if (zoneLevelMap == null) {
				zoneLevelMap = new HashMap<Integer, List<ProcessResUsage>>();
				sortedProcesses.put(proc.getZoneId(), zoneLevelMap);
			}
			List<ProcessResUsage> projectProcsLevelList = zoneLevelMap.get(proc.getProjectId());
			if (projectProcsLevelList == null) {
				projectProcsLevelList = new ArrayList<ProcessResUsage>();
				zoneLevelMap.put(proc.getProjectId(), projectProcsLevelList);
			}
			projectProcsLevelList.add(proc);
		}
		return sortedProcesses;
	}

	/**
	 * If summary of utilization >= 100% then all percentage is normalized afterwards by dividing values by sum.
	 * 
	 * @param processes
	 *            process resource usage measurements to be normalized.
	 */
	private static void normalizePcts(Collection<ProcessResUsage> processes) {
		double cpuSum = 0;
		double memSum = 0;
		for (ProcessResUsage proc : processes) {
			cpuSum += proc.getPctCpu();
			memSum += proc.getPctMem();
		}

		// CPU and memory are checked separately, and only a sum of 100 or more triggers
		// normalization. For example, processes at 60, 50 and 40 % CPU sum to 150 and are
		// normalized with that sum, while a sum of 99.9 leaves every value unchanged.
		boolean updateCpu = cpuSum >= 100.0;
		boolean updateMem = memSum >= 100.0;

		for (ProcessResUsage proc : processes) {
			if (updateCpu) {
				proc.normalizeCpu(cpuSum);
			}
			if (updateMem) {
				proc.normalizeMem(memSum);
			}
		}
	}

	/**
	 * @see org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean#getMeasurementsInterval()
	 */
	public long getMeasurementsInterval() {
		return measurementInterval;
	}

	/**
	 * @see org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean#setMeasurementsInterval(long)
	 */
	public void setMeasurementsInterval(long millis) {
		logger.debug("Setting measurements interval = " + millis + "ms");
		// The minimum of 1000 ms itself is accepted. A smaller value throws and leaves the current
		// interval unchanged.
		if (millis < MEASUREMENT_INTERVAL_MIN) {
			logger.debug("Tried to set measurements interval lower than allowed (" + millis + ")");
			throw new IllegalArgumentException("Interval is smaller than minimal (" + millis + "<"
			        + MEASUREMENT_INTERVAL_MIN + ")");
		}

		measurementInterval = millis;

		logger.info("Measurement interval set to " + millis + "ms");

		// While monitoring, the running schedule is replaced at once. Otherwise the new value
		// takes effect at the next startMonitoring.
		if (isMonitoring()) {
			setupMeasurementNotifications();
		}
	}

	/**
	 * @see org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean#startMonitoring()
	 */
	public void startMonitoring() {
		logger.debug("Starting resource usage monitoring...");

		// The constructor already starts monitoring, so this throws until stopMonitoring has been
		// called.
		if (isMonitoring) {
			String msg = "Projects monitoring is already started";
			logger.warn(msg);
			throw new IllegalStateException(msg);
		}

		// Notifications are scheduled before the listeners are added and the flag is set.
		setupMeasurementNotifications();

		// add this object as zone listener
		ZoneManager.getInstance().addZoneListener(this);
		try {
			ProjectManager.getInstance().addProjectListener(this);
		} catch (JimsManagementException e) {
			// A failure to register for project events is only logged, and monitoring still counts
			// as started.
			logger.error("Couldn't get ProjectManager instance to register for notifications");
		}

		isMonitoring = true;
		logger.info("Started monitoring resource usage");
	}

	/**
	 * @see org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean#stopMonitoring()
	 */
	public void stopMonitoring() {
		logger.debug("Stoping resource usage monitoring...");

		if (!isMonitoring) {
			String msg = "Projects monitoring is not started";
			logger.warn(msg);
			throw new IllegalStateException(msg);
		}

		// Only the scheduled notifications are removed; the Timer stays started and registered for
		// a later restart.
		timer.removeAllNotifications();

		// remove this object from zone listeners
		ZoneManager.getInstance().removeZoneListener(this);
		try {
			ProjectManager.getInstance().removeProjectListener(this);
		} catch (JimsManagementException e) {
			logger.error("Couldn't get ProjectManager instance to unregister for notifications");
		}

		isMonitoring = false;
		logger.info("Stopped monitoring resource usage");
	}

	/**
	 * @see org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean#isMonitoring()
	 */
	public boolean isMonitoring() {
		return isMonitoring;
	}

	@Override
	public ResourceUsageTO getResourceUsageData() throws JimsManagementException {
		// if there was no measurement yet, these are null
		if (filteredProcessesResUsage == null) {
			throw new JimsManagementException("Monitoring information about (filtered) processes is null");
		}
		if (projResUsage == null) {
			throw new JimsManagementException("Monitoring information about projects is null");
		}

		String hostName = NetworkUtils.getLocalHostName();
		return new ResourceUsageTO(projResUsage, filteredProcessesResUsage, hostName, lastUpdate.getTimeInMillis());
	}

	@Override
	public List<ResourceUsageTO> getResourceUsageDatas() {
		List<ResourceUsageTO> result = new LinkedList<ResourceUsageTO>();
		// The copy and the clear happen under the same lock that rememberFilteredInfo uses. Each
		// remembered measurement is therefore returned by exactly one call, and none added in
		// between is lost.
		synchronized (resourceUsageMemory) {
			result.addAll(resourceUsageMemory);
			logger.debug("GW is retrieving resource usage measurements, they'll be removed from measurements memory...");
			resourceUsageMemory.clear();
		}
		return result;
	}

	/**
	 * Invoked when a {@link Notification} is emitted by timer.
	 * <p>
	 * Handles {@link TimerNotification} messages sent by timer to collect measurement information.
	 * 
	 * @param notification
	 *            {@link Notification} from {@link Timer} that signals that measurement data should be collected.
	 * @param handback
	 *            object provided at registration to receive {@link Notification} messages from {@link #timer}.
	 */
	public void handleNotification(Notification notification, Object handback) {
		logger.debug("Received notification" + notification);

		// The timer listener is added with no filter and handback this, so any notification the
		// timer emits arrives here. Only TimerNotification triggers a measurement.
		if (notification instanceof TimerNotification) {
			updateInfos();
		}
	}

	/**
	 * Sets up a timer service that is used for periodical measurements.
	 * 
	 * @throws JimsManagementException
	 *             if an error occurs while initializing MBeans
	 */
	private void setupTimer() throws JimsManagementException {
		logger.debug("Setting up Timer MBean...");

		try {
			// The Timer is registered before it is started. The listener is added through the
			// MBean server by ObjectName, so the server dispatches the timer's notifications to
			// this object.
			ObjectName timerObjName = new ObjectName("solaris10.monitoring:class=Timer");
			timer = new Timer();
			MBeanServer mbServer = ManagementCommons.getMBeanServer();
			mbServer.registerMBean(timer, timerObjName);
			timer.start();
			mbServer.addNotificationListener(timerObjName, this, null, this);
		} catch (Exception e) {
			logger.error("Error while initializing Timer MBean", e);
			throw new JimsManagementException("Couldn't setup timer service for project monitoring", e);
		}
		logger.debug("Timer MBean was set up");
	}

	/**
	 * Replaces old with new (just set) timer notifications for measurements.
	 */
	private void setupMeasurementNotifications() {

		// remove old notifications
		timer.removeAllNotifications();

		// add new one
		timer.addNotification("Timer", "Timer", "", new Date(System.currentTimeMillis() + 3000),
		        measurementInterval);
	}

	/**
	 * Notification handler for the zone events sent by {@link ZoneManager}. Adds or removes managable zone objects when a
	 * zone is added or removed, respectively.
	 * 
	 * @param event
	 *            zone event for which notifications are sent.
	 */
	public void handleZoneEvent(ZoneEvent event) {
		if (event instanceof ZoneAddedEvent) {
			logger.debug("Notification: Zone added: " + event.getZone().getName());
			// add new zone
			try {
				addZoneMBean(event.getZone());
			} catch (JimsManagementException jme) {
				logger.error("Zone added notification: Couldn't add " + event.getZone().getName() + " zone MBean", jme);
			}
		} else if (event instanceof ZoneRemovedEvent) {
			if (logger.isDebugEnabled()) {
				logger.debug("Notification: Zone removed: " + event.getZone().getName());
			}
			// remove zone
			try {
				removeZoneMBean(event.getZone().getName());
			} catch (JimsManagementException jme) {
				logger.error("Zone removed notification: Couldn't remove " + event.getZone().getName() + " zone MBean", jme);
			}
		} else if (event instanceof ZoneStateChangedEvent) {
			String state = event.getZone().getState();
			if (logger.isDebugEnabled()) {
				logger.debug("Notification: Zone " + event.getZone().getName() + " state changed to " + state);
			}
			// A state change for a zone without an MBean is ignored. Entering "running" refreshes
			// the zone's info. Any other state removes its project MBeans while the zone MBean
			// itself stays registered.
			ZoneMonitoring mbean = zoneMBeans.get(event.getZone().getName());
			if (mbean != null) {
				if (ZoneInfo.ZONE_RUNNING.equals(state)) {
					try {
						mbean.updateZoneInfo(event.getZone());
					} catch (JimsManagementException e) {
						logger.error("Error while initializing projects in zone " + event.getZone().getName(), e);
					}
				} else {
					mbean.removeProjectMBeans();
				}
			}
		}
	}

	/**
	 * Notification handler for the project events sent by {@link ProjectManager}. Adds or removes managable project objects
	 * when a project is added or removed, respectively.
	 * 
	 * @param event
	 *            project event for which notifications are sent.
	 */
	public void handleProjectEvent(ProjectEvent event) {
		String zoneName = event.getProject().getZoneName();
		// The zone MBean is looked up by the project's zone name before the event type is checked;
		// the event of a zone without one is ignored.
		ZoneMonitoring mbean = zoneMBeans.get(zoneName);
		if (mbean == null) {
			return;
		}
		if (event instanceof ProjectRemovedEvent) {
			logger.debug("Notification: Project " + event.getProject().getName() + " removed from zone " + zoneName);
			// remove project
			try {
				mbean.removeProject(event.getProject());
			} catch (JimsManagementException e) {
				logger.error("Couldn't remove project: " + event.getProject().getName() + " in zone " + zoneName);
			}
		} else if (event instanceof ProjectAddedEvent) {
			logger.debug("Notification: Project " + event.getProject().getName() + " added to zone " + zoneName);
			// add project
			try {
				mbean.addProjectMBean(event.getProject());
			} catch (JimsManagementException e) {
				logger.error("Couldn't add project: " + event.getProject().getName() + " in zone " + zoneName);
			}
		}
	}

	/**
	 * Applies registered process filters on the currently metered process info. If a process info matches to at least one
	 * of the registered filters, it is added to the list of the filtered processes and this list is returned - otherwise
	 * (if the list of the registered process filters is empty) an empty list is retuned.
	 * 
	 * @param procResUsages
	 *            unfiltered process info
	 * @return new list containing process info that matches to at least one of the registered filters.
	 */
	private List<ProcessResUsage> filterProcessInfos(Collection<ProcessResUsage> procResUsages) {
		List<ProcessResUsage> result = new LinkedList<ProcessResUsage>();
		// The result is a new list, and the input collection is not changed.
		for (ProcessResUsage proc : procResUsages) {
			if (runFilters(proc)) {
				result.add(proc);
			}
		}
		return result;
	}

	/**
	 * Applies process filters on a process info. If at least one of the filters passes, then <code>true</code> is
	 * returned - otherwise <code>false</code>.
	 * 
	 * @param proc
	 *            to be filtered.
	 * @return <code>true</code> if at least one filter has passed; <code>false</code> otherwise.
	 */
	private boolean runFilters(ProcessResUsage proc) {
		// The lock is taken once per process, so filters may be added or removed between processes
		// of the same measurement.
		synchronized (procMonitoringFilters) {
			for (ProcessMonitoringFilter filter : procMonitoringFilters) {
				if (filter.shouldStore(proc)) {
					// only one matching filter is needed to let process through the filter
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @see org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean#addFilter(org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.ProcessMonitoringFilter)
	 */
	public boolean addFilter(ProcessMonitoringFilter filter) {
		logger.debug("Current process filters: " + procMonitoringFilters);
		logger.info("Adding process monitoring filter: " + filter);
		synchronized (procMonitoringFilters) {
			return procMonitoringFilters.add(filter);
		}
	}

	/**
	 * @see org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean#removeFilter(org.zaldeto.modules.solaris.solaris10.mbeans.monitoringFilters.processFiltering.ProcessMonitoringFilter)
	 */
	public boolean removeFilter(ProcessMonitoringFilter filter) {
		logger.debug("Current process filters: " + procMonitoringFilters);
		logger.info("Removing process monitoring filter: " + filter);
		synchronized (procMonitoringFilters) {
			return procMonitoringFilters.remove(filter);
		}
	}

	public String[] getProcessFiltersInfo() {
		synchronized (procMonitoringFilters) {
			String[] desc = new String[procMonitoringFilters.size()];
			int i = 0;
			for (ProcessMonitoringFilter procMonitoringFilter : procMonitoringFilters) {
				desc[i++] = procMonitoringFilter.getInfo();
			}
			return desc;
		}
	}

	public ProcessMonitoringFilter[] getProcessFilters() {
		synchronized (procMonitoringFilters) {
			return procMonitoringFilters.toArray(new ProcessMonitoringFilter[0]);
		}
	}

	public boolean addFilter(ProjectMonitoringFilter filter) {
		logger.debug("Current project filters: " + projectMonitoringFilters);
		logger.info("Adding project monitoring filter: " + filter);
		synchronized (projectMonitoringFilters) {
			return projectMonitoringFilters.add(filter);
		}
	}

	public boolean removeFilter(ProjectMonitoringFilter filter) {
		logger.debug("Current project filters: " + projectMonitoringFilters);
		logger.info("Removing project monitoring filter: " + filter);
		synchronized (projectMonitoringFilters) {
			return projectMonitoringFilters.remove(filter);
		}
	}

	public String[] getProjectFiltersInfo() {
		synchronized (projectMonitoringFilters) {
			String[] desc = new String[projectMonitoringFilters.size()];
			int i = 0;
			for (ProjectMonitoringFilter projectMonitoringFilter : projectMonitoringFilters) {
				desc[i++] = projectMonitoringFilter.getInfo();
			}
			return desc;
		}
	}

	public ProjectMonitoringFilter[] getProjectFilters() {
		synchronized (projectMonitoringFilters) {
			return projectMonitoringFilters.toArray(new ProjectMonitoringFilter[0]);
		}
	}

	/**
	 * Initializes {@link #filterManagerRegistry} and registers it in MBeanServer.
	 * 
	 * @throws JimsManagementException
	 *             if instance of {@link MonitoringFilterManagersRegistry} couldn't be created successfully
	 */
	private void initFilterManagerRegistry() throws JimsManagementException {
		filterManagerRegistry = new MonitoringFilterManagersRegistry();

		String filterMgrRegistryMBeanName = "solaris10.monitoring:name=MonitoringFilterManagersRegistry";
		ObjectName filterMgrRegistryON = null;
		try {
			// Any failure to build the registry's ObjectName is wrapped in
			// JimsManagementException.
			filterMgrRegistryON = new ObjectName(filterMgrRegistryMBeanName);
		} catch (MalformedObjectNameException e) {
			String msg = "Internal error: filter manager registry MBean object name (" + filterMgrRegistryMBeanName
			        + ") is malformed: " + e.getMessage();
			logger.error(msg, e);
			throw new JimsManagementException(msg, e);
		} catch (NullPointerException e) {
			String msg = "Internal error: filter manager registry MBean name (" + filterMgrRegistryMBeanName
			        + ") is null: " + e.getMessage();
			logger.error(msg, e);
			throw new JimsManagementException(msg, e);
		}

		MBeanServer mbs = ManagementCommons.getMBeanServer();

		try {
			// The registry is registered under a fixed name, so a second monitor in the same MBean
			// server fails here with InstanceAlreadyExistsException.
			mbs.registerMBean(filterManagerRegistry, filterMgrRegistryON);
		} catch (InstanceAlreadyExistsException e) {
			String msg = filterMgrRegistryMBeanName + " filter manager registry MBean instance already registered in MBeanServer: " + e.getMessage();
			logger.error(msg, e);
			throw new JimsManagementException(msg, e);
		} catch (MBeanRegistrationException e) {
			String msg = filterMgrRegistryMBeanName + " filter manager registry couldn't be registered in MBeanServer: " + e.getMessage();
			logger.error(msg, e);
			throw new JimsManagementException(msg, e);
		} catch (NotCompliantMBeanException e) {
			String msg = filterMgrRegistryMBeanName + " is not compliant MBean: " + e.getMessage();
			logger.error(msg, e);
			throw new JimsManagementException(msg, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean#isFilteringProjects
	 */
	public boolean isFilteringProjects() {
		return isFilteringProjects;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.zaldeto.modules.solaris.solaris10.mbeans.Solaris10ResourceMonitorMBean
	 * #setFilteringProjects(boolean)
	 */
	public void setFilteringProjects(boolean isFilteringProjects) {
		this.isFilteringProjects = isFilteringProjects;
	}

	/** Returns the next notification sequence number. */
	private long getSequence() {
		// Synchronizing on this gives each concurrent sender a distinct, increasing number,
		// starting at 0.
		synchronized (this) {
			return sequence++;
		}
	}

	/**
	 * Stops measurements. Invoked if there is no reference to this object.
	 */
	@Override
	protected void finalize() {
		stopMonitoring();
	}

	/**
	 * Notification sent when new resource measurements for a single process is taken.
	 */
	public static class ProcessResourceUsageNotification extends Notification {
		/**
		 * Process resource usage information
		 */
		private ProcessResUsage procResUsage;

		/**
		 * Notification constructor.
		 * 
		 * @param procResUsage
		 *            resource usage information about the single process.
		 * @param source
		 *            source of the notification.
		 * @param sequence
		 *            sequence number of the notification.
		 * @param timeStamp
		 *            time of notification dispatch.
		 */
		private ProcessResourceUsageNotification(ProcessResUsage procResUsage, Solaris10ResourceMonitor source,
		        long sequence, long timeStamp) {
			// The Notification constructor must be called first, so null is rejected only after
			// it. The null check still keeps getProcessResourceUsage from ever returning null.
			super("ProcessResourceUsageNotification", source, sequence, timeStamp);

			if (procResUsage == null) {
				throw new IllegalArgumentException("Process resource usage information can't be null");
			}
			this.procResUsage = procResUsage;
		}

		/**
		 * Returns resource usage information about the process.
		 * 
		 * @return resource usage information about the process.
		 */
		public ProcessResUsage getProcessResourceUsage() {
			return procResUsage;
		}
	}

	/**
	 * Notification sent when new resource measurements for the whole projects in the system are taken. See
	 * {@link ProcessResourceUsageNotification}.
	 */
	public static class ProjectResourceUsageNotification extends Notification {
		/**
		 * Projects resource usage information.
		 */
		private Map<String, Map<Integer, ResourceUsageData>> projResUsages;

		/**
		 * Notification constructor.
		 * 
		 * @param projResUsages
		 *            resource usage information about all filtered projects in the system.
		 * @param source
		 *            source of the notification.
		 * @param sequence
		 *            sequence number of the notification.
		 * @param timeStamp
		 *            time of notification dispatch.
		 */
		private ProjectResourceUsageNotification(Map<String, Map<Integer, ResourceUsageData>> projResUsages,
		        Solaris10ResourceMonitor source, long sequence, long timeStamp) {
			// The map is stored as given. Callers see any later change to it.
			super("ProjectResourceUsageNotification", source, sequence, timeStamp);

			if (projResUsages == null) {
				throw new IllegalArgumentException("Projects resource usage information can't be null");
			}
			this.projResUsages = projResUsages;
		}

		/**
		 * Returns resource usage information about all projects in the system.
		 * 
		 * @return resource usage information about all projects in the system.
		 */
		public Map<String, Map<Integer, ResourceUsageData>> getProcessResourceUsage() {
			return projResUsages;
		}
	}

	public static void main(String[] args) {
		// create and start the mbean server
		MBeanServer mbs = MBeanServerFactory.createMBeanServer();

		String host = null;
		try {
			host = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e1) {
			throw new RuntimeException("Could not retrieve localhost address");
		}
		int port = 9600;
		// The RMI registry is created on the same port that appears in the URL, so the connector's
		// JNDI name binds in it.
		String url = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jimstest";
		System.out.println(url);
		try {
			LocateRegistry.createRegistry(port);
			JMXServiceURL jmxUrl = new JMXServiceURL(url);

			// A failure to start the connector is only printed; the monitor is still created and
			// registered locally.
			JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(jmxUrl, null, mbs);
			cs.start();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// create the bean and its name
		ObjectName beanName = null;
		try {
			beanName = new ObjectName("test:id=testSolarisResourceMonitor");
		} catch (MalformedObjectNameException e1) {
			e1.printStackTrace();
			System.exit(1);
		} catch (NullPointerException e1) {
			e1.printStackTrace();
			System.exit(1);
		}

		try {
			// Constructing the monitor starts measurements and registers its Timer, zone and
			// filter registry MBeans. A failure there ends the process with status 1.
			mbs.registerMBean(new Solaris10ResourceMonitor(), beanName);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

}
