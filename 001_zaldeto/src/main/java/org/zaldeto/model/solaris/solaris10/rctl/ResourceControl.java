package org.zaldeto.model.solaris.solaris10.rctl;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * One value of a Solaris resource control: the control, its privilege level, the value and the
 * entity (process, task, project or zone) it applies to.
 */
public class ResourceControl implements Serializable {

    /**
     * The resource controls the agent handles, with their Solaris names.
     */
    public enum ControlName {
        PROJ_CPU_SHARES("project.cpu-shares"),
        ZONE_CPU_SHARES("zone.cpu-shares"),
        PROC_MIN_CPU_FRACTION("process.min-cpu-fraction");

        private final String name;

        ControlName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the constant with that Solaris name, or null when unknown.
         */
        public static ControlName fromName(String name) {
            for (ControlName value : values()) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Privilege level of a resource control value.
     */
    public enum Privilege {
        BASIC("basic"),
        PRIVILEGED("privileged"),
        SYSTEM("system");

        private final String name;

        Privilege(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the constant with that Solaris name, or null when unknown.
         */
        public static Privilege fromName(String name) {
            for (Privilege value : values()) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Kind of entity a resource control value applies to (prctl's idtype).
     */
    public enum EntityType {
        PROCESS("process"),
        TASK("task"),
        PROJECT("project"),
        ZONE("zone");

        private final String name;

        EntityType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final ControlName controlName;

    private final Privilege privilege;

    private BigInteger value;

    private final EntityType entityType;

    private final int entityId;

    public ResourceControl(ControlName controlName, Privilege privilege, BigInteger value,
                           EntityType entityType, int entityId) {
        this.controlName = controlName;
        this.privilege = privilege;
        this.value = value;
        this.entityType = entityType;
        this.entityId = entityId;
    }

    public ControlName getControlName() {
        return controlName;
    }

    public Privilege getPrivilege() {
        return privilege;
    }

    public BigInteger getValue() {
        return value;
    }

    public void setValue(BigInteger value) {
        this.value = value;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public int getEntityId() {
        return entityId;
    }

    /**
     * In prctl's order, e.g. "project.cpu-shares privileged 10".
     */
    @Override
    public String toString() {
        return controlName.getName() + " " + privilege.getName() + " " + value;
    }
}
