package org.zaldeto.model.solaris.solaris10;

/**
 * Resource usage of one process. The measured values are set through the setters of
 * ResourceUsageData; this class adds the process, zone and project ids.
 */
public class ProcessResUsage extends ResourceUsageData {

    private int id;

    private int zoneId;

    private int projectId;

    public ProcessResUsage() {
    }

    public ProcessResUsage(int id, int zoneId, int projectId) {
        this.id = id;
        this.zoneId = zoneId;
        this.projectId = projectId;
    }

    /**
     * The process id (pid).
     */
    public int getId() {
        return id;
    }

    public int getZoneId() {
        return zoneId;
    }

    public int getProjectId() {
        return projectId;
    }

    /**
     * Scales pctCpu by 100/sum, so that processes whose values sum to sum then sum to 100.
     */
    public void normalizeCpu(double sum) {
        pctCpu = pctCpu * 100 / sum;
    }

    /**
     * Scales pctMem by 100/sum, as normalizeCpu does for pctCpu.
     */
    public void normalizeMem(double sum) {
        pctMem = pctMem * 100 / sum;
    }

    @Override
    public String toString() {
        return "id=" + id + ",zoneId=" + zoneId + ",projectId=" + projectId + super.toString();
    }
}
