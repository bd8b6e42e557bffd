package org.zaldeto.modules.solaris.solaris10.helpers.events;

import org.zaldeto.model.solaris.solaris10.ProjectInfo;

/**
 * A project was removed from a zone.
 */
public class ProjectRemovedEvent extends ProjectEvent {

    public ProjectRemovedEvent(ProjectInfo project) {
        super(project);
    }
}
