package org.zaldeto.modules.solaris.solaris10.helpers.events;

/**
 * Receives the project events of the project manager.
 */
public interface ProjectListener {

    void handleProjectEvent(ProjectEvent event);
}
