/*
 * Exposes an OCM-G monitor as a JMX bean. It starts the MainSM process, connects to the address
 * that process reports through a Monitor, and answers node queries by sending text requests and
 * waiting up to 10 s for each reply. The constructor registers a shutdown hook, runs version
 * discovery and starts a watchdog thread on run(). The synchronized query methods and the
 * unsynchronized watchdog share the monitor field. stop clears the recovering flag, and restart
 * sets it again whenever no monitor resulted, so only failed automatic restarts are retried.
 */
package org.zaldeto.modules.ocmg;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.balticgrid.ocmg.base.ConnectionException;
import org.balticgrid.ocmg.base.MCIConnection;
import org.balticgrid.ocmg.base.MonitorException;
import org.balticgrid.ocmg.base.Reply;
import org.balticgrid.ocmg.base.ReplyFragment;
import org.balticgrid.ocmg.mainsm.OCMGMainSMTool;
import org.balticgrid.ocmg.objects.Monitor;
import org.balticgrid.ocmg.objects.Node;

public class OcmgProxy implements OcmgProxyMBean, Runnable, MBeanRegistration {
	private static Logger log = Logger.getLogger(OcmgProxy.class);

	/**
	 * Connection string "host:port" of the current MainSM; start sets it, and so does a successful
	 * connect.
	 */
	private String address;
	private OCMGProcess mainSM = null;
	/**
	 * Null means not connected. The watchdog reads this field without taking the lock.
	 */
	private volatile Monitor monitor = null;
	/**
	 * start(voName, ocmgVersion) stores these so that restart can relaunch the same version;
	 * start() clears them before it discovers a version.
	 */
	private String voName = null;
	private String ocmgVersion = null;

	/**
	 * Added as a shutdown hook. Each successful start points it at the new process.
	 */
	private OCMGProcessKiller killer = new OCMGProcessKiller();

	/** Set while a restart by the watchdog failed, so that the watchdog tries again. */
	private volatile boolean recovering = false;

	private Thread watchdog;

	public OcmgProxy() {
		Runtime.getRuntime().addShutdownHook(killer);

		// Uruchamia OCMG i tworzy proxy do niego
		this.start();
		// Runs the watchdog loop in run(), which returns once the proxy is deregistered.
		watchdog = new Thread(this);
		watchdog.start();
	}

	/**
	 * Registers a new proxy, named Monitoring:name=Ocmg, in the platform MBean server. Its watchdog
	 * thread keeps the JVM running until the proxy is deregistered; remote JMX comes from the
	 * com.sun.management.jmxremote properties.
	 */
	public static void main(String[] args) throws Exception {
		ManagementFactory.getPlatformMBeanServer().registerMBean(new OcmgProxy(), null);
	}

	/**
	 * Expects "host:port": the first two colon-separated parts become host and port, so
	 * "node1:4000" gives host node1 and port 4000. On an unknown host, a connection error or a
	 * null part, the exception is printed and the previous monitor and address stay as they were.
	 */
	public synchronized void connect(String address) {
		log.info("Connecting to OCM-G.");
		if (address == null) {
			return;
		}

		try {
			MCIConnection connection = new MCIConnection(OCMGMainSMTool
					.parseAddress(address.split(":")[0]).getHostName(),
					OCMGMainSMTool.parsePort(address.split(":")[1]));
			if (connection == null) {
				return;
			}

			this.address = address;
			// The monitor is assigned only after the connection exists, so a failure never leaves
			// a half-built monitor.
			monitor = new Monitor(connection);

		} catch (UnknownHostException e) {
			log.error("Problem while trying to connect to OCM-G!");
			e.printStackTrace();
		} catch (ConnectionException e) {
			log.error("Problem while trying to connect to OCM-G!");
			e.printStackTrace();
		} catch (NullPointerException e) {
			log.error("Problem while trying to connect to OCM-G!");
			e.printStackTrace();
		}
	}

