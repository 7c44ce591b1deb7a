package dev.mhc.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in server as the start joins the mod, with console lines in and the printed lines out. */
final class TestServer implements AutoCloseable {
    final Path folder;
    final Main host;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private TestServer(Path folder, Main host) {
        this.folder = folder;
        this.host = host;
        // Autoflush, so every printed line is in the buffer by the time run reads it.
        host.server.out = new PrintStream(out, true, StandardCharsets.UTF_8);
    }

    /** A new server on a fresh folder, with these config lines written to config/mhc-server-control.toml first. */
    static TestServer start(String... config) {
        try {
            // Each start gets its own temporary folder, so tests share no saves.
            return start(Files.createTempDirectory("mhc-test"), config);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    static TestServer start(Path folder, String... config) {
        // Birth rolls are random; unless a test sets [birth], players join quirkless so that no
        // roll takes a unique quirk that the test then assigns.
        String text = String.join("\n", config) + "\n";
        // If a test names [birth], it owns the birth settings; any it leaves out keep their
        // defaults.
        if (!text.contains("[birth]")) text = "[birth]\nquirkChance = 0.0\n" + text;
        try {
            Files.createDirectories(folder.resolve("config"));
            // The file is written before Main.start so that the mod reads these values on start.
            // On a restart with the same folder, it is overwritten.
            Files.writeString(folder.resolve("config/mhc-server-control.toml"), text);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return new TestServer(folder, Main.start(folder));
    }

    /** Runs console lines (see the README) and returns what they printed. */
    String run(String... lines) {
        // Cleared first, so the result holds only what these lines printed.
        out.reset();
        for (String line : lines) host.exec(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    ServerPlayer join(String name) {
        run("join " + name);
        return host.player(name);
    }

    @Override
    public void close() {
        // Stopping clears per-server state, which StartJobsTest checks.
        host.stop();
    }
}
