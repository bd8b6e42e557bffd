package org.zaldeto.model.solaris.solaris10;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;

/**
 * Builds AttributeChangeNotifications on behalf of a sender; subclasses decide how they are
 * delivered.
 */
public abstract class AbstractAttributeChangedNotifier {

    private final Object sender;

    private long sequenceNumber = 0;

    public AbstractAttributeChangedNotifier(Object sender) {
        this.sender = sender;
    }

    private synchronized long nextSequenceNumber() {
        return sequenceNumber++;
    }

    /**
     * Sends an AttributeChangeNotification from the sender with the next sequence number and the
     * current time, message "&lt;attributeName&gt; changed".
     */
    public void sendAttributeChangedNotification(String attributeName, String attributeType,
                                                 Object oldValue, Object newValue) {
        sendNotification(new AttributeChangeNotification(sender, nextSequenceNumber(),
                System.currentTimeMillis(), attributeName + " changed", attributeName, attributeType,
                oldValue, newValue));
    }

    /**
     * Delivers a built notification to listeners.
     */
    protected abstract void sendNotification(Notification notification);
}
