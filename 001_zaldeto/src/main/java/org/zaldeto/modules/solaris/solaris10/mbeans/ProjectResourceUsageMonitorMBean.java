package org.zaldeto.modules.solaris.solaris10.mbeans;

/**
 * Management interface of the resource usage of one project in one zone, as of the last measurement.
 */
public interface ProjectResourceUsageMonitorMBean {

	/** @return id of the project */
	int getProjectId();

	/** @return name of the project */
	String getProjectName();

	/** @return comment of the project */
	String getComment();

	/** @return name of the project's zone */
	String getZoneName();

	/** @return id of the project's zone */
	int getZoneId();

	/** @return number of the project's processes */
	int getProcs();

	/** @return number of the project's lwps */
	int getLwps();

	/** @return number of the project's lwps, zombies included */
	int getTotalLwps();

	/** @return resident set size of the project's processes */
	double getRss();

	/** @return virtual size of the project's processes */
	double getSize();

	/** @return heap size of the project's processes */
	double getHeapSize();

	/** @return stack size of the project's processes */
	double getStackSize();

	/** @return major page faults of the project's processes */
	long getMajorPageFaults();

	/** @return minor page faults of the project's processes */
	long getMinorPageFaults();

	/** @return messages received by the project's processes */
	long getReceivedMessages();

	/** @return messages sent by the project's processes */
	long getSentMessages();

	/** @return swaps of the project's processes */
	long getSwaps();

	/** @return CPU usage of the project in percent */
	double getPercentageCpuUsage();

	/** @return memory usage of the project in percent */
	double getPercentageMemoryUsage();

	/** @return CPU usage of the project's whole zone in percent */
	double getZonePercentageCpuUsage();

	/** @return system CPU time of the project's processes */
	double getSystemTime();

	/** @return user CPU time of the project's processes */
	double getUserTime();

	/** @return CPU wait time of the project's processes */
	double getWaitCpuTime();

	/** @return number of the project's message queues */
	int getMessageQueueIds();

	/** @return bytes currently in the project's message queues */
	double getCurrentMessageQueueBytes();

	/** @return maximal bytes of the project's message queues */
	double getMaxMessageQueueBytes();

	/** @return number of messages in the project's message queues */
	double getNumberOfMessages();

	/** @return number of the project's semaphore sets */
	int getSemaphoreIds();

	/** @return number of the project's semaphores */
	int getSemaphores();

	/** @return number of the project's shared memory segments */
	int getSharedMemoryIds();

	/** @return bytes of the project's shared memory segments */
	double getSharedMemoryBytes();
}
