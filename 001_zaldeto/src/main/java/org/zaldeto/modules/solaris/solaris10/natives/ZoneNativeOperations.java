package org.zaldeto.modules.solaris.solaris10.natives;

import java.util.List;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;

/**
 * Zone look-ups through zoneadm.
 */
public class ZoneNativeOperations {

    private static final Logger logger = Logger.getLogger(ZoneNativeOperations.class);

    /**
     * Returns the id of the named zone, or -1 when it isn't running or doesn't exist.
     */
    public static int getZoneIdByName(String zoneName) {
        try {
            List<String> lines = CommandRunner.run("zoneadm", "-z", zoneName, "list", "-p");
            String id = lines.isEmpty() ? "-" : lines.get(0).split(":")[0];
            return "-".equals(id) ? -1 : Integer.parseInt(id);
        } catch (JimsManagementException | NumberFormatException e) {
            logger.debug("No id for zone " + zoneName + ": " + e.getMessage());
            return -1;
        }
    }
}
