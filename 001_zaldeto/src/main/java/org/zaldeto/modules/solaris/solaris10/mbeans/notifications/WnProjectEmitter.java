/*
 * Turns each batch of added, updated or removed projects into one JMX notification for this
 * MBean's listeners. The three public methods differ only in the type string they pass to send.
 * One sequence counter is shared by all three types, and getNotificationInfo advertises the same
 * three types to clients.
 */
package org.zaldeto.modules.solaris.solaris10.mbeans.notifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.zaldeto.model.solaris.solaris10.ProjectInfo;

/**
 * Announces added, updated and removed projects, one notification type each; the user data is an
 * ArrayList of the projects.
 */
public class WnProjectEmitter extends NotificationBroadcasterSupport implements WnProjectEmitterMBean {

    public static final String PROJECTS_ADDED = "solaris10.projects.added";

    public static final String PROJECTS_UPDATED = "solaris10.projects.updated";

    public static final String PROJECTS_REMOVED = "solaris10.projects.removed";

    private final AtomicLong sequence = new AtomicLong();

    public void sendProjectsAddedNotification(Collection<ProjectInfo> projects) {
        send(PROJECTS_ADDED, projects);
    }

    public void sendProjectsUpdatedNotification(Collection<ProjectInfo> projects) {
        send(PROJECTS_UPDATED, projects);
    }

    public void sendProjectsRemovedNotification(Collection<ProjectInfo> projects) {
        send(PROJECTS_REMOVED, projects);
    }

    private void send(String type, Collection<ProjectInfo> projects) {
        // incrementAndGet makes sequence numbers start at 1 and stay unique across threads. For
        // two added projects the message reads "solaris10.projects.added: 2 project(s)", and an
        // empty collection still sends a notification with 0.
        Notification notification = new Notification(type, this, sequence.incrementAndGet(),
                System.currentTimeMillis(), type + ": " + projects.size() + " project(s)");
        // The collection is copied into a new list, so listeners see the batch as it was when it
        // was sent.
        notification.setUserData(new ArrayList<ProjectInfo>(projects));
        sendNotification(notification);
    }

    @Override
    public MBeanNotificationInfo[] getNotificationInfo() {
        return new MBeanNotificationInfo[] { new MBeanNotificationInfo(
                new String[] { PROJECTS_ADDED, PROJECTS_UPDATED, PROJECTS_REMOVED },
                Notification.class.getName(), "Projects added, updated or removed") };
    }
}
