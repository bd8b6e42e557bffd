/*
 * Describes one Solaris zone: its id, name, path, state, pool, resource controls, attributes,
 * inherited package directories, file systems, devices, address and availability flag. The state
 * constants are the strings isRunning compares against, and isGlobal checks the name. Collections
 * start empty and setters replace them by reference, while setRctl(name, values) adds one entry to
 * the current map. Comparison goes through an overloaded equals(ZoneInfo), while hashCode uses the
 * name alone.
 */
package org.zaldeto.model.solaris.solaris10;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ZoneInfo", namespace = "org.zaldeto.model.solaris.solaris10")
public class ZoneInfo implements Serializable {

    /**
     * A fixed id stops Java serialization from deriving one from the class shape. Changing this
     * value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -7716489406081516693L;

    /**
     * Zone is configured.
     */
    public final static String ZONE_CONFIGURED = "configured";

    /**
     * Zone is ready.
     */
    public final static String ZONE_READY = "ready";

    /**
     * Zone is installed.
     */
    public final static String ZONE_INSTALLED = "installed";

    /**
     * Zone is running.
     */
    public final static String ZONE_RUNNING = "running";

    /**
     * Zone is down.
     */
    public final static String ZONE_DOWN = "down";

    /**
     * Zone is shutting down.
     */
    public final static String ZONE_SHUTING_DOWN = "shutting_down";

    /**
     * Zone is incomplete.
     */
    public final static String ZONE_INCOMPLETE = "incomplete";

    /**
     * Stays 0 after the no-arg constructor. setZoneId accepts -1 and above.
     */
    private int zoneId;

    /**
     * The string fields start as empty text, so a bare instance returns "" instead of null.
     * address and physical have no initializer and stay null.
     */
    private String name = "";

    private String zonepath = "";

    private String zfsPool = "";

    private String state = "";

    private String pool = "";

    /**
     * Maps a control name to a raw list of values; setRctl(name, values) writes single entries
     * into it.
     */
    private Map<String, List> rctl = new HashMap<String, List>();

    private List attr = new ArrayList();

    private List<String> inherited_pkg_dir = new ArrayList<String>();

    private List<FsAttribute> fs = new ArrayList<FsAttribute>();

    private List device = new ArrayList();

    private boolean autoboot = false;

    private String address;

    private String physical;

    private boolean isAvailable = false;

    public ZoneInfo() {
    }

    /**
     * Rejects both null and "" with IllegalArgumentException; every other field keeps its default.
     */
    public ZoneInfo(final String zoneName) {
        if ((zoneName == null) || ("".equals(zoneName)))
            throw new IllegalArgumentException("Zone name can't be empty (" + zoneName + ")");

        this.name = zoneName;
    }

    /**
     * Stores each argument as given, nulls included, without the name check or the zoneId bound.
     * zfsPool is not a parameter and stays "".
     */
    @ConstructorProperties({"zoneId", "name", "zonepath", "state", "pool", "rctl", "attr", "inheritedPkgDir",
            "fs", "device", "autoboot", "address", "physical", "isAvailable"})
    public ZoneInfo(int zoneId, String name, String zonepath, String state, String pool,
                    Map<String, List> rctl, List attr, List<String> inheritedPkgDir,
                    List<FsAttribute> fs, List device, boolean autoboot, String address,
                    String physical, boolean isAvailable) {
        this.zoneId = zoneId;
        this.name = name;
        this.zonepath = zonepath;
        this.state = state;
        this.pool = pool;
        this.rctl = rctl;
        this.attr = attr;
        this.inherited_pkg_dir = inheritedPkgDir;
        this.fs = fs;
        this.device = device;
        this.autoboot = autoboot;
        this.address = address;
        this.physical = physical;
        this.isAvailable = isAvailable;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(final int zoneId) {
        // -1 is the lowest accepted value. Example: -2 throws IllegalArgumentException, while -1
        // and 0 are stored.
        if (zoneId < -1)
            throw new IllegalArgumentException("Zone ID can't be less than -1 (" + zoneId + ")");

        this.zoneId = zoneId;
    }

    public List getAttr() {
        return attr;
    }

    public void setAttr(final List attr) {
        this.attr = attr;
    }

    public boolean isAutoboot() {
        return autoboot;
    }

    public void setAutoboot(final boolean autoboot) {
        this.autoboot = autoboot;
    }

    public boolean isGlobal() {
        // The literal is the receiver, so a null name returns false instead of throwing.
        return ("global".equals(this.name));
    }

    public List getDevice() {
        return device;
    }

    public void setDevice(List device) {
        this.device = device;
    }

    public List<FsAttribute> getFs() {
        return fs;
    }

    public void setFs(final List<FsAttribute> fs) {
        this.fs = fs;
    }

    public List<String> getInherited_pkg_dir() {
        return inherited_pkg_dir;
    }

    public void setInherited_pkg_dir(List<String> inherited_pkg_dir) {
        this.inherited_pkg_dir = inherited_pkg_dir;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getPool() {
        return pool;
    }

    public void setPool(final String pool) {
        this.pool = pool;
    }

    public Map getRctl() {
        return rctl;
    }

    public void setRctl(final Map<String, List> rctl) {
        this.rctl = rctl;
    }

    public void setRctl(String name, List values) {
        // Writes into whatever map is current, so a same-named entry is replaced and a null map
        // from the full constructor or setRctl(Map) throws.
        this.rctl.put(name, values);
    }

    public String getState() {
        return state;
    }

    public String getZonepath() {
        return zonepath;
    }

    public void setZonepath(final String zonepath) {
        this.zonepath = zonepath;
    }

    public String getZfsPool() {
        return zfsPool;
    }

    public void setZfsPool(String zfsPool) {
        this.zfsPool = zfsPool;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhysical() {
        return physical;
    }

    public void setPhysical(final String physical) {
        this.physical = physical;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public boolean isRunning() {
        // The constant is the receiver, so a null state gives false.
        return ZONE_RUNNING.equals(state);
    }

    /**
     * This is an overload taking ZoneInfo, so it runs only when the argument's static type is
     * ZoneInfo. It compares id, name, state, address, rctl and fs only. Only name and address are
     * compared null-safely, so state, rctl and fs on this object must be non-null, and zone must
     * not be null.
     */
    public boolean equals(ZoneInfo zone) {
        if (getZoneId() != zone.getZoneId()) {
            return false;
        } else if (!Objects.equals(getName(), zone.getName())) {
            return false;
        } else if (!getState().equals(zone.getState())) {
            return false;
        } else if (!Objects.equals(getAddress(), zone.getAddress())) {
            return false;
        } else if (!getRctl().equals(zone.getRctl())) {
            return false;
        } else if (!getFs().equals(zone.getFs())) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Omits zfsPool, address and physical.
        StringBuffer sb = new StringBuffer();
        sb.append("name=" + name);
        sb.append(",zoneid=" + this.zoneId);
        sb.append(",state=" + this.state);
        sb.append(",zonepath=" + this.zonepath);
        sb.append(",autoboot=" + this.autoboot);
        sb.append(",device=" + this.device);
        sb.append(",pool=" + this.pool);
        sb.append(",fs=" + this.fs);
        sb.append(",attrs=" + this.attr);
        sb.append(",rctl=" + this.rctl);
        sb.append(",inherited_pkg_dir=" + this.inherited_pkg_dir);
        sb.append(",isAvailable=" + this.isAvailable);
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Two zones equal under equals(ZoneInfo) share a name and so share this hash. name must be
        // non-null here, and hash-based collections still use Object's identity equals.
        return name.hashCode();
    }
}
