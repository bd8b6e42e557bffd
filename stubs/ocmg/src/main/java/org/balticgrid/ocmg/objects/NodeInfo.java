// Stand-in for the OCM-G client library's node description.
package org.balticgrid.ocmg.objects;

/**
 * What the MainSM told about a node.
 */
public class NodeInfo {
	private final String name;

	NodeInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
