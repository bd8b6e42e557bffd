/*
 * Splits names of the form name-version at the last dash and orders them by version; OcmgProxy
 * uses it to pick the newest ocmg directory.
 */
package org.zaldeto.modules.ocmg;

public class SoftwareVersionHelper {
	/**
	 * Returns the part before the last dash: "ocmg-2.10" gives "ocmg" and "a-b-1" gives "a-b".
	 * With no dash it returns the whole name.
	 */
	public static String getName(String name) {
		int dashPos = name.lastIndexOf('-');
		if (dashPos == -1) {
			return name;
		}
		return name.substring(0, dashPos);
	}

	/**
	 * Returns the part after the last dash, such as "2.10". It returns null when there is no dash,
	 * and compare treats that as version 0.
	 */
	public static String getVersion(String name) {
		int dashPos = name.lastIndexOf('-');
		if (dashPos == -1) {
			return null;
		}
		return name.substring(dashPos + 1);
	}

	/**
	 * Compares dot-separated numeric versions part by part, counting missing parts as 0, so 2.10 >
	 * 2.9 and 1.2 equals 1.2.0; a name without a version counts as version 0. Different names always
	 * return 1.
	 */
	public static int compare(String name1, String name2) {
		if (!getName(name1).equals(getName(name2))) {
			return 1;
		}
		
		String version1 = getVersion(name1);
		String version2 = getVersion(name2);
		
		String[] versionNumbers1 = version1 == null ? new String[0] : version1.split("\\.");
		String[] versionNumbers2 = version2 == null ? new String[0] : version2.split("\\.");
		
		// A non-numeric part makes Integer.parseInt throw NumberFormatException, which compare
		// does not catch.
		for (int i = 0; i < versionNumbers1.length || i < versionNumbers2.length; i++) {
			int versionNumber1;
			if (i < versionNumbers1.length) {
				versionNumber1 = Integer.parseInt(versionNumbers1[i]);
			}
			else {
				versionNumber1 = 0;
			}
			
			int versionNumber2;
			if (i < versionNumbers2.length) {
				versionNumber2 = Integer.parseInt(versionNumbers2[i]);
			}
			else {
				versionNumber2 = 0;
			}
			
			if (versionNumber1 < versionNumber2) {
				return -1;
			}
			else if (versionNumber1 > versionNumber2) {
				return 1;
			}
		}
		
		return 0;
	}
}
