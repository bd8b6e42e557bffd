/*
 * Holds summed resource-usage figures for a group of processes: process and LWP counts, CPU times,
 * memory sizes, page faults, swaps, messages, and heap and stack sizes. updateInfo(List) rebuilds
 * the totals from ProcessResUsage entries. updateInfo(ResourceUsageData) then adds further partial
 * totals on top, so several groups can be folded into one. sendChangesNotifications compares this
 * object with another snapshot and raises one attribute-change notification per differing figure
 * through the given notifier. The string constants are the attribute names used in those
 * notifications.
 */
package org.zaldeto.model.solaris.solaris10;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ResourceUsageData", namespace = "org.zaldeto.model.solaris.solaris10")
public class ResourceUsageData implements Serializable {

    /**
     * Attribute names passed to the notifier by sendChangesNotifications; each one except
     * TOTAL_LWPS matches the name of the field it reports.
     */
    public static final String PROCS = "procs";

    public static final String LWPS = "lwps";

    public static final String ZOMBIE_LWPS = "zombieLwps";

    /**
     * No field backs this name; the value reported under it is lwps + zombieLwps, the same sum
     * getTotalLwps returns.
     */
    public static final String TOTAL_LWPS = "totalLwps";

    public static final String USR_TIME = "usrTime";

    public static final String SYS_TIME = "sysTime";

    public static final String WAIT_TIME = "waitCpuTime";

    public static final String SIZE = "size";

    public static final String RSS = "rss";

    public static final String MAJOR_PAGE_FAULTS = "majorPageFaults";

    public static final String MINOT_PAGE_FAULTS = "minorPageFaults";

    public static final String PCT_CPU = "pctCpu";

    public static final String PCT_MEM = "pctMem";

    public static final String SWAPS = "swaps";

    public static final String HEAP_SIZE = "heapSize";

    public static final String STACK_SIZE = "stackSize";

    /**
     * Counted rather than summed from sources: updateInfo(List) adds one per list entry, while
     * updateInfo(ResourceUsageData) adds the other object's count.
     */
    protected int procs;

    protected int lwps;

    protected int zombieLwps;

    protected double usrTime;

    protected double sysTime;

    protected double waitCpuTime;

    /**
     * Summed, copied and compared by equals, but sendChangesNotifications raises nothing for it.
     */
    protected double realCpuTime;

    protected double size;

    protected double rss;

    protected double pctCpu;

    protected double pctMem;

    protected long minorPageFaults;

    protected long majorPageFaults;

    protected long swaps;

    /**
     * msgsSent and msgsReceived are summed, copied and cleared like the other fields. equals,
     * hashCode, toString and sendChangesNotifications do not use them.
     */
    protected long msgsSent;

    protected long msgsReceived;

    protected double heapSize;

    protected double stackSize;

    /**
     * Starts from the all-zero state that clearInfo sets up, the same state updateInfo(List)
     * starts from.
     */
    public ResourceUsageData() {
        clearInfo();
    }

    /**
     * Maps each parameter, in order, to a property name so java.beans and MXBean tooling can
     * rebuild an instance from its getters; the name list and the parameter list must stay in the
     * same order.
     */
    @ConstructorProperties({"procs", "lwps", "zombieLwps", "usrTime", "sysTime",
            "waitCpuTime", "realCpuTime", "size", "rss", "pctCpu", "pctMem",
            "minorPageFaults", "majorPageFaults", "swaps", "msgsSent",
            "msgsReceived", "heapSize", "stackSize"})
    public ResourceUsageData(int procs, int lwps, int zombieLwps, double usrTime,
                             double sysTime, double waitCpuTime, double realCpuTime,
                             double size, double rss,
                             double pctCpu, double pctMem,
                             long minorPageFaults, long majorPageFaults,
                             long swaps, long msgsSent, long msgsReceived,
                             double heapSize, double stackSize) {
        this.procs = procs;
        this.lwps = lwps;
        this.zombieLwps = zombieLwps;
        this.usrTime = usrTime;
        this.sysTime = sysTime;
        this.waitCpuTime = waitCpuTime;
        this.realCpuTime = realCpuTime;
        this.size = size;
        this.rss = rss;
        this.pctCpu = pctCpu;
        this.pctMem = pctMem;
        this.minorPageFaults = minorPageFaults;
        this.majorPageFaults = majorPageFaults;
        this.swaps = swaps;
        this.msgsSent = msgsSent;
        this.msgsReceived = msgsReceived;
        this.heapSize = heapSize;
        this.stackSize = stackSize;
    }