	public synchronized void disconnect() {
		if (monitor == null) {
			return;
		}
		// Clearing the field makes the queries and the watchdog treat the proxy as disconnected.
		monitor.getConnection().close();
		monitor = null;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Runs a live probe through isActive, so this can block for up to 10 s, and it returns null
	 * whenever the probe fails.
	 */
	public String getAddress() {
		if (isActive()) {
			return address;
		}
		return null;
	}

	public boolean isActive() {
		return isConnectionOK();
	}

	/**
	 * Stops any previous MainSM first, then launches the process and connects to it. A failed
	 * launch returns before connect.
	 */
	public synchronized void start(String voName, String ocmgVersion) {
		this.voName = voName;
		this.ocmgVersion = ocmgVersion;

		log.info("Starting OCM-G version " + ocmgVersion + " from " + voName
				+ " VO software directory.");

		if (mainSM != null) {
			log.info("Old OCM-G's MainSM process exists - stopping it first.");
			stop();
		}

		this.mainSM = OCMGProcess.runMainSMProcess(voName, ocmgVersion);

		if (mainSM == null) {
			log.info("Starting MainSM failed.");
			return;
		}

		// The killer keeps the last started process. Any older process it held was already stopped
		// above, and stopMainSMProcess ignores repeat calls.
		killer.setOCMGProcess(mainSM);

		this.address = mainSM.getAddress();

		int attempts = 0;
		// czekanie na adres ocmg, przewidzianych ok. 5sek
		while (address == null && attempts < 25) {
			try {
				Thread.sleep(200);
				address = mainSM.getAddress();
				attempts++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		log.info("MainSM started and has address: " + address);

		if (address == null) {
			return;
		}

		connect(address);
	}

	/**
	 * Finds the newest ocmg-<version> directory under VO_IHEP_SW_DIR and starts it for VO ihep.
	 * voName and ocmgVersion are cleared first, so if nothing is found, a later restart runs this
	 * discovery again.
	 */
	public synchronized void start() {
		log.info("Starting OCM-G's MainSM.");

		if (mainSM != null) {
			stop();
		}

		this.voName = null;
		this.ocmgVersion = null;

		String swDir = System.getenv("VO_IHEP_SW_DIR");
		if (swDir == null) {
			return;
		}
		File swDirFile = new File(swDir);
		if (swDirFile == null) {
			return;
		}
		// File.list returns null when the path is not a directory or cannot be read, and that ends
		// the start here.
		String[] dirs = swDirFile.list(null);
		if (dirs == null) {
			return;
		}
		if (dirs.length == 0) {
			return;
		}

		String newestVersion = null;
		// Keeps the greatest entry starting with ocmg. For ocmg-2.9 then ocmg-2.10, compare
		// returns -1, so ocmg-2.10 wins and start receives version 2.10. An entry with a different
		// name part makes compare return 1, so it never replaces the current choice.
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i].startsWith("ocmg")) {
				if (newestVersion == null) {
					newestVersion = dirs[i];
				} else if (SoftwareVersionHelper.compare(newestVersion, dirs[i]) < 0) {
					newestVersion = dirs[i];
				}
			}
		}

		if (newestVersion != null) {
			start("ihep", SoftwareVersionHelper.getVersion(newestVersion));
			return;
		}
	}

	public synchronized void stop() {
		log.info("Disconnecting and stopping OCM-G");
		// Clearing recovering first means a deliberate stop ends the watchdog's retries; restart
		// sets the flag again afterwards.
		recovering = false;
		disconnect();
		if (mainSM != null) {
			mainSM.stopMainSMProcess();
			mainSM = null;
		}
	}

