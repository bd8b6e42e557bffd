/*
 * Management interface of OcmgProxy. Under the JMX standard-MBean naming rule, its getters appear
 * as the attributes Address and Active and its other methods as operations.
 */
package org.zaldeto.modules.ocmg;

public interface OcmgProxyMBean {
	public void start(String voName, String ocmgVersion);

	public void start();

	public void stop();

	public void connect(String address);

	public void disconnect();

	public String getAddress();

	public String getNodeLoadAvg1(String nodeName);

	public String getNodeLoadAvg5(String nodeName);

	public String getNodeLoadAvg15(String nodeName);

	public String getNodeMemFree(String nodeName);

	public String getNodeSwapFree(String nodeName);

	public String getNodeList();

	public boolean isActive();

}
