// Stand-in for the OCM-G client library's object token.
package org.balticgrid.ocmg.objects;

/**
 * Names an object of the monitor in requests, e.g. {@code n_00000001} for a node.
 */
public class Token {
	private final String value;

	Token(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return value;
	}
}
