/*
 * Checks that a failed audio tuning download reports DATA_CORRUPTED and leaves the saved
 * tuning_eq.xml exactly as it was, first for a zip cut off halfway and then for a body that is not
 * a zip at all. A local HttpServer serves whatever byte array sits in body[0], so the test swaps
 * the response between the two updates. ConfigurationUpdateClient is taken as a singleton, so its
 * context, URL and listener carry over to the second update. Results arrive through the listener
 * and are collected in a blocking queue.
 */
package com.motorola.ptt.frameworks.audio;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The audio tuning update: the app asks its configuration server for the tuning files, which come
 * as a zip, and keeps them in its files folder (a local stand-in server here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigurationUpdateClientTest {

    @Test
    public void brokenDownloadKeepsTheSavedTuning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Known prior content; both final assertions compare the file back to this exact text.
        File saved = new File(app.getFilesDir(), "tuning_eq.xml");
        Files.write(saved.toPath(), "<eq old=\"1\"/>".getBytes(StandardCharsets.UTF_8));

        // the download breaks off halfway through the zip
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("tuning_eq.xml"));
            // Two thousand lines with varying gains make the entry's compressed data the bulk of
            // the archive, so cutting at half ends inside that data and drops the zip's closing
            // directory.
            for (int i = 0; i < 2000; i++) {
                out.write(("<band n=\"" + i + "\" gain=\"" + (i * 7919 % 1000) + "\"/>\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        // A one-element array lets the handler lambda see the body replaced later. Arrays.copyOf
        // keeps the first half, so a 3000-byte zip would be served as its first 1500 bytes.
        final byte[][] body = { Arrays.copyOf(zip.toByteArray(), zip.size() / 2) };
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio", ex -> {
            // The Content-Length equals the bytes written, so the HTTP response itself is complete
            // and only its content is broken.
            ex.sendResponseHeaders(200, body[0].length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body[0]);
            }
        });
        server.start();
        try {
            // A thread-safe queue, because the listener may be called from the update's own
            // thread.
            BlockingQueue<Integer> results = new LinkedBlockingQueue<Integer>();
            ConfigurationUpdateClient client = ConfigurationUpdateClient.getInstance();
            client.setContext(app);
            client.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/audio");
            client.addResultListener((c, result) -> results.add(result));
            client.startUpdate();

            // poll gives null on timeout, which fails this assertion rather than hanging.
            assertEquals(Integer.valueOf(ConfigurationUpdateClient.DATA_CORRUPTED),
                    results.poll(10, TimeUnit.SECONDS));
            assertEquals("<eq old=\"1\"/>",
                    new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

            // a download corrupt from its first byte
            body[0] = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            Integer second = null;
            // At most 100 tries of 100 ms each, about 10 s in all; the loop stops at the first
            // result.
            for (int i = 0; second == null && i < 100; i++) {
                client.startUpdate(); // taken once the first update's thread has ended
                second = results.poll(100, TimeUnit.MILLISECONDS);
            }
            assertEquals(Integer.valueOf(ConfigurationUpdateClient.DATA_CORRUPTED), second);
            assertEquals("<eq old=\"1\"/>",
                    new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        } finally {
            // Runs in finally so the server stops even when an assertion fails.
            server.stop(0);
        }
    }
}