    /**
     * A null source gives an all-zero instance instead of an exception. Otherwise all eighteen
     * fields are read through the source's getters.
     */
    public ResourceUsageData(ResourceUsageData original) {
        if (original == null) {
            clearInfo();

        } else {
            procs = original.getProcs();
            lwps = original.getLwps();
            zombieLwps = original.getZombieLwps();
            usrTime = original.getUsrTime();
            sysTime = original.getSysTime();
            waitCpuTime = original.getWaitCpuTime();
            realCpuTime = original.getRealCpuTime();
            size = original.getSize();
            rss = original.getRss();
            pctCpu = original.getPctCpu();
            pctMem = original.getPctMem();
            minorPageFaults = original.getMinorPageFaults();
            majorPageFaults = original.getMajorPageFaults();
            swaps = original.getSwaps();
            msgsSent = original.getMsgsSent();
            msgsReceived = original.getMsgsReceived();
            heapSize = original.getHeapSize();
            stackSize = original.getStackSize();
        }
    }

    /**
     * Resets every field, including the ones that equals and the notifications ignore, so that no
     * stale figure survives a later rebuild.
     */
    public void clearInfo() {
        procs = 0;
        lwps = 0;
        zombieLwps = 0;
        usrTime = 0;
        sysTime = 0;
        waitCpuTime = 0;
        realCpuTime = 0;
        size = 0;
        rss = 0;
        majorPageFaults = 0;
        minorPageFaults = 0;
        pctCpu = 0;
        pctMem = 0;
        swaps = 0;
        msgsSent = 0;
        msgsReceived = 0;
        heapSize = 0;
        stackSize = 0;
    }

    /**
     * Replaces the current totals rather than adding to them, because clearInfo runs first. A null
     * or empty list leaves everything at zero, and each element must be non-null. Example: two
     * processes with lwps 3 and 5 and usrTime 1.5 and 2.0 give procs 2, lwps 8 and usrTime 3.5.
     * Percentages are summed as well, so pctCpu values of 60 and 60 give 120.
     */
    public void updateInfo(final List<ProcessResUsage> processes) {
        clearInfo();
        if (processes != null) {
            for (ProcessResUsage proc : processes) {
                procs++;
                lwps += proc.getLwps();
                zombieLwps += proc.getZombieLwps();
                usrTime += proc.getUsrTime();
                sysTime += proc.getSysTime();
                waitCpuTime += proc.getWaitCpuTime();
                realCpuTime += proc.getRealCpuTime();
                size += proc.getSize();
                rss += proc.getRss();
                majorPageFaults += proc.getMajorPageFaults();
                minorPageFaults += proc.getMinorPageFaults();
                pctCpu += proc.getPctCpu();
                pctMem += proc.getPctMem();
                swaps += proc.getSwaps();
                msgsReceived += proc.getMsgsReceived();
                msgsSent += proc.getMsgsSent();
                heapSize += proc.getHeapSize();
                stackSize += proc.getStackSize();
            }
        }
    }

    /**
     * Adds another total onto the current one without clearing first, so call updateInfo(List) or
     * clearInfo beforehand to start fresh. partialData must be non-null. Example: procs 2 here
     * plus procs 3 in partialData gives 5.
     */
    public void updateInfo(final ResourceUsageData partialData) {
        procs += partialData.getProcs();
        lwps += partialData.getLwps();
        zombieLwps += partialData.getZombieLwps();
        usrTime += partialData.getUsrTime();
        sysTime += partialData.getSysTime();
        waitCpuTime += partialData.getWaitCpuTime();
        realCpuTime += partialData.getRealCpuTime();
        size += partialData.getSize();
        rss += partialData.getRss();
        majorPageFaults += partialData.getMajorPageFaults();
        minorPageFaults += partialData.getMinorPageFaults();
        pctCpu += partialData.getPctCpu();
        pctMem += partialData.getPctMem();
        swaps += partialData.getSwaps();
        msgsReceived += partialData.getMsgsReceived();
        msgsSent += partialData.getMsgsSent();
        heapSize += partialData.getHeapSize();
        stackSize += partialData.getStackSize();

    }

