package org.zaldeto.modules.solaris.solaris10.helpers.events;

import org.zaldeto.model.solaris.solaris10.ProjectInfo;

/**
 * A project was added to a zone.
 */
public class ProjectAddedEvent extends ProjectEvent {

    public ProjectAddedEvent(ProjectInfo project) {
        super(project);
    }
}
