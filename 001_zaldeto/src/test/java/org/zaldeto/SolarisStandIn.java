package org.zaldeto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Lays a fresh copy of the Solaris stand-in's shipped state where the surefire configuration points
 * SOLARIS_ROOT and jims.agent.solaris.root, so every test class starts from the plainest state.
 */
public final class SolarisStandIn {

    private SolarisStandIn() {
    }

    /** Replaces the state copy with the shipped state and returns it. */
    public static File freshRoot() throws IOException {
        Path root = Paths.get(System.getProperty("jims.agent.solaris.root"));
        Path shipped = Paths.get(System.getProperty("solaris.state"));
        if (Files.exists(root)) {
            try (Stream<Path> old = Files.walk(root)) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        try (Stream<Path> files = Files.walk(shipped)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Files.copy(from, root.resolve(shipped.relativize(from).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return root.toFile();
    }

    /** Runs a shell command line with the stand-ins on PATH, e.g. to edit the state, and returns its output. */
    public static String sh(String command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