    /**
     * Each notification passes the attribute name, a type name, resUsage's value and then this
     * object's value, in that order. resUsage must be non-null. Doubles are compared with !=, so
     * any difference in the last bit triggers a notification. realCpuTime, msgsSent and
     * msgsReceived never produce one.
     */
    public void sendChangesNotifications(AbstractAttributeChangedNotifier notificationBroadcaster,
                                         ResourceUsageData resUsage) {
        if (procs != resUsage.procs) {
            notificationBroadcaster.sendAttributeChangedNotification(PROCS, "int", resUsage.procs, procs);
        }
        if (lwps != resUsage.lwps) {
            notificationBroadcaster.sendAttributeChangedNotification(LWPS, "int", resUsage.lwps, lwps);
        }
        if (zombieLwps != resUsage.zombieLwps) {
            notificationBroadcaster.sendAttributeChangedNotification(ZOMBIE_LWPS, "int", resUsage.zombieLwps, zombieLwps);
        }
        // Fires when either part changes, even if the sum stays the same. Example: lwps going from
        // 4 to 5 while zombieLwps goes from 1 to 0 still sends TOTAL_LWPS with 5 and 5.
        if ((lwps != resUsage.lwps) || (zombieLwps != resUsage.zombieLwps)) {
            notificationBroadcaster.sendAttributeChangedNotification(TOTAL_LWPS, "int",
                    resUsage.zombieLwps + resUsage.lwps,
                    zombieLwps + lwps);
        }
        if (usrTime != resUsage.usrTime) {
            notificationBroadcaster.sendAttributeChangedNotification(USR_TIME, "double", resUsage.usrTime, usrTime);
        }
        if (sysTime != resUsage.sysTime) {
            notificationBroadcaster.sendAttributeChangedNotification(SYS_TIME, "double", resUsage.sysTime, sysTime);
        }
        if (waitCpuTime != resUsage.waitCpuTime) {
            notificationBroadcaster.sendAttributeChangedNotification(WAIT_TIME, "double", resUsage.waitCpuTime, waitCpuTime);
        }
        if (size != resUsage.size) {
            notificationBroadcaster.sendAttributeChangedNotification(SIZE, "double", resUsage.size, size);
        }
        if (rss != resUsage.rss) {
            notificationBroadcaster.sendAttributeChangedNotification(RSS, "double", resUsage.rss, rss);
        }
        if (majorPageFaults != resUsage.majorPageFaults) {
            notificationBroadcaster.sendAttributeChangedNotification(MAJOR_PAGE_FAULTS, "long", resUsage.majorPageFaults, majorPageFaults);
        }
        if (minorPageFaults != resUsage.minorPageFaults) {
            notificationBroadcaster.sendAttributeChangedNotification(MINOT_PAGE_FAULTS, "long", resUsage.minorPageFaults, minorPageFaults);
        }
        if (pctCpu != resUsage.pctCpu) {
            notificationBroadcaster.sendAttributeChangedNotification(PCT_CPU, "double", resUsage.pctCpu, pctCpu);
        }
        if (pctMem != resUsage.pctMem) {
            notificationBroadcaster.sendAttributeChangedNotification(PCT_MEM, "double", resUsage.pctMem, pctMem);
        }
        if (swaps != resUsage.swaps) {
            notificationBroadcaster.sendAttributeChangedNotification(SWAPS, "long", resUsage.swaps, swaps);
        }
        if (heapSize != resUsage.heapSize) {
            notificationBroadcaster.sendAttributeChangedNotification(HEAP_SIZE, "double", resUsage.heapSize, heapSize);
        }
        if (stackSize != resUsage.stackSize) {
            notificationBroadcaster.sendAttributeChangedNotification(STACK_SIZE, "double", resUsage.stackSize, stackSize);
        }
    }

    /**
     * Uses instanceof, so null and unrelated types give false and subclass instances can compare
     * equal. Doubles are compared with ==, so a NaN field never equals itself.
     */
    @Override
    public boolean equals(Object otherObject) {
        if (otherObject instanceof ResourceUsageData) {
            ResourceUsageData resUsage = (ResourceUsageData) otherObject;

            if (procs != resUsage.procs)
                return false;

            if (lwps != resUsage.lwps)
                return false;

            if (zombieLwps != resUsage.zombieLwps)
                return false;

            if (usrTime != resUsage.usrTime)
                return false;

            if (sysTime != resUsage.sysTime)
                return false;

            if (waitCpuTime != resUsage.waitCpuTime)
                return false;

            if (realCpuTime != resUsage.realCpuTime)
                return false;

            if (size != resUsage.size)
                return false;

            if (rss != resUsage.rss)
                return false;

            if (majorPageFaults != resUsage.majorPageFaults)
                return false;

            if (minorPageFaults != resUsage.minorPageFaults)
                return false;

            if (pctCpu != resUsage.pctCpu)
                return false;

            if (pctMem != resUsage.pctMem)
                return false;

            if (swaps != resUsage.swaps)
                return false;

            if (heapSize != resUsage.heapSize)
                return false;

            if (stackSize != resUsage.stackSize)
                return false;

            return true;
        }
        return false;
    }

