package org.zaldeto.model.solaris;

import java.io.Serializable;

/**
 * Usage of one CPU over the last sampling interval, in whole percent (0..100).
 */
public class CpuState implements Serializable {

    private final int cpuId;

    private final int cpuUsage;

    public CpuState(int cpuId, int cpuUsage) {
        this.cpuId = cpuId;
        this.cpuUsage = cpuUsage;
    }

    public int getCpuId() {
        return cpuId;
    }

    public int getCpuUsage() {
        return cpuUsage;
    }

    @Override
    public String toString() {
        return "cpuId=" + cpuId + ",cpuUsage=" + cpuUsage;
    }
}
