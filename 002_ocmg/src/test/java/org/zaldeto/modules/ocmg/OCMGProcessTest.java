/*
 * runMainSMProcess must return null in each refused case: a version containing a slash, a version
 * with no monitor installed, and a VO with no software directory.
 */
package org.zaldeto.modules.ocmg;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OCMGProcessTest {
	@Test
	public void refusesVersionWithSlash() {
		assertNull(OCMGProcess.runMainSMProcess("ihep", "../ocmg-2.1"));
	}

	@Test
	public void missingMonitorGivesNull() {
		assertNull(OCMGProcess.runMainSMProcess("ihep", "9.9"));
	}

	@Test
	public void needsVoDirectory() {
		assertNull(OCMGProcess.runMainSMProcess("nosuchvo", "2.1"));
	}
}
