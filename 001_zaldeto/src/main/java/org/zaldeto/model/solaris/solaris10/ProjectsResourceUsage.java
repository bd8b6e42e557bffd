package org.zaldeto.model.solaris.solaris10;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Resource usage of the projects of one collection run: zone name to project id to the
 * project's aggregated usage.
 */
@XmlRootElement(name = "ProjectsResourceUsage", namespace = "org.zaldeto.model.solaris.solaris10")
public class ProjectsResourceUsage implements Serializable {

    private Map<String, Map<Integer, ResourceUsageData>> projectsResUsage;

    /**
     * Leaves the map null until the setter is called.
     */
    public ProjectsResourceUsage() {
    }

    /**
     * The outer map is copied; the per-zone maps are shared with the caller.
     */
    public ProjectsResourceUsage(Map<String, ? extends Map<Integer, ResourceUsageData>> projectsResUsage) {
        this.projectsResUsage = new HashMap<String, Map<Integer, ResourceUsageData>>(projectsResUsage);
    }

    public Map<String, Map<Integer, ResourceUsageData>> getProjectsResUsage() {
        return projectsResUsage;
    }

    public void setProjectsResUsage(Map<String, Map<Integer, ResourceUsageData>> projectsResUsage) {
        this.projectsResUsage = projectsResUsage;
    }

    @Override
    public String toString() {
        return "projectsResUsage=" + projectsResUsage;
    }
}
