package org.zaldeto.modules.solaris.solaris10.mbeans;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;

import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ProjectInfo;
import org.zaldeto.model.solaris.solaris10.ResourceAvailability;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl;

/**
 * @jmx.mbean
 * description="Zone Management bean"
 */
public interface ZoneManagementMBean {
    
    /**
     * @jmx.managed-operation description="creates project" 
     */
    public void createProject(int id, String name, String comment, String users,
            String groups, String[] rctls) throws JimsManagementException;
    
    /**
     * @jmx.managed-operation description="creates project"
     */
    public void createProject(ProjectInfo projectInfo) throws JimsManagementException;

    /**
     * @jmx.managed-operation description="removes project"
     */
    public void removeProject(ProjectInfo prjInfo) throws JimsManagementException;

    /**
     * @jmx.managed-operation description="modify project without restart"
     */
    public void modifyProject(ProjectInfo prjInfo) throws JimsManagementException;
    
    /**
     * @jmx.managed-operation description="returns project info"
     */
    public ProjectInfo getProjectInfo(String name) throws JimsManagementException;

    /**
     * @jmx.managed-operation description="returns inspected data of projects"
     */
    public List getProjects() throws JimsManagementException;

    /**
     * @jmx.managed-operation description="returns name of zone"
     */
    public String getZoneName() throws JimsManagementException;
    
    /**
     * @jmx.managed-operation description="returns arraj of inherited package dirs"
     */
    public String[] getInheritedPackageDirs() throws JimsManagementException;
    
    /**
     * @jmx.managed-operation description="returns list of resource controls")
     */
    public String[] getResourceControls() throws JimsManagementException;
    
    /**
     * @jmx.managed-operation description="returns list of network adresses"
     */
    public String[] getNetworkAddress() throws JimsManagementException;

    /**
     * @jmx.managed-operation description="returns list of network interfaces "
     */
    public String[] getNetworkInterface() throws JimsManagementException;
    
    /**
     * @jmx.managed-operation description="returns if zone contains input ip"
     */
    public ZoneAgentMBean.ContainsIpReturnCode containsIP(String ip) throws JimsManagementException;
    
    /**
     * Enable and replace differ only in the final flag passed to the same helper call.
     */
    public void enableResourceControl(ResourceControl rc) throws JimsManagementException;

    public void replaceResourceControl(ResourceControl rc) throws JimsManagementException;

    /**
     * Disable and delete differ only in the final flag passed to the same helper call.
     */
    public void disableResourceControl(ResourceControl rc) throws JimsManagementException;

    public void deleteResourceControl(ResourceControl rc) throws JimsManagementException;

    /**
     * The value is a BigInteger; type and id together select the entity whose control is cleared.
     */
    public void clearResourceControl(ResourceControl.ControlName ctrlName, ResourceControl.Privilege privilege, BigInteger value, ResourceControl.EntityType type, int id) throws JimsManagementException;

    /**
     * This returns the controls of the entity picked by type and id.
     */
    public Collection<ResourceControl> readResourceControls(ResourceControl.EntityType type, int id) throws JimsManagementException;

    /**
     * Both overloads throw JimsManagementException when no zone monitoring bean is found for the
     * zone. They also require the resource monitor to be set.
     */
    public void enforceResourceAvailability(List<ResourceAvailability> rctlEnforces) 
    	throws JimsManagementException;

    public void enforceResourceAvailability(ResourceAvailability rctlEnforce) 
    	throws JimsManagementException;
    
}