	/**
	 * Returns the names of all nodes except the one with token n_ffffffff, comma separated,
	 * attaching unattached nodes on the way; nodes a and b give "a,b". A failure or a missing
	 * connection gives an empty string.
	 */
	public synchronized String getNodeList() {
		String result = "";
		if (!isConnectionOK()) {
			return "";
		}

		try {
			List<Node> nodes = monitor.getNodes();

			Node node;
			for (Iterator<Node> it = nodes.iterator(); it.hasNext();) {
				node = it.next();
				if (node.getToken().getValue().equals("n_ffffffff")) {
					continue;
				}
				if (!node.isAttached()) {
					node.attach();
				}

				result += node.getInfo().getName() + ",";
			}
			if (result.length() > 0) {
				result = result.substring(0, result.length() - 1);
			}
			return result;
		} catch (ConnectionException e) {
			e.printStackTrace();
			return "";
		} catch (MonitorException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The second request argument is 1, 2 or 3 for the 1, 5 and 15 variants.
	 */
	public String getNodeLoadAvg1(String nodeName) {
		return getNodeLoadAvg(nodeName, 1);
	}

	public String getNodeLoadAvg5(String nodeName) {
		return getNodeLoadAvg(nodeName, 2);
	}

	public String getNodeLoadAvg15(String nodeName) {
		return getNodeLoadAvg(nodeName, 3);
	}

	/**
	 * Walks the nodes in order, attaching each one, until the first whose name equals nodeName. It
	 * then sends, for example, :node_get_proc_loadavg([<token>],1) and waits up to 10 s. It
	 * returns the trimmed result on status 0 and null otherwise. No match, a timeout, a reply that
	 * is too short or an exception also give null.
	 */
	public synchronized String getNodeLoadAvg(String nodeName, int pos) {
		if (!isConnectionOK()) {
			return null;
		}
		try {
			List<Node> nodes = monitor.getNodes();

			Node node;
			for (Iterator<Node> it = nodes.iterator(); it.hasNext();) {
				node = it.next();

				log.debug("Token: " + node.getToken().getValue());

				if (node.getToken().getValue().equals("n_ffffffff")) {
					log.debug("Token n_ffffffff - skipping it.");
					continue;
				}

				log.debug("Attaching node: " + node.getToken().getValue());
				if (!node.isAttached()) {
					node.attach();
				}
				// This runs for every node passed before the match, and each call can wait up to
				// 10 s.
				attachNode(node);
				if (node.getInfo().getName().equals(nodeName)) {
					OcmgResponseHandler handler = new OcmgResponseHandler();
					monitor.getConnection().sendRequestNoWait(
							":node_get_proc_loadavg(" + "["
									+ node.getToken().toString() + "]" + ","
									+ pos + ")", handler, null);
					Reply reply = handler.pollReply(10, TimeUnit.SECONDS);
					if (reply == null) {
						log
								.warn("Didn't get a OCM-G reply in a given timeout.");
						return null;
					} else {
						if (reply.getFragmentsList().size() < 2) {
							log
									.warn("OCM-G reply don't have any entry for service response.");
							return null;
						}
						// The service answer is the first fragment of the second fragment group;
						// the first group is not examined.
						ReplyFragment fragment = reply.getFragmentsList().get(1).get(0);
						String loadAvg = null;
						if (fragment.getStatus() == 0) {
							loadAvg = fragment.getResult().trim();
						} else {
							log
									.warn("Some errors in an OCM-G reply - status: "
											+ fragment.getStatus()
											+ ", objects: "
											+ fragment.getObjList()
											+ ", result: "
											+ fragment.getResult() + ".");
						}
						return loadAvg;
					}
				}
			}
			return null;
		} catch (ConnectionException e) {
			e.printStackTrace();
			return null;
		} catch (MonitorException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Node lookup and attaching work as in getNodeLoadAvg. A timeout, a short reply, a non-zero
	 * status or an exception gives null.
	 */
	public synchronized String getNodeMemFree(String nodeName) {
		if (!isConnectionOK()) {
			return null;
		}
		try {
			List<Node> nodes = monitor.getNodes();

			Node node;
			for (Iterator<Node> it = nodes.iterator(); it.hasNext();) {
				node = it.next();
				if (node.getToken().getValue().equals("n_ffffffff")) {
					continue;
				}
				log.debug("Attaching node: " + node.getToken().getValue());
				if (!node.isAttached()) {
					node.attach();
				}
				attachNode(node);
				if (node.getInfo().getName().equals(nodeName)) {
					// First fetch the first meminfo line; its layout decides
					// which line holds the free memory value.

					OcmgResponseHandler handler = new OcmgResponseHandler();
					monitor.getConnection().sendRequestNoWait(
							":node_get_proc_meminfo(" + "["
									+ node.getToken().toString() + "],1)",
							handler, null);
					Reply reply = handler.pollReply(10, TimeUnit.SECONDS);
					if (reply == null) {
						return null;
					} else {
						if (reply.getFragmentsList().size() < 2) {
							log
									.warn("OCM-G reply don't have any entry for service response.");
							return null;
						}
						ReplyFragment fragment = reply.getFragmentsList().get(1).get(0);
						String firstLine = null;
						if (fragment.getStatus() == 0) {
							firstLine = fragment.getResult().trim();
						} else {
							return null;
						}

						String[] list = firstLine.split(" ");
						int par = 0;
						if (list.length == 2) {
							par = 1;
						} else {
							par = 4;
						}

						monitor.getConnection().sendRequestNoWait(
								":node_get_proc_meminfo(" + "["
										+ node.getToken().toString() + "]" + ","
										+ par + ")", handler, null);
						reply = handler.pollReply(10, TimeUnit.SECONDS);
						if (reply == null) {
							return null;
						} else {
							
							if (reply.getFragmentsList().size() < 2) {
								log.warn("OCM-G reply don't have any entry for service response.");
								return null;
							}
							ReplyFragment memFreeFragment = reply.getFragmentsList().get(1).get(0);
							
							String memFree = null;
							if (memFreeFragment.getStatus() == 0) {
								memFree = memFreeFragment.getResult().trim();
							}
							if (memFree == null) {
								log.error("Cant parse memory info from service reply.");
								return null;
							}
							
							return memFree;
						}
					}
				}
			}
			// Reached only when no node has this name.
			return null;
		} catch (ConnectionException e) {
			e.printStackTrace();
			return null;
		} catch (MonitorException e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized String getNodeSwapFree(String nodeName) {
		if (!isConnectionOK()) {
			return null;
		}
		try {
			List<Node> nodes = monitor.getNodes();

			Node node;
			for (Iterator<Node> it = nodes.iterator(); it.hasNext();) {
				node = it.next();
				if (node.getToken().getValue().equals("n_ffffffff")) {
					continue;
				}
				log.debug("Attaching node: " + node.getToken().getValue());
				if (!node.isAttached()) {
					node.attach();
				}
				attachNode(node);
				if (node.getInfo().getName().equals(nodeName)) {
					// First fetch the first meminfo line; its layout decides
					// which line holds the free swap value.

					OcmgResponseHandler handler = new OcmgResponseHandler();
					monitor.getConnection().sendRequestNoWait(
							":node_get_proc_meminfo(" + "["
									+ node.getToken().toString() + "],1)",
							handler, null);
					Reply reply = handler.pollReply(10, TimeUnit.SECONDS);
					if (reply == null) {
						return null;
					} else {

						if (reply.getFragmentsList().size() < 2) {
							log.warn("OCM-G reply don't have any entry for service response.");
							return null;
						}
						ReplyFragment fragment = reply.getFragmentsList().get(1).get(0);
						String firstLine = null;
						if (fragment.getStatus() == 0) {
							firstLine = fragment.getResult().trim();
						} else {
							return null;
						}

						String[] list = firstLine.split(" ");
						int par = 0;
						if (list.length == 2) {
							par = 12;
						} else {
							par = 21;
						}

						monitor.getConnection().sendRequestNoWait(
								":node_get_proc_meminfo(" + "["
										+ node.getToken().toString() + "]"
										+ "," + par + ")", handler, null);
						reply = handler.pollReply(10, TimeUnit.SECONDS);
						if (reply == null) {
							return null;
						} else {
							
							if (reply.getFragmentsList().size() < 2) {
								log.warn("OCM-G reply don't have any entry for service response.");
								return null;
							}
							ReplyFragment swapFreeFragment = reply.getFragmentsList().get(1).get(0);
							String swapFree = null;
							if (swapFreeFragment.getStatus() == 0) {
								swapFree = swapFreeFragment.getResult().trim();
							} 
							if (swapFree == null)
							{
								log.error("Cant parse memory info from service reply.");
								return null;
							}
							return swapFree;
						}
					}
				}
			}
			return null;
		} catch (ConnectionException e) {
			e.printStackTrace();
			return null;
		} catch (MonitorException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Interrupting the watchdog makes run return, either at the loop check or from its sleep.
	 */
	public void postDeregister() {
		// ends the watchdog
		watchdog.interrupt();
	}

	public void postRegister(Boolean registrationDone) {
	}

	/**
	 * Supplies the default name when the caller passes none; a name that is given is kept.
	 */
	public ObjectName preRegister(MBeanServer server, ObjectName name)
			throws Exception {
		if (name == null) {
			return new ObjectName("Monitoring:name=Ocmg");
		}
		else {
			return name;
		}
	}

	/**
	 * Stopping before deregistration disconnects and ends the MainSM while the bean is still
	 * registered.
	 */
	public void preDeregister() throws Exception {
		this.stop();
	}

	/**
	 * Watchdog: while a monitor exists, every 10 s it sends a print probe and waits up to 60 s. No
	 * reply or a connection error triggers a restart, and a failed restart is tried again. It ends
	 * when interrupted.
	 */
	public void run() {

		while (!Thread.currentThread().isInterrupted()) {
			try {
				// A local copy of the volatile field, so the probe and the later identity check
				// use the same monitor even if stop or restart replaces it.
				Monitor monitor = this.monitor;
				if (monitor != null) {
					log.debug("Sending controll message to OCM-G.");
					OcmgResponseHandler handler = new OcmgResponseHandler();
					monitor.getConnection().sendRequestNoWait(":print([])",
							handler, null);
					Reply reply = handler.pollReply(60, TimeUnit.SECONDS);
					// no restart when the probed monitor was stopped meanwhile
					if (reply == null && monitor == this.monitor) {
						this.recoverOcmg();
					}
				} else if (recovering) {
					// There is no monitor and an earlier restart failed, so this tries again every
					// 10 s or so until one connects or stop clears the flag.
					this.recoverOcmg();
				}
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				return;
			} catch (ConnectionException e) {
				e.printStackTrace();
				// Here monitor is the field, since the local copy exists only inside the try
				// block.
				if (monitor != null) {
					this.recoverOcmg();
				}
			}
		}

	}

	/**
	 * Sends :node_attach with the token's value and waits up to 10 s. The outcome is only logged,
	 * so callers go on whatever happens, and a send failure is printed while the poll still runs.
	 */
	private void attachNode(Node node) {
		OcmgResponseHandler handler = new OcmgResponseHandler();
		try {
			monitor.getConnection().sendRequestNoWait(
					":node_attach(" + "[" + node.getToken().getValue() + "],"
							+ ")", handler, null);
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		Reply reply = handler.pollReply(10, TimeUnit.SECONDS);
		if (reply == null) {
			log.warn("Didn't get a OCM-G reply in the given timeout.");
			return;
		} else {
			if (reply.getFragmentsList().size() < 2) {
				log.warn("OCM-G reply don't have any entry for service response.");
				return;
			}
			ReplyFragment fragment = reply.getFragmentsList().get(1).get(0);
			if (fragment.getStatus() == 0) {
				return;
			} else {
				log.warn("Some errors in an OCM-G reply - status: "
						+ fragment.getStatus() + ", objects: "
						+ fragment.getObjList() + ", result: "
						+ fragment.getResult() + ".");
			}
		}
	}

	/**
	 * Probes with :print([]) and returns true only if a reply comes within 10 s; with no monitor
	 * it returns false without sending. Callers that already hold the lock re-enter it.
	 */
	private synchronized boolean isConnectionOK() {
		try {
			if (monitor == null) {
				return false;
			}

			log.debug("Testing connection to OCM-G.");
			OcmgResponseHandler handler = new OcmgResponseHandler();
			monitor.getConnection().sendRequestNoWait(":print([])", handler,
					null);
			Reply reply = handler.pollReply(10, TimeUnit.SECONDS);
			if (reply != null) {
				return true;
			} else {
				return false;
			}
		} catch (ConnectionException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stop, then start: with a remembered VO and version it relaunches those, otherwise it
	 * rediscovers. recovering is set last, after stop cleared it, so it is true exactly when this
	 * attempt left no monitor.
	 */
	private synchronized void restart() {
		log.info("Restarting OCM-G.");
		stop();
		if (voName != null && ocmgVersion != null) {
			start(voName, ocmgVersion);
		}
		else {
			start();
		}
		recovering = (monitor == null);

	}

	private void recoverOcmg() {
		log.info("Trying to recover the OCM-G system.");
		restart();
	}
}
