/*
 * Holds one parsed project-file entry and the zone it came from, as a value whose equality and
 * hash cover all seven fields. ProjectManager calls equals on these values to report a project as
 * updated between two checks, so a new field must also join equals, hashCode and toString.
 */
package org.zaldeto.model.solaris.solaris10;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * One entry of a zone's project file (name:id:comment:users:groups:attributes) together with the
 * zone it belongs to. Immutable; equal entries have equal fields.
 */
public class ProjectInfo implements Serializable {

    private final int id;

    private final String name;

    private final String comment;

    private final String users;

    private final String groups;

    /**
     * The resource control attributes of the entry, one per element.
     */
    private final String[] rctls;

    private final String zoneName;

    public ProjectInfo(int id, String name, String comment, String users, String groups,
                       String[] rctls, String zoneName) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        this.users = users;
        this.groups = groups;
        this.rctls = rctls;
        this.zoneName = zoneName;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public String getUsers() {
        return users;
    }

    public String getGroups() {
        return groups;
    }

    public String[] getRctls() {
        return rctls;
    }

    public String getZoneName() {
        return zoneName;
    }

    /**
     * Compares every field; rctls element by element.
     */
    @Override
    public boolean equals(Object otherObject) {
        // The instanceof test is also false for null, so a null argument returns false without a
        // separate check.
        if (!(otherObject instanceof ProjectInfo)) {
            return false;
        }
        ProjectInfo other = (ProjectInfo) otherObject;
        // rctls goes through Arrays.equals because an array's own equals compares identity, and
        // two reads of the same line build different arrays that must still match.
        return id == other.id
                && Objects.equals(name, other.name)
                && Objects.equals(comment, other.comment)
                && Objects.equals(users, other.users)
                && Objects.equals(groups, other.groups)
                && Arrays.equals(rctls, other.rctls)
                && Objects.equals(zoneName, other.zoneName);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the elements, which keeps the hash consistent with the
        // element-wise equals above.
        return Objects.hash(id, name, comment, users, groups, Arrays.hashCode(rctls), zoneName);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the elements, e.g. rctls {"a", "b"} as "[a, b]", rather than the
        // array's identity.
        return "id=" + id + ",name=" + name + ",comment=" + comment + ",users=" + users
                + ",groups=" + groups + ",rctls=" + Arrays.toString(rctls) + ",zoneName=" + zoneName;
    }
}
