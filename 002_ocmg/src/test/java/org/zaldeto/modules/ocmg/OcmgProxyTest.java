/*
 * Drives the proxy through its MBean on the platform server after its main has registered it.
 * Tests check that it connects to a local MainSM, forwards node queries, and survives stop, start,
 * reconnect and killed MainSM processes. All tests share one proxy.
 */
package org.zaldeto.modules.ocmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The proxy, started by its main and used through JMX, with the stand-in MainSM found through
 * VO_IHEP_SW_DIR (set by the build). Every test leaves the proxy connected.
 */
public class OcmgProxyTest {
	private static ObjectName name;
	private static OcmgProxyMBean proxy;

	@BeforeClass
	public static void startProxy() throws Exception {
		// main registers the MBean, so the proxy can be built only after it returns.
		OcmgProxy.main(new String[0]);
		name = new ObjectName("Monitoring:name=Ocmg");
		proxy = JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), name, OcmgProxyMBean.class);
	}

	@AfterClass
	public static void stopProxy() throws Exception {
		// preDeregister stops the MainSM.
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
	}

	@Test
	public void startsMainSMAndConnects() {
		assertTrue(proxy.isActive());
		// The address must be host:port on loopback.
		assertTrue(proxy.getAddress().matches("127\\.0\\.0\\.1:\\d+"));
	}

	@Test
	public void listsNodes() {
		assertEquals("wn01,wn02", proxy.getNodeList());
	}

	@Test
	public void readsLoadAverages() throws Exception {
		String[] before = loadAvg();
		// Load averages change while running, so each value must equal the /proc/loadavg field
		// read just before or just after the calls.
		String[] got = { proxy.getNodeLoadAvg1("wn02"), proxy.getNodeLoadAvg5("wn02"), proxy.getNodeLoadAvg15("wn02") };
		String[] after = loadAvg();
		for (int i = 0; i < 3; i++) {
			assertTrue(got[i], got[i].equals(before[i]) || got[i].equals(after[i]));
		}
		assertNull(proxy.getNodeLoadAvg1("nosuch"));
	}

	@Test
	public void readsFreeMemoryAndSwap() {
		assertTrue(proxy.getNodeMemFree("wn01").matches("MemFree: \\d+"));
		assertTrue(proxy.getNodeSwapFree("wn01").matches("SwapFree: \\d+"));
	}

	@Test
	public void stopsStartsAndReconnects() {
		// After stop, start with VO and version brings the proxy back; a plain start moves it to a
		// new address, and connect after disconnect must restore that address.
		proxy.stop();
		assertFalse(proxy.isActive());
		proxy.start("ihep", "2.1");
		String first = proxy.getAddress();
		assertNotNull(first);
		proxy.start();
		String second = proxy.getAddress();
		assertNotNull(second);
		assertNotEquals(first, second);
		proxy.disconnect();
		assertFalse(proxy.isActive());
		proxy.connect(second);
		assertEquals(second, proxy.getAddress());
	}

	@Test(timeout = 75000)
	public void watchdogRestartsKilledMainSM() throws Exception {
		String address = proxy.getAddress();
		assertNotNull(address);
		// The loop has no limit of its own; the 75 s timeout fails the test if no new address ever
		// appears.
		killMainSMs();
		String now;
		while ((now = proxy.getAddress()) == null || now.equals(address)) {
			Thread.sleep(1000);
		}
	}

	@Test(timeout = 75000)
	public void watchdogRetriesFailedRestart() throws Exception {
		// Builds a VO named test whose ocmg-2.1 is a symbolic link to the ihep one, so deleting
		// and recreating the link removes and restores the monitor.
		Path vo = Paths.get(System.getenv("VO_TEST_SW_DIR"));
		Path ocmg = vo.resolve("ocmg-2.1");
		Path target = Paths.get(System.getenv("VO_IHEP_SW_DIR"), "ocmg-2.1").toAbsolutePath();
		Files.createDirectories(vo);
		Files.deleteIfExists(ocmg);
		Files.createSymbolicLink(ocmg, target);
		proxy.start("test", "2.1");
		assertTrue(proxy.isActive());
		Files.delete(ocmg);
		killMainSMs();
		// the watchdog's restart fails while the monitor is missing
		Thread.sleep(15000);
		assertFalse(proxy.isActive());
		Files.createSymbolicLink(ocmg, target);
		while (!proxy.isActive()) {
			Thread.sleep(1000);
		}
		proxy.start();
	}

	private static void killMainSMs() {
		// Only direct children whose command line mentions cg-ocmg-monitor; at least one is
		// required, so the test cannot pass without killing anything.
		List<ProcessHandle> mainSMs = ProcessHandle.current().children()
				.filter(p -> p.info().commandLine().orElse("").contains("cg-ocmg-monitor")).collect(Collectors.toList());
		assertFalse(mainSMs.isEmpty());
		mainSMs.forEach(ProcessHandle::destroyForcibly);
	}

	private static String[] loadAvg() throws Exception {
		// Fields 0 to 2 of /proc/loadavg are the 1, 5 and 15 minute averages.
		return new String(Files.readAllBytes(Paths.get("/proc/loadavg"))).split(" ");
	}
}
