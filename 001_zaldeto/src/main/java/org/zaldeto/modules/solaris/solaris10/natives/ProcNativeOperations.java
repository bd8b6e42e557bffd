package org.zaldeto.modules.solaris.solaris10.natives;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.solaris10.ProcessResUsage;

/**
 * Reads the processes of the host through ps.
 */
public class ProcNativeOperations {

    private static final Logger logger = Logger.getLogger(ProcNativeOperations.class);

    /**
     * Returns every process of the host with its zone, project, lwps, sizes (kB) and percentages.
     *
     * @throws JimsManagementException if ps fails or prints a line that can't be read
     */
    public static List<ProcessResUsage> getProjectInfos() throws JimsManagementException {
        List<String> lines = CommandRunner.run("ps", "-e", "-o", "pid,zoneid,projid,nlwp,vsz,rss,pcpu,pmem");
        List<ProcessResUsage> procs = new ArrayList<ProcessResUsage>();
        // the first line is the header
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 8)
                continue;
            try {
                ProcessResUsage proc = new ProcessResUsage(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                        Integer.parseInt(f[2]));
                proc.setLwps(Integer.parseInt(f[3]));
                proc.setSize(Double.parseDouble(f[4]));
                proc.setRss(Double.parseDouble(f[5]));
                proc.setPctCpu(Double.parseDouble(f[6]));
                proc.setPctMem(Double.parseDouble(f[7]));
                procs.add(proc);
            } catch (NumberFormatException e) {
                String msg = "Unexpected ps line: " + line;
                logger.error(msg, e);
                throw new JimsManagementException(msg, e);
            }
        }
        return procs;
    }
}
