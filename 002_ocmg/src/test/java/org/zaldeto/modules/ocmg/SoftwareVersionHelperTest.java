/*
 * Checks that names split at the last dash and that versions compare part by part as numbers: 2.9
 * is below 2.10 because 9 is below 10, 1.2 equals 1.2.0, and a name with no version sorts below a
 * versioned one. Different names give 1 in either order.
 */
package org.zaldeto.modules.ocmg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.zaldeto.modules.ocmg.SoftwareVersionHelper.compare;
import static org.zaldeto.modules.ocmg.SoftwareVersionHelper.getName;
import static org.zaldeto.modules.ocmg.SoftwareVersionHelper.getVersion;

import org.junit.Test;

public class SoftwareVersionHelperTest {
	@Test
	public void comparesVersionPartsAsNumbers() {
		assertTrue(compare("ocmg-2.9", "ocmg-2.10") < 0);
		assertTrue(compare("ocmg-2.10", "ocmg-2.9") > 0);
		assertEquals(0, compare("ocmg-1.2", "ocmg-1.2.0"));
		assertEquals(0, compare("ocmg", "ocmg"));
		assertTrue(compare("ocmg", "ocmg-2.1") < 0);
	}

	@Test
	public void differentNamesCompareAsOne() {
		assertEquals(1, compare("ocmg-1.0", "other-2.0"));
		assertEquals(1, compare("other-2.0", "ocmg-1.0"));
	}

	@Test
	public void splitsAtLastDash() {
		assertEquals("my-ocmg", getName("my-ocmg-2.1"));
		assertEquals("2.1", getVersion("my-ocmg-2.1"));
		assertEquals("ocmg", getName("ocmg"));
		assertNull(getVersion("ocmg"));
	}
}
