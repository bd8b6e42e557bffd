package org.zaldeto.model.solaris.solaris10;

import java.io.Serializable;

/**
 * System V IPC use of one project: message queues, semaphore sets and shared memory segments,
 * summed over the ipcs entries of the project.
 */
public class ProjectIPCInfo implements Serializable {

    /**
     * Attribute names passed to the notifier in sendChangesNotifications.
     */
    public static final String MSG_IDS = "msgIds";

    public static final String CURRENT_MSG_QUEUE_SIZE = "currentMsgQueueSize";

    public static final String MAX_MSG_QUEUE_SIZE = "maxMsgQueueSize";

    public static final String MSGS = "msgs";

    public static final String SEMAPHORE_IDS = "semaphoreIds";

    public static final String SEMAPHORES = "semaphores";

    public static final String SHM_IDS = "shmIds";

    public static final String SHM_BYTES = "shmBytes";

    private int msgIds;

    private double currentMsgQueueSize;

    private double maxMsgQueueSize;

    private double msgs;

    private int semaphoreIds;

    private int semaphores;

    private int shmIds;

    private double shmBytes;

    /**
     * Starts with every counter at zero.
     */
    public ProjectIPCInfo() {
    }

    /**
     * Counts one message queue with its current bytes, maximum bytes and queued messages.
     */
    public void addMessageQueue(double currentBytes, double maxBytes, double messages) {
        msgIds++;
        currentMsgQueueSize += currentBytes;
        maxMsgQueueSize += maxBytes;
        msgs += messages;
    }

    /**
     * Counts one semaphore set holding the given number of semaphores.
     */
    public void addSemaphoreSet(int semaphores) {
        semaphoreIds++;
        this.semaphores += semaphores;
    }

    /**
     * Counts one shared memory segment of the given size.
     */
    public void addSharedMemory(double bytes) {
        shmIds++;
        shmBytes += bytes;
    }

    /**
     * Sends one notification for each attribute whose value differs between this object and old,
     * old's value first. old must not be null.
     */
    public void sendChangesNotifications(AbstractAttributeChangedNotifier notifier, ProjectIPCInfo old) {
        if (msgIds != old.msgIds) {
            notifier.sendAttributeChangedNotification(MSG_IDS, "int", old.msgIds, msgIds);
        }
        if (currentMsgQueueSize != old.currentMsgQueueSize) {
            notifier.sendAttributeChangedNotification(CURRENT_MSG_QUEUE_SIZE, "double",
                    old.currentMsgQueueSize, currentMsgQueueSize);
        }
        if (maxMsgQueueSize != old.maxMsgQueueSize) {
            notifier.sendAttributeChangedNotification(MAX_MSG_QUEUE_SIZE, "double",
                    old.maxMsgQueueSize, maxMsgQueueSize);
        }
        if (msgs != old.msgs) {
            notifier.sendAttributeChangedNotification(MSGS, "double", old.msgs, msgs);
        }
        if (semaphoreIds != old.semaphoreIds) {
            notifier.sendAttributeChangedNotification(SEMAPHORE_IDS, "int", old.semaphoreIds, semaphoreIds);
        }
        if (semaphores != old.semaphores) {
            notifier.sendAttributeChangedNotification(SEMAPHORES, "int", old.semaphores, semaphores);
        }
        if (shmIds != old.shmIds) {
            notifier.sendAttributeChangedNotification(SHM_IDS, "int", old.shmIds, shmIds);
        }
        if (shmBytes != old.shmBytes) {
            notifier.sendAttributeChangedNotification(SHM_BYTES, "double", old.shmBytes, shmBytes);
        }
    }

    public int getMsgIds() {
        return msgIds;
    }

    public double getCurrentMsgQueueSize() {
        return currentMsgQueueSize;
    }

    public double getMaxMsgQueueSize() {
        return maxMsgQueueSize;
    }

    public double getMsgs() {
        return msgs;
    }

    public int getSemaphoreIds() {
        return semaphoreIds;
    }

    public int getSemaphores() {
        return semaphores;
    }

    public int getShmIds() {
        return shmIds;
    }

    public double getShmBytes() {
        return shmBytes;
    }

    @Override
    public String toString() {
        return "msgIds=" + msgIds + ",currentMsgQueueSize=" + currentMsgQueueSize
                + ",maxMsgQueueSize=" + maxMsgQueueSize + ",msgs=" + msgs
                + ",semaphoreIds=" + semaphoreIds + ",semaphores=" + semaphores
                + ",shmIds=" + shmIds + ",shmBytes=" + shmBytes;
    }
}
