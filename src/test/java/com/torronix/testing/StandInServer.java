/*
 * ensureRunning probes /control/status and, when nothing answers with 200, starts the node server
 * with PORT set and its output appended to a log file, registers a shutdown hook to destroy it,
 * and polls every 100 ms for up to 15 s. It fails early if the process dies. It is synchronized,
 * so concurrent callers cannot start two servers. get turns every failure into null, which is what
 * both the probe and the tests check for.
 */
package com.torronix.testing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The stand-in meeting server (stubs/server/server.js) for tests: started once per JVM on
 * 127.0.0.1:3030 unless one already answers there, stopped when the JVM exits. Its output goes
 * to target/stand-in-server.log.
 */
public final class StandInServer {
    public static final String URL = "http://127.0.0.1:3030";
    /**
     * Set only when this JVM started the server.
     */
    private static Process process;

    private StandInServer() {
    }

    public static synchronized void ensureRunning() {
        if (get("/control/status") != null) {
            return;
        }
        try {
            ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stand-in-server.log")));
            builder.environment().put("PORT", "3030");
            process = builder.start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start node stubs/server/server.js", e);
        }
        // The local copy is what the hook and the wait loop hold, even if process is reassigned
        // later.
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        long end = System.currentTimeMillis() + 15000;
        while (get("/control/status") == null) {
            if (!started.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stand-in server did not come up, see target/stand-in-server.log");
            }
            sleep(100);
        }
    }

    /** GET on the server (e.g. "/control/share?room=4711"): the body, or null if nothing answers with 200. */
    public static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
            // Short timeouts keep a status probe quick when nothing listens.
            c.setConnectTimeout(500);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Error statuses make getInputStream throw, which the catch turns into null; the
                // 200 check also rejects other success codes.
                return c.getResponseCode() == 200 ? body : null;
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
