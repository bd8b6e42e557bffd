package org.zaldeto.modules.solaris.solaris10.helpers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl;
import org.zaldeto.modules.solaris.solaris10.natives.CommandRunner;

/**
 * Reads and changes resource controls through prctl. A null zone name is this zone; another
 * zone's controls are changed by running prctl there through zlogin.
 */
public class ResourceControlsManager {

    private static final Logger logger = Logger.getLogger(ResourceControlsManager.class);

    private static final ResourceControlsManager instance = new ResourceControlsManager();

    private ResourceControlsManager() {
    }

    /**
     * @return the single resource controls manager
     */
    public static ResourceControlsManager getInstance() {
        return instance;
    }

    /**
     * Sets the control's value for its privilege, or replaces the value of that privilege.
     *
     * @throws JimsManagementException with prctl's message when it refuses
     */
    public void enableResourceControl(String zoneName, ResourceControl rc, boolean replace)
            throws JimsManagementException {
        change(zoneName, rc.getControlName(), rc.getPrivilege(), rc.getValue(), rc.getEntityType(),
                rc.getEntityId(), replace ? "-r" : "-s");
    }

    /**
     * Disables the control's action, or deletes its value.
     *
     * @throws JimsManagementException with prctl's message when it refuses
     */
    public void disableResourceControl(String zoneName, ResourceControl rc, boolean delete)
            throws JimsManagementException {
        change(zoneName, rc.getControlName(), rc.getPrivilege(), rc.getValue(), rc.getEntityType(),
                rc.getEntityId(), delete ? new String[] {"-x"} : new String[] {"-d", "all"});
    }

    /**
     * Deletes the value of the named control.
     *
     * @throws JimsManagementException with prctl's message when it refuses
     */
    public void clearResourceControl(String zoneName, ResourceControl.ControlName name,
            ResourceControl.Privilege privilege, BigInteger value, ResourceControl.EntityType type, int id)
            throws JimsManagementException {
        change(zoneName, name, privilege, value, type, id, "-x");
    }

    /**
     * @return the known controls of the entity with their values
     */
    public Collection<ResourceControl> getResourceControls(String zoneName, ResourceControl.EntityType type, int id)
            throws JimsManagementException {
        List<ResourceControl> controls = new ArrayList<ResourceControl>();
        // lines: <rctl name> <privilege> <value> <flag> <action> <recipient>, after an entity line
        for (String line : prctl(zoneName, "-P", "-i", type.getName(), String.valueOf(id))) {
            String[] f = line.trim().split("\\s+");
            ResourceControl.ControlName name = ResourceControl.ControlName.fromName(f[0]);
            if (name == null || f.length < 3)
                continue;
            try {
                controls.add(new ResourceControl(name, ResourceControl.Privilege.fromName(f[1]),
                        new BigInteger(f[2]), type, id));
            } catch (NumberFormatException e) {
                logger.warn("Skipping prctl line: " + line);
            }
        }
        return controls;
    }

    /**
     * Replaces the value of the control's privilege with the control's value.
     *
     * @throws JimsManagementException with prctl's message when it refuses
     */
    public void replaceResourceControl(String zoneName, ResourceControl rc) throws JimsManagementException {
        enableResourceControl(zoneName, rc, true);
    }

    private void change(String zoneName, ResourceControl.ControlName name, ResourceControl.Privilege privilege,
            BigInteger value, ResourceControl.EntityType type, int id, String... action)
            throws JimsManagementException {
        List<String> args = new ArrayList<String>(Arrays.asList("-n", name.getName(), "-t", privilege.getName(),
                "-v", value.toString()));
        args.addAll(Arrays.asList(action));
        args.addAll(Arrays.asList("-i", type.getName(), String.valueOf(id)));
        prctl(zoneName, args.toArray(new String[0]));
        logger.info("prctl " + String.join(" ", args) + (zoneName == null ? "" : " in zone " + zoneName));
    }

    /**
     * Runs prctl with the arguments, through zlogin when zoneName is another zone.
     */
    private List<String> prctl(String zoneName, String... args) throws JimsManagementException {
        List<String> cmd = new ArrayList<String>();
        if (zoneName != null && !zoneName.equals(ZoneManager.getInstance().getZoneName()))
            cmd.addAll(Arrays.asList("zlogin", zoneName));
        cmd.add("prctl");
        cmd.addAll(Arrays.asList(args));
        return CommandRunner.run(cmd.toArray(new String[0]));
    }
}