    /**
     * Hashes the fields that equals compares, so equal instances share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(procs, lwps, zombieLwps, usrTime, sysTime, waitCpuTime, realCpuTime, size, rss,
                majorPageFaults, minorPageFaults, pctCpu, pctMem, swaps, heapSize, stackSize);
    }

    public double getHeapSize() {
        return heapSize;
    }

    public int getLwps() {
        return lwps;
    }

    /**
     * Derived on each call rather than stored, so it always agrees with the two counts it adds.
     */
    public int getTotalLwps() {
        return lwps + zombieLwps;
    }

    public long getMajorPageFaults() {
        return majorPageFaults;
    }

    public long getMinorPageFaults() {
        return minorPageFaults;
    }

    public long getMsgsReceived() {
        return msgsReceived;
    }

    public long getMsgsSent() {
        return msgsSent;
    }

    public double getPctCpu() {
        return pctCpu;
    }

    public double getPctMem() {
        return pctMem;
    }

    public int getProcs() {
        return procs;
    }

    public double getRss() {
        return rss;
    }

    public double getSize() {
        return size;
    }

    public double getStackSize() {
        return stackSize;
    }

    public long getSwaps() {
        return swaps;
    }

    public double getSysTime() {
        return sysTime;
    }

    public double getUsrTime() {
        return usrTime;
    }

    public double getWaitCpuTime() {
        return waitCpuTime;
    }

    public double getRealCpuTime() {
        return realCpuTime;
    }

    public void setRealCpuTime(double realCpuTime) {
        this.realCpuTime = realCpuTime;
    }

    public int getZombieLwps() {
        return zombieLwps;
    }

    public void setRss(final double rss) {
        this.rss = rss;
    }

    public void setSize(final double size) {
        this.size = size;
    }

    public void setHeapSize(final double heapSize) {
        this.heapSize = heapSize;
    }

    public void setLwps(final int lwps) {
        this.lwps = lwps;
    }

    public void setMajorPageFaults(final long majorPageFaults) {
        this.majorPageFaults = majorPageFaults;
    }

    public void setMinorPageFaults(final long minorPageFaults) {
        this.minorPageFaults = minorPageFaults;
    }

    public void setMsgsReceived(final long msgsReceived) {
        this.msgsReceived = msgsReceived;
    }

    public void setMsgsSent(final long msgsSent) {
        this.msgsSent = msgsSent;
    }

    public void setPctCpu(final double pctCpu) {
        this.pctCpu = pctCpu;
    }

    public void setPctMem(final double pctMem) {
        this.pctMem = pctMem;
    }

    public void setProcs(final int procs) {
        this.procs = procs;
    }

    public void setStackSize(final double stackSize) {
        this.stackSize = stackSize;
    }

    public void setSwaps(final long swaps) {
        this.swaps = swaps;
    }

    public void setSysTime(final double sysTime) {
        this.sysTime = sysTime;
    }

    public void setUsrTime(final double usrTime) {
        this.usrTime = usrTime;
    }

    public void setWaitCpuTime(final double waitCpuTime) {
        this.waitCpuTime = waitCpuTime;
    }

    public void setZombieLwps(final int zombieLwps) {
        this.zombieLwps = zombieLwps;
    }

    @Override
    public String toString() {
        // The output starts with ",procs=" and lists the same sixteen fields that equals compares.
        StringBuffer ret = new StringBuffer();
        ret.append(",procs=").append(procs);
        ret.append(",lwps=").append(lwps);
        ret.append(",zombieLwps=").append(zombieLwps);
        ret.append(",usrTime=").append(usrTime);
        ret.append(",sysTime=").append(sysTime);
        ret.append(",waitCpuTime=").append(waitCpuTime);
        ret.append(",realCpuTime=").append(realCpuTime);
        ret.append(",size=").append(size);
        ret.append(",rss=").append(rss);
        ret.append(",majorPageFaults=").append(majorPageFaults);
        ret.append(",minorPageFaults=").append(minorPageFaults);
        ret.append(",pctCpu=").append(pctCpu);
        ret.append(",pctMem=").append(pctMem);
        ret.append(",swaps=").append(swaps);
        ret.append(",heapSize=").append(heapSize);
        ret.append(",stackSize=").append(stackSize);
        return ret.toString();
    }
}
