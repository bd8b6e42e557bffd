package org.zaldeto.modules.solaris.solaris10.mbeans.resourceControls.controllers;

import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ResourceAvailability;
import org.zaldeto.model.solaris.solaris10.rctl.ResourceControl;

/**
 * Controller that enforces a resource availability of a project after each measurement.
 */
public abstract class RctlController {

	/** The enforced resource availability. */
	protected ResourceAvailability rctlEnforce;

	/** Time between two measurements in milliseconds. */
	protected long monitoringInterval;

	/** Creates a controller whose enforcement is given later. */
	protected RctlController() {
	}

	/** Creates a controller of the enforcement, called every <code>monitoringInterval</code> ms. */
	protected RctlController(ResourceAvailability rctlEnforce, long monitoringInterval) {
		this.rctlEnforce = rctlEnforce;
		this.monitoringInterval = monitoringInterval;
	}

	/**
	 * @return name of the enforced resource control
	 */
	public ResourceControl.ControlName getRctlName() {
		return rctlEnforce.getRctlName();
	}

	/**
	 * Enforces the resource availability according to the last measurement.
	 * 
	 * @throws JimsManagementException
	 *             if the resource controls can't be read or changed
	 */
	public abstract void enforce() throws JimsManagementException;

	/**
	 * Adds an enforcement to this controller.
	 * 
	 * @throws JimsManagementException
	 *             if the controller refuses it
	 */
	public abstract void addRctlEnforcement(ResourceAvailability rctlEnforce) throws JimsManagementException;

	/**
	 * @return <code>true</code> if the controller enforces something for the entity (project or process id)
	 */
	public abstract boolean containsEntity(int entityId);

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + rctlEnforce + "]";
	}
}
