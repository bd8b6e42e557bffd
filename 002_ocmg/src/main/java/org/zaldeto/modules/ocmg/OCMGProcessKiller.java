/*
 * Shutdown-hook thread that stops the most recently set OCM-G process and then runs killall on
 * every cg-ocmg-monitor process.
 */
package org.zaldeto.modules.ocmg;

import java.io.IOException;

import org.apache.log4j.Logger;

class OCMGProcessKiller extends Thread {
	private static Logger log = Logger.getLogger(OCMGProcessKiller.class);
	
	private OCMGProcess process = null;
	
	public void setOCMGProcess(OCMGProcess p) {
		this.process = p;
	}
	
	/**
	 * The work is done in start itself, so it runs on the thread that calls start. A null process
	 * is only logged, and killall still runs.
	 */
	public void start() {
		try {
			log.info("ShutdownHook for killing OCM-G process started.");
			if (process != null) {
				process.stopMainSMProcess();
			} else {
				log.debug("It looks like MainSM process has been already stopped.");
			}
			log.info("Stopping remaining cg-ocmg-monitor processes by sending kill signal.");
			Runtime.getRuntime().exec(new String[] { "killall", "cg-ocmg-monitor" });
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
