/*
 * Bundles one collection snapshot for a host: project-level usage, per-process usage, the host
 * name and the time the metrics were taken. It only carries data; setters store and getters return
 * the given references as they are. toString summarizes the processes by count rather than listing
 * them.
 */
package org.zaldeto.model.solaris.solaris10;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ResourceUsageTO", namespace = "org.zaldeto.model.solaris.solaris10")
public class ResourceUsageTO implements Serializable {

    /**
     * Time of collecting resource usage metrics
     */
    private long timeStamp;

    /**
     * Resource usage of the projects on the system.
     */
    private ProjectsResourceUsage projectsResUsgData;

    /**
     * Resource usage of the collected processes.
     */
    private List<ProcessResUsage> processesResUsgData;

    /**
     * Host name where resource usage metrics were taken from
     */
    private String hostName;

    public ResourceUsageTO() {
    }

    /**
     * The name list follows the parameter order, not the order of the assignments below.
     */
    @ConstructorProperties({"projectsResUsgData", "processesResUsgData", "hostName", "timeStamp"})
    public ResourceUsageTO(ProjectsResourceUsage projectsResUsgData, List<ProcessResUsage> processesResUsgData,
                           String hostName, long timeStamp) {
        this.projectsResUsgData = projectsResUsgData;
        this.processesResUsgData = processesResUsgData;
        this.timeStamp = timeStamp;
        this.hostName = hostName;
    }

    public void setProjectsResUsgData(final ProjectsResourceUsage projectsResUsgData) {
        this.projectsResUsgData = projectsResUsgData;
    }

    public void setProcessesResUsgData(final List<ProcessResUsage> processesResUsgData) {
        this.processesResUsgData = processesResUsgData;
    }

    public List<ProcessResUsage> getProcessesResUsgData() {
        return processesResUsgData;
    }

    public ProjectsResourceUsage getProjectsResUsgData() {
        return projectsResUsgData;
    }

    public void setTimeStamp(final long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setHostName(final String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    @Override
    public String toString() {
        StringBuffer ret = new StringBuffer();
        // The class extends Object directly, so this prefix is Object's class-name@hash form.
        ret.append(super.toString()).append(": ");
        // The no-arg constructor leaves processesResUsgData null, which counts as no processes.
        ret.append("number of processes=").append(processesResUsgData == null ? 0 : processesResUsgData.size());
        ret.append(",hostName=").append(hostName);
        ret.append(",timeStamp=").append(timeStamp);

        return ret.toString();
    }
}
