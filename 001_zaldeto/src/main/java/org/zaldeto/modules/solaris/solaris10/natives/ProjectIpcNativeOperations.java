package org.zaldeto.modules.solaris.solaris10.natives;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.model.solaris.solaris10.ProjectsIPCInfo;
import org.zaldeto.modules.solaris.solaris10.helpers.ProjectManager;

/**
 * Reads the System V IPC objects of the host through ipcs and sums them per zone and project.
 */
public class ProjectIpcNativeOperations {

    private static final Logger logger = Logger.getLogger(ProjectIpcNativeOperations.class);

    /**
     * Adds every message queue, shared memory segment and semaphore set that ipcs lists to the
     * entry of its zone and project. Objects whose zone isn't running or whose project is unknown
     * are skipped.
     *
     * @throws JimsManagementException if ipcs fails or a line can't be read
     */
    public static void fillProjectsIpcInfo(ProjectsIPCInfo info) throws JimsManagementException {
        Map<String, Integer> zoneIds = new HashMap<String, Integer>();
        Map<String, Integer> projectIds = new HashMap<String, Integer>();
        for (String line : CommandRunner.run("ipcs", "-a", "-J", "-Z")) {
            String[] f = line.trim().split("\\s+");
            String type = f[0];
            if (!(type.equals("q") && f.length >= 18 || type.equals("m") && f.length >= 18
                    || type.equals("s") && f.length >= 13))
                continue;
            // PROJECT and ZONE are the last two columns of every layout
            String zone = f[f.length - 1];
            String project = f[f.length - 2];
            Integer zoneId = zoneIds.get(zone);
            if (zoneId == null) {
                zoneId = ZoneNativeOperations.getZoneIdByName(zone);
                zoneIds.put(zone, zoneId);
            }
            if (zoneId < 0)
                continue;
            String key = zone + ":" + project;
            Integer projectId = projectIds.get(key);
            if (projectId == null) {
                ProjectInfo projectInfo = ProjectManager.getInstance().getProjectInfo(project, zone);
                projectId = projectInfo == null ? -1 : projectInfo.getId();
                projectIds.put(key, projectId);
            }
            if (projectId < 0) {
                logger.debug("Skipping IPC object of unknown project " + project + " in zone " + zone);
                continue;
            }
            try {
                if (type.equals("q")) {
                    info.getOrCreateProjectIPCInfo(zoneId, projectId).addMessageQueue(
                            Double.parseDouble(f[8]), Double.parseDouble(f[10]), Double.parseDouble(f[9]));
                } else if (type.equals("m")) {
                    info.getOrCreateProjectIPCInfo(zoneId, projectId).addSharedMemory(Double.parseDouble(f[9]));
                } else {
                    info.getOrCreateProjectIPCInfo(zoneId, projectId).addSemaphoreSet(Integer.parseInt(f[8]));
                }
            } catch (NumberFormatException e) {
                String msg = "Unexpected ipcs line: " + line;
                logger.error(msg, e);
                throw new JimsManagementException(msg, e);
            }
        }
    }
}
