/*
 * Reads a child's standard output line by line until the stream ends. It keeps the text after the
 * first "MainSM Connection String: " prefix, for example "host:4000", in a volatile field that
 * another thread polls.
 */
package org.zaldeto.modules.ocmg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

class OutputStreamParser extends Thread {
	private static Logger log = Logger.getLogger(OutputStreamParser.class);
	
	private InputStream is;
	
	private volatile String address = null;
	
	OutputStreamParser(InputStream is) {
		this.is = is;
	}
	
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line=null;
			// Reading continues after a match so that the child's output keeps being consumed.
			while ((line = br.readLine()) != null) {
				if (address == null) {
					line = line.trim();
					if (line.startsWith("MainSM Connection String: ")) {
						address = line.replace("MainSM Connection String: ", "");
						log.debug("OCM-G address: " + address);
					}
				}
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

	}

	public String getAddress() {
		return address;
	}
}
