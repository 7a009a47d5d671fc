package com.velbetia.ecgnow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the server replacement (stubs/server under php -S) once per test run, on a fresh
 * database, at the address of the app's base_url; and waits for asynchronous answers.
 */
public final class TestServer {

    private static Process process;

    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        URI base = URI.create(RuntimeEnvironment.getApplication().getString(R.string.base_url));
        File db = File.createTempFile("ecgnow", ".sqlite");
        db.delete();
        ProcessBuilder builder = new ProcessBuilder("php", "-S", base.getHost() + ":" + base.getPort(),
                "-t", "stubs/server");
        builder.environment().put("ECGNOW_DB", db.getPath());
        builder.redirectErrorStream(true);
        builder.redirectOutput(new File("target/php-server.log"));
        process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(base.getHost(), base.getPort()), 200);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("server replacement did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds (answers arrive there through loopj and
     * Picasso), failing after 15 seconds.
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
