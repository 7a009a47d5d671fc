/*
 * Runs one PHP built-in server process for all tests in the JVM and gives tests ways to drive it
 * and wait on the app. start() sets the shared static state, and post, upload and newUser need the
 * baseUrl it fills in. Requests go straight over HttpURLConnection, so a test can prepare or
 * inspect server data without the app. await pumps the Robolectric main looper so the app's own
 * asynchronous callbacks can run. logIn writes the same preference keys the app reads.
 */
package com.velbetia.ecgnow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the server replacement (stubs/server under php -S) once per test run, on a fresh
 * database, at the address of the app's base_url; and waits for asynchronous answers.
 */
public final class TestServer {

    /**
     * Non-null once the server is started. start() treats it as its started flag, and the shutdown
     * hook destroys it.
     */
    private static Process process;
    /**
     * send() appends paths to it with no separator: "register.php" becomes baseUrl +
     * "register.php".
     */
    private static String baseUrl;
    /**
     * Grows on every newUser call, so emails stay distinct even if nanoTime repeats.
     */
    private static int users;

    /**
     * Being synchronized, with the null check, ensures that concurrent or repeated calls never
     * launch a second process.
     */
    public static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        baseUrl = RuntimeEnvironment.getApplication().getString(R.string.base_url);
        URI base = URI.create(baseUrl);
        File db = File.createTempFile("ecgnow", ".sqlite");
        // The temp file only reserves a unique name. Deleting it leaves ECGNOW_DB pointing at a
        // path with no file yet, which gives each run a new database.
        db.delete();
        // URI.getPort() returns -1 when the URL has no explicit port, so base_url must name one.
        ProcessBuilder builder = new ProcessBuilder("php", "-S", base.getHost() + ":" + base.getPort(),
                "-t", "stubs/server");
        builder.environment().put("ECGNOW_DB", db.getPath());
        builder.redirectErrorStream(true);
        // Server output is appended to a log file relative to the working directory, so tests must
        // run from the project root.
        builder.redirectOutput(new File("target/php-server.log"));
        process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls for up to 10 seconds. Each attempt costs up to a 200 ms connect timeout plus a 100
        // ms sleep.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(base.getHost(), base.getPort()), 200);
                // A successful connect means the server is listening. try-with-resources closes
                // the probe socket.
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
     * Picasso), failing after 30 seconds.
     */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            // idleFor advances Robolectric's clock by 50 ms and runs the main-looper tasks that
            // are due. The real sleep below gives background network threads time to post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Posts a form straight to the server (name, value, name, value...) and returns its answer, to
     * prepare or check the server's side of a job.
     */
    public static JSONObject post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields come in name-value pairs, so an odd count throws on fields[i + 1]. Only values
        // are URL-encoded: ("a", "1 2") gives "a=1+2".
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return send(path, "application/x-www-form-urlencoded", body.toString().getBytes("UTF-8"));
    }

    /**
     * Posts a multipart form as the app's uploads do, with the placeholder picture as fileField.
     */
    public static JSONObject upload(String path, String fileField, String... fields) throws Exception {
        // The boundary is not checked against field contents, so values containing it would
        // corrupt the body.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                + "\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
        // The file part always carries this picture's bytes. The path is relative to the working
        // directory.
        body.write(Files.readAllBytes(Paths.get("src/main/res/drawable/placeholder.png")));
        // The closing delimiter ends with "--"; without it the server would not see the form as
        // finished.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private static JSONObject send(String path, String contentType, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Asking for output makes HttpURLConnection send a POST. No timeouts are set, so a stalled
        // server blocks the test.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        // For an HTTP error status, getInputStream throws IOException, so error answers fail the
        // caller. A non-object body throws JSONException.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * Registers a new user on the server (a unique email per call, password "secret") and returns
     * its user object.
     */
    public static JSONObject newUser(String name) throws Exception {
        // "Test User" on the first call gives "test.user1.<nanoTime>@example.com".
        String email = name.toLowerCase().replace(' ', '.') + (++users) + "." + System.nanoTime() + "@example.com";
        // getJSONObject throws if the answer has no "user" object.
        return post("register.php", "name", name, "email", email, "phone", "5550100", "password", "secret")
                .getJSONObject("user");
    }

    /**
     * Stores the user in the app's preferences as a login does, past the welcome pages.
     */
    public static void logIn(JSONObject user) throws Exception {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE).edit();
        editor.putBoolean(CommonKeys.ISFIRSTTIME, false);
        editor.putBoolean(CommonKeys.ISLOGIN, true);
        // Each getString throws JSONException if the user lacks that key, leaving the editor's
        // earlier puts uncommitted.
        editor.putString(CommonKeys.PROFILEID, user.getString("id"));
        editor.putString(CommonKeys.PROFILENAME, user.getString("name"));
        editor.putString(CommonKeys.PROFILEEMAIL, user.getString("email"));
        editor.putString(CommonKeys.PROFILEPHONE, user.getString("phone"));
        // commit() writes synchronously, so the values are stored before the next activity is
        // built.
        editor.commit();
    }
}
