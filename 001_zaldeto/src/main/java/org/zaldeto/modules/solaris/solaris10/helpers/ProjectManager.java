package org.zaldeto.modules.solaris.solaris10.helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.model.solaris.solaris10.ZoneInfo;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ProjectAddedEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ProjectEvent;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ProjectListener;
import org.zaldeto.modules.solaris.solaris10.helpers.events.ProjectRemovedEvent;

/**
 * Projects of the zones, read from and written to their project files (lines
 * name:id:comment:users:groups:attributes). Remembers the projects of each zone it checked, and
 * tells its listeners when projects join or leave them.
 */
public class ProjectManager {

    private static final Logger logger = Logger.getLogger(ProjectManager.class);

    /** Name of the property giving the Solaris root the project files are under. */
    private static final String SOLARIS_ROOT_PROP = "jims.agent.solaris.root";

    private static final ProjectManager instance = new ProjectManager();

    /** Projects per zone name as at the last check, kept in step by create, remove and modify. */
    private final Map<String, List<ProjectInfo>> knownProjects = new HashMap<String, List<ProjectInfo>>();

    private final List<ProjectListener> listeners = new CopyOnWriteArrayList<ProjectListener>();

    private ProjectManager() {
    }

    /**
     * @return the single project manager
     */
    public static ProjectManager getInstance() throws JimsManagementException {
        return instance;
    }

    /**
     * @return the projects of the zone's project file
     */
    public synchronized List<ProjectInfo> getProjects(String zoneName) throws JimsManagementException {
        List<ProjectInfo> projects = new ArrayList<ProjectInfo>();
        for (String line : readLines(zoneName)) {
            ProjectInfo project = parse(line, zoneName);
            if (project != null)
                projects.add(project);
        }
        return projects;
    }

    /**
     * @return the named project of the zone, or null when there is none
     */
    public synchronized ProjectInfo getProjectInfo(String name, String zoneName) throws JimsManagementException {
        for (ProjectInfo project : getProjects(zoneName)) {
            if (project.getName().equals(name))
                return project;
        }
        return null;
    }

    /**
     * Appends the project to the project file of its zone.
     *
     * @return the project as written
     * @throws JimsManagementException if the name is empty or the zone has a project of that name or id
     */
    public synchronized ProjectInfo createProject(ProjectInfo projectInfo) throws JimsManagementException {
        String zoneName = projectInfo.getZoneName();
        if (projectInfo.getName() == null || projectInfo.getName().isEmpty())
            throw new JimsManagementException("Project name can't be empty");
        List<String> lines = readLines(zoneName);
        for (String line : lines) {
            ProjectInfo project = parse(line, zoneName);
            if (project != null && (project.getName().equals(projectInfo.getName())
                    || project.getId() == projectInfo.getId()))
                throw new JimsManagementException("Project " + project.getName() + " with id " + project.getId()
                        + " already exists in zone " + zoneName);
        }
        String line = format(projectInfo);
        lines.add(line);
        writeLines(zoneName, lines);
        ProjectInfo written = parse(line, zoneName);
        logger.info("Created project " + written);
        List<ProjectInfo> known = knownProjects.get(zoneName);
        if (known != null) {
            known.add(written);
            fire(new ProjectAddedEvent(written));
        }
        return written;
    }

    /**
     * Removes the project of that name from the project file of its zone.
     *
     * @throws JimsManagementException if the zone has no such project
     */
    public synchronized void removeProject(ProjectInfo projectInfo) throws JimsManagementException {
        replace(projectInfo, null);
        List<ProjectInfo> known = knownProjects.get(projectInfo.getZoneName());
        ProjectInfo removed = known == null ? null : findByName(known, projectInfo.getName());
        if (removed != null) {
            known.remove(removed);
            fire(new ProjectRemovedEvent(removed));
        }
    }

    /**
     * Rewrites the line of the project of that name in the project file of its zone.
     *
     * @throws JimsManagementException if the zone has no such project
     */
    public synchronized void modifyProject(ProjectInfo projectInfo) throws JimsManagementException {
        String line = format(projectInfo);
        replace(projectInfo, line);
        List<ProjectInfo> known = knownProjects.get(projectInfo.getZoneName());
        ProjectInfo old = known == null ? null : findByName(known, projectInfo.getName());
        if (old != null)
            known.set(known.indexOf(old), parse(line, projectInfo.getZoneName()));
    }

