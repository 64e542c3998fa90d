/*
 * Keeps its state in statics for the whole test run. The first server() call makes a temporary
 * copy of stubs/data.json and starts the StubServer over it, and every later call copies the
 * original back over that copy. data(), writeData() and rawReply() read and replace the copy,
 * which the server rereads on each request, so a change shows in the very next reply. They need
 * server() to have run first, because the file is null before that. idleUntil is the polling wait
 * the tests use for work that finishes off the main thread.
 */
package com.lornelin.kdrama;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Shared by the tests: one stub server for the whole run on the port the keys name, serving a copy of
 * stubs/data.json that a test may change (reset before each use), and a wait that idles the main looper.
 */
final class TestSupport {
    private static StubServer server;
    private static File data;

    private TestSupport() {
    }

    /** The running stub server, with the data file reset to stubs/data.json. */
    static synchronized StubServer server() throws Exception {
        if (server == null) {
            data = File.createTempFile("stub-data", ".json");
            data.deleteOnExit();
            Files.copy(new File("stubs/data.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // If the port is taken, start throws and server stays null, so the next call tries
            // again with a fresh temp file.
            server = StubServer.start(18090, data);
        }
        // The copy is reset on every call, so a rawReply or writeData from an earlier test does
        // not reach a later one.
        Files.copy(new File("stubs/data.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return server;
    }

    /** The data file the server reads now. */
    static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    static void writeData(JSONObject json) throws Exception {
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the server answer every request for this path with this body. */
    static void rawReply(String path, String body) throws Exception {
        // Replaces the whole "raw" object, so only the latest path stays overridden; the server
        // matches the raw path exactly, without its query.
        writeData(data().put("raw", new JSONObject().put(path, body)));
    }

    /** Idles the main looper until the condition holds or the time is up; returns the condition. */
    static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle and before the deadline, so it is looked at
            // once even with millis 0. With a condition that is always false, the call simply
            // idles the looper for about millis.
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }
}
