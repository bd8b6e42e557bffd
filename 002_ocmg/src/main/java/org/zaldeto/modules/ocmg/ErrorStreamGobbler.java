package org.zaldeto.modules.ocmg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Drains the MainSM error stream into the log, one line at a time, so the child never blocks on a
 * full pipe.
 */
class ErrorStreamGobbler extends Thread {
	private static Logger log = Logger.getLogger(ErrorStreamGobbler.class);

	private InputStream is;

	ErrorStreamGobbler(InputStream is) {
		this.is = is;
	}

	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line = null;
			while ((line = br.readLine()) != null) {
				log.warn("MainSM: " + line);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
