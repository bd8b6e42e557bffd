package org.zaldeto.model.solaris.solaris10;

import java.io.Serializable;

import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl;

/**
 * One enforcement request: keep a resource control's target value for an entity (the project id
 * for project.cpu-shares, the pid for process.min-cpu-fraction), acted on once the condition has
 * lasted duration ms.
 */
public class ResourceAvailability implements Serializable {

    private final ResourceControl.ControlName rctlName;

    private final int entityId;

    private final float targetValue;

    private final long duration;

    public ResourceAvailability(ResourceControl.ControlName rctlName, int entityId, float targetValue,
                                long duration) {
        this.rctlName = rctlName;
        this.entityId = entityId;
        this.targetValue = targetValue;
        this.duration = duration;
    }

    public ResourceControl.ControlName getRctlName() {
        return rctlName;
    }

    public int getEntityId() {
        return entityId;
    }

    public float getTargetValue() {
        return targetValue;
    }

    /**
     * Duration in milliseconds.
     */
    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "rctlName=" + rctlName.getName() + ",entityId=" + entityId + ",targetValue=" + targetValue
                + ",duration=" + duration;
    }
}
