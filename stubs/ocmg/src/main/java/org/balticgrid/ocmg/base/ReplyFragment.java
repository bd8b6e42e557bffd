// Stand-in for the OCM-G client library class of the same name.
package org.balticgrid.ocmg.base;

/**
 * One part of a reply: a status (0 is success), the object it is about and the result text.
 */
public class ReplyFragment {
	private final int status;
	private final String objList;
	private final String result;

	ReplyFragment(int status, String objList, String result) {
		this.status = status;
		this.objList = objList;
		this.result = result;
	}

	public int getStatus() {
		return status;
	}

	public String getObjList() {
		return objList;
	}

	public String getResult() {
		return result;
	}
}
