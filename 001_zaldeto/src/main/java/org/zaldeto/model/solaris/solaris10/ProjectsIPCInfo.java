package org.zaldeto.model.solaris.solaris10;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * IPC use of all projects of the system, keyed by zone id and project id.
 */
public class ProjectsIPCInfo implements Serializable {

    private final Map<Integer, Map<Integer, ProjectIPCInfo>> ipcInfos = new HashMap<Integer, Map<Integer, ProjectIPCInfo>>();

    public ProjectsIPCInfo() {
    }

    /**
     * Returns null when no IPC object of that project in that zone was recorded.
     */
    public ProjectIPCInfo getProjectIPCInfo(int zoneId, int projectId) {
        Map<Integer, ProjectIPCInfo> zoneInfos = ipcInfos.get(zoneId);
        return zoneInfos == null ? null : zoneInfos.get(projectId);
    }

    /**
     * Returns the entry of that project in that zone, adding an all-zero one first if missing.
     */
    public ProjectIPCInfo getOrCreateProjectIPCInfo(int zoneId, int projectId) {
        return ipcInfos.computeIfAbsent(zoneId, k -> new HashMap<Integer, ProjectIPCInfo>())
                .computeIfAbsent(projectId, k -> new ProjectIPCInfo());
    }
}
