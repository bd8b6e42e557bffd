package org.zaldeto.modules.solaris.solaris10.natives;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.zaldeto.agent.exception.JimsManagementException;

/**
 * Runs a Solaris command by name from PATH, without a shell, and hands back its output lines.
 */
public final class CommandRunner {

    private static final Logger logger = Logger.getLogger(CommandRunner.class);

    private CommandRunner() {
    }

    /**
     * Runs the command and returns the lines of its standard output.
     *
     * @param cmd the command name followed by its arguments
     * @throws JimsManagementException if it can't be started or exits non-zero; the message is the
     *             command's standard error text when it wrote any
     */
    public static List<String> run(String... cmd) throws JimsManagementException {
        String command = String.join(" ", cmd);
        logger.debug("Running: " + command);
        try {
            Process process = new ProcessBuilder(cmd).start();
            process.getOutputStream().close();
            // stderr is drained alongside stdout, so neither pipe can fill up and stall the command
            CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> readAll(process));
            List<String> lines;
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                lines = out.lines().collect(Collectors.toList());
            }
            int exit = process.waitFor();
            if (exit != 0) {
                String msg = stderr.join().trim();
                if (msg.isEmpty())
                    msg = command + " failed with exit code " + exit;
                logger.warn(command + ": " + msg);
                throw new JimsManagementException(msg);
            }
            return lines;
        } catch (IOException e) {
            String msg = "Couldn't run " + command + ": " + e.getMessage();
            logger.error(msg, e);
            throw new JimsManagementException(msg, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new JimsManagementException("Interrupted while running " + command, e);
        }
    }

    private static String readAll(Process process) {
        try {
            return new String(process.getErrorStream().readAllBytes());
        } catch (IOException e) {
            return "";
        }
    }
}
