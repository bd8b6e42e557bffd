package org.zaldeto.modules.solaris.solaris10.mbeans.notifications;

/**
 * Management interface of the projects emitter. It has no attributes or operations: clients only
 * listen to its projects added, updated and removed notifications.
 */
public interface WnProjectEmitterMBean {
}
