package org.zaldeto.modules.solaris.solaris10.helpers.events;

import org.zaldeto.model.solaris.solaris10.ProjectInfo;

/**
 * A change of a project in a zone, passed to ProjectListeners; the subclass tells which change.
 */
public class ProjectEvent {

    private final ProjectInfo project;

    public ProjectEvent(ProjectInfo project) {
        this.project = project;
    }

    /**
     * The project concerned; its zone name tells the zone.
     */
    public ProjectInfo getProject() {
        return project;
    }
}
