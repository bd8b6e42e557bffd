package org.zaldeto.modules.solaris.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;
import org.zaldeto.model.solaris.CpuState;
import org.zaldeto.modules.solaris.solaris10.natives.CommandRunner;

/**
 * CPU usage per processor from the cpu_stat tick counters that kstat prints.
 */
public class KstatAccess {

    private static final Logger logger = Logger.getLogger(KstatAccess.class);

    private static final KstatAccess instance = new KstatAccess();

    /** The counters read, in this order. */
    private static final List<String> TICKS = Arrays.asList("idle", "user", "kernel", "wait");

    /** Counters of the previous call per CPU id. */
    private Map<Integer, long[]> previous = new HashMap<Integer, long[]>();

    private KstatAccess() {
    }

    /**
     * @return the single kstat reader
     */
    public static KstatAccess getInstance() {
        return instance;
    }

    /**
     * Returns the usage of each CPU in whole percent, (user + kernel) of all ticks since the
     * previous call (the first call: since boot), 0 when no ticks passed.
     *
     * @throws JimsManagementException if kstat fails or prints a value that can't be read
     */
    public synchronized List<CpuState> getCpuStates() throws JimsManagementException {
        Map<Integer, long[]> current = new TreeMap<Integer, long[]>();
        try {
            for (String line : CommandRunner.run("kstat", "-p", "cpu_stat:::")) {
                // cpu_stat:<n>:cpu_stat<n>:<statistic> <value>
                String[] f = line.trim().split("\\s+");
                String[] key = f[0].split(":");
                int index = key.length == 4 && f.length == 2 ? TICKS.indexOf(key[3]) : -1;
                if (index >= 0) {
                    current.computeIfAbsent(Integer.valueOf(key[1]), k -> new long[TICKS.size()])[index] =
                            Long.parseLong(f[1]);
                }
            }
        } catch (NumberFormatException e) {
            String msg = "Unexpected kstat output: " + e.getMessage();
            logger.error(msg, e);
            throw new JimsManagementException(msg, e);
        }
        List<CpuState> states = new ArrayList<CpuState>();
        for (Map.Entry<Integer, long[]> cpu : current.entrySet()) {
            long[] now = cpu.getValue();
            long[] before = previous.getOrDefault(cpu.getKey(), new long[TICKS.size()]);
            long busy = now[1] - before[1] + now[2] - before[2];
            long total = busy + now[0] - before[0] + now[3] - before[3];
            states.add(new CpuState(cpu.getKey(), total == 0 ? 0 : (int) Math.round(100.0 * busy / total)));
        }
        previous = current;
        return states;
    }
}
