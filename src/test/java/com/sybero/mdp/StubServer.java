/*
 * Starts the stubs/tms_server.py process for each instance and takes its port from the first line
 * it prints. A daemon thread then queues every later output line. nextPoint takes the next line,
 * strips the "stored " prefix and parses the rest as JSON. close ends the process.
 */
package com.sybero.mdp;

import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs stubs/tms_server.py on a free port of this machine and collects the points it stores. */
final class StubServer implements Closeable {
    private final Process process;
    private final BlockingQueue<String> stored = new LinkedBlockingQueue<>();
    final String url;

    StubServer(String drivers) throws IOException {
        // Port 0 lets the system pick a free port, and stderr is merged so that one reader
        // consumes all output.
        process = new ProcessBuilder("python3", "stubs/tms_server.py", "--port", "0", "--drivers", drivers)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // Every non-digit is removed from the first line, so that line must hold no digits other
        // than the port.
        url = "http://127.0.0.1:" + out.readLine().replaceAll("\\D", "");
        // A daemon thread, so it never keeps the test JVM alive.
        Thread reader = new Thread(() -> out.lines().forEach(stored::add));
        reader.setDaemon(true);
        reader.start();
    }

    /** The next point that the server stored, waiting for the upload thread. */
    JSONObject nextPoint() throws Exception {
        // Waits up to 10 s because uploads run on other threads; a timeout fails the test with "no
        // point stored".
        String line = stored.poll(10, TimeUnit.SECONDS);
        assertNotNull("no point stored", line);
        return new JSONObject(line.substring("stored ".length()));
    }

    @Override
    public void close() {
        process.destroy();
    }
}