    /**
     * Compares the zone's project file with the projects known from the previous call (none at the
     * first call) and from then on knows the file's projects.
     */
    public synchronized ZoneProjectsModifyInformation checkZoneProjectsModification(ZoneInfo zone)
            throws JimsManagementException {
        List<ProjectInfo> current = getProjects(zone.getName());
        Map<String, ProjectInfo> old = new LinkedHashMap<String, ProjectInfo>();
        List<ProjectInfo> known = knownProjects.get(zone.getName());
        if (known != null) {
            for (ProjectInfo project : known)
                old.put(project.getName(), project);
        }
        ZoneProjectsModifyInformation info = new ZoneProjectsModifyInformation();
        for (ProjectInfo project : current) {
            ProjectInfo before = old.remove(project.getName());
            if (before == null)
                info.added.add(project);
            else if (!before.equals(project))
                info.updated.add(project);
        }
        info.removed.addAll(old.values());
        knownProjects.put(zone.getName(), current);
        for (ProjectInfo project : info.added)
            fire(new ProjectAddedEvent(project));
        for (ProjectInfo project : info.removed)
            fire(new ProjectRemovedEvent(project));
        return info;
    }

    /**
     * Adds a listener for projects joining and leaving the known projects.
     */
    public void addProjectListener(ProjectListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a project listener.
     */
    public void removeProjectListener(ProjectListener listener) {
        listeners.remove(listener);
    }

    /**
     * Projects added, updated and removed in a zone's project file since the previous check.
     */
    public static class ZoneProjectsModifyInformation {
        private final List<ProjectInfo> added = new ArrayList<ProjectInfo>();
        private final List<ProjectInfo> updated = new ArrayList<ProjectInfo>();
        private final List<ProjectInfo> removed = new ArrayList<ProjectInfo>();

        private ZoneProjectsModifyInformation() {
        }

        public Collection<ProjectInfo> getAdded() {
            return added;
        }

        public Collection<ProjectInfo> getUpdated() {
            return updated;
        }

        public Collection<ProjectInfo> getRemoved() {
            return removed;
        }
    }

    private void fire(ProjectEvent event) {
        for (ProjectListener listener : listeners) {
            try {
                listener.handleProjectEvent(event);
            } catch (RuntimeException e) {
                logger.error("Project listener failed on " + event.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Replaces the line of the project with the same name by newLine, or drops it when newLine is
     * null.
     */
    private void replace(ProjectInfo projectInfo, String newLine) throws JimsManagementException {
        String zoneName = projectInfo.getZoneName();
        List<String> lines = readLines(zoneName);
        for (int i = 0; i < lines.size(); i++) {
            ProjectInfo project = parse(lines.get(i), zoneName);
            if (project != null && project.getName().equals(projectInfo.getName())) {
                if (newLine == null)
                    lines.remove(i);
                else
                    lines.set(i, newLine);
                writeLines(zoneName, lines);
                logger.info((newLine == null ? "Removed project " : "Modified project ") + projectInfo);
                return;
            }
        }
        throw new JimsManagementException("Project " + projectInfo.getName() + " doesn't exist in zone " + zoneName);
    }

    private static ProjectInfo findByName(List<ProjectInfo> projects, String name) {
        for (ProjectInfo project : projects) {
            if (project.getName().equals(name))
                return project;
        }
        return null;
    }

    /**
     * @return the project of a line, or null for a blank, comment or malformed line
     */
    private static ProjectInfo parse(String line, String zoneName) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#"))
            return null;
        String[] f = text.split(":", 6);
        try {
            if (f.length == 6) {
                String attributes = f[5].trim();
                return new ProjectInfo(Integer.parseInt(f[1]), f[0], f[2], f[3], f[4],
                        attributes.isEmpty() ? new String[0] : attributes.split(";"), zoneName);
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        logger.warn("Skipping malformed project line: " + line);
        return null;
    }

    private static String format(ProjectInfo project) {
        String[] rctls = project.getRctls() == null ? new String[0] : project.getRctls();
        return project.getName() + ":" + project.getId() + ":" + text(project.getComment()) + ":"
                + text(project.getUsers()) + ":" + text(project.getGroups()) + ":" + String.join(";", rctls);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private List<String> readLines(String zoneName) throws JimsManagementException {
        File file = getProjectFile(zoneName);
        try {
            return new ArrayList<String>(Files.readAllLines(file.toPath()));
        } catch (IOException e) {
            String msg = "Couldn't read project file " + file + ": " + e;
            logger.error(msg);
            throw new JimsManagementException(msg, e);
        }
    }

    private void writeLines(String zoneName, List<String> lines) throws JimsManagementException {
        File file = getProjectFile(zoneName);
        try {
            Files.write(file.toPath(), lines);
        } catch (IOException e) {
            String msg = "Couldn't write project file " + file + ": " + e;
            logger.error(msg);
            throw new JimsManagementException(msg, e);
        }
    }

    /**
     * @return root/etc/project for global, root/zonepath/root/etc/project for a local zone
     */
    private File getProjectFile(String zoneName) throws JimsManagementException {
        String root = System.getProperty(SOLARIS_ROOT_PROP, "/");
        if ("global".equals(zoneName))
            return new File(root, "etc/project");
        ZoneInfo zone = ZoneManager.getInstance().getZoneInfo(zoneName);
        if (zone == null)
            throw new JimsManagementException("No such zone: " + zoneName);
        return new File(new File(root, zone.getZonepath()), "root/etc/project");
    }
}
