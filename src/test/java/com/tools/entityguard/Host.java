package com.tools.entityguard;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.tools.standin.StandInServer;

/** The stand-in server created in-process with EntityGuard loaded from the class path, ticked by hand. */
final class Host implements AutoCloseable {

    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    final StandInServer server;
    final EntityGuard plugin;

    /** A non-null config is written as plugins/EntityGuard/config.yml before the plug-in starts. */
    Host(Path dir, boolean regionized, String config) throws Exception {
        if (config != null) {
            Path file = dir.resolve("plugins/EntityGuard/config.yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, config);
        }
        server = new StandInServer(dir.toFile(), regionized, new PrintStream(console, true, StandardCharsets.UTF_8));
        plugin = (EntityGuard) server.loadPlugin(Host.class.getClassLoader());
    }

    /** Runs heartbeats, each five ticks, and the sweeps they dispatch. */
    void beats(int n) {
        for (int i = 0; i < n * (int) EntityGuard.TICK_INTERVAL; i++) {
            server.tick();
        }
    }

    /** Runs a console line and returns what the console printed meanwhile. */
    String run(String line) {
        console.reset();
        server.console(line);
        return out();
    }

    /** All console output since the last run(). */
    String out() {
        return console.toString(StandardCharsets.UTF_8);
    }

    static int occurrences(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    int count(EntityCategory cat) {
        return plugin.registry().count(cat);
    }

    @Override
    public void close() {
        server.stop();
    }
}
