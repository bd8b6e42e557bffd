/*
 * Starts the cg-ocmg-monitor program from a VO software directory and waits for it to print a
 * connection string. runMainSMProcess builds the install path and a small environment, then starts
 * the child. It hands the child's output to an OutputStreamParser thread and polls that parser for
 * about 5 s, then copies the parsed address into this object. Each failure returns null, and a
 * child that never reports an address is stopped first. stopMainSMProcess acts only on its first
 * call.
 */
package org.zaldeto.modules.ocmg;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class OCMGProcess {
	private static Logger log = Logger.getLogger(OCMGProcess.class);
	
	/**
	 * Handle of the launched monitor process; it stays null until exec has run.
	 */
	private Process mainSM = null;
	
	private boolean isStopped = false;
	
	private OutputStreamParser outputParser;
	private ErrorStreamGobbler errorConsumer;
	
	private String address = null;
	
	private OCMGProcess() {		
	}
	
	/**
	 * Example: voName "ihep" reads VO_IHEP_SW_DIR, and version "2.10" gives <swDir>/ocmg-2.10 as
	 * the install root.
	 */
	public static OCMGProcess runMainSMProcess(String voName, String ocmgVersion) {
		String swDir = System.getenv("VO_" + voName.toUpperCase() + "_SW_DIR");
		if (swDir == null) {
			return null;
		}
		// Rejecting separators keeps the version to a single path component under the software
		// directory.
		if (ocmgVersion == null || ocmgVersion.indexOf('/') != -1 || ocmgVersion.indexOf(File.separatorChar) != -1) {
			log.info("Invalid OCM-G version: " + ocmgVersion);
			return null;
		}
		String ocmgLocation = swDir + "/ocmg-" + ocmgVersion;
		String cg_location = "CG_LOCATION=" + ocmgLocation;
		String path = "PATH=" + ocmgLocation + "/bin:" + System.getenv("PATH");
		String ld_lib_path = "LD_LIBRARY_PATH=" + ocmgLocation + "/lib:" + ocmgLocation + "/lib/applib:" + System.getenv("LD_LIBRARY_PATH");
		
		log.info("OCM-G location: " + cg_location);
		
		OCMGProcess ocmgProcess = new OCMGProcess();
		
		try {
			// Because the environment array is not null, the child gets only these three
			// variables, not this JVM's environment.
			ocmgProcess.mainSM = Runtime.getRuntime().exec(new String[] { ocmgLocation + "/bin/cg-ocmg-monitor" }, new String[] { cg_location, path, ld_lib_path });
			
			// parsowanie outputu procesu i czekanie na adres OCMG
			log.info("OCM-G process " + (ocmgProcess.mainSM == null ? "could not be started." : "started."));
			
			ocmgProcess.outputParser = new OutputStreamParser(ocmgProcess.mainSM.getInputStream());
			ocmgProcess.errorConsumer = new ErrorStreamGobbler(ocmgProcess.mainSM.getErrorStream());
			
			ocmgProcess.outputParser.start();
			ocmgProcess.errorConsumer.start();
			
			// czekanie na zmienna z parsera (adres ocmg), przewidzianych ok. 5sek
			int attempts = 0;
			// 25 sleeps of 200 ms give the parser thread about 5 s to see the address line.
			while (ocmgProcess.outputParser.getAddress() == null && attempts < 25) {
				try {
					Thread.sleep(200);
					attempts++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (ocmgProcess.outputParser.getAddress() == null) {
				log.info("Couldn't get OCM-G address.");
				// Stopping here keeps a child with no usable address from running on after the
				// null return.
				ocmgProcess.stopMainSMProcess();
				return null;
			}
			
			ocmgProcess.address = ocmgProcess.outputParser.getAddress();
		} catch (IOException e) {
			// If exec fails, null is returned as on the other failures.
			e.printStackTrace();
			return null;
		}
		
		return ocmgProcess;
	}

	public Process getMainSMProcess() {
		return mainSM;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void stopMainSMProcess() {
		log.info("Trying to stop OCM-G process.");
		if (!isStopped) {
			log.info("Destroying OCM-G process.");
			if (mainSM != null) {
				mainSM.destroy();
			}
			
			this.isStopped = true;
			
			// To be sure we really stop OCG-G's MainSM, we also kill the processes by
			// killing cg-ocmg-monitor processes responsible for establishing SiteSMs
			log.info("Stopping existing SiteSM processes by kill signal.");
			try {
				// pkill -f matches the pattern against full command lines, so it signals any
				// cg-ocmg-monitor process with a later -SM argument, not only this child.
				Runtime.getRuntime().exec(new String[] { "pkill", "-f", "cg-ocmg-monitor.*-SM"});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	
	}
}
