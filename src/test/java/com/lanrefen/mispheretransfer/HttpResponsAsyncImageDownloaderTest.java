/*
 * Tests HttpResponsAsyncImageDownloader against a local HTTP server from stubs.Camera that serves
 * a temporary folder. Each test writes seeded random bytes as files on the server, downloads a
 * list of URLs into paths in the same temporary folder, and records the listener's callbacks as
 * strings in events, which it then compares in order. Tasks run inline through the overridden
 * executor, so execute followed by one idle of the main looper has delivered every callback before
 * the assertions run.
 */
package com.lanrefen.mispheretransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Camera;

@RunWith(RobolectricTestRunner.class)
public class HttpResponsAsyncImageDownloaderTest {
    /**
     * The rule's root holds both the served "camera" subfolder and the download targets, and it is
     * deleted after each test.
     */
    @Rule public TemporaryFolder folders = new TemporaryFolder();
    private HttpServer camera;
    /**
     * Ordered log of listener callbacks; progress is not logged, so the assertions do not depend
     * on how many chunks a file arrives in.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void startCamera() throws IOException {
        // The background work runs inside execute on the test thread, so download needs no waiting
        // beyond one looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the server pick a free port, which url reads back from the server's address.
        camera = Camera.start(folders.newFolder("camera"), 0);
    }

    @After
    public void stopCamera() {
        // stop(0) closes at once, without waiting for open exchanges to finish.
        camera.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + camera.getAddress().getPort() + "/100MEDIA/" + name;
    }

    /**
     * Targets sit in the root beside "camera", so a saved file never overwrites the served one.
     */
    private String path(String name) {
        return new File(folders.getRoot(), name).getPath();
    }

    /**
     * names and the derived paths line up with urls by index; urls is passed separately so a test
     * can point it at another server.
     */
    private void download(List<String> urls, String... names) {
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            paths.add(path(name));
        }
        HttpResponsAsyncImageDownloader downloader = new HttpResponsAsyncImageDownloader();
        downloader.setUrls(urls, Arrays.asList(names), paths);
        downloader.setListener(new HttpResponsAsyncImageDownloader.Listener() {
            // Indexes are 1-based, as the expected "start 1" shows.
            public void onStartEach(Integer index) { events.add("start " + index); }
            public void onProgressEach(Integer progress) { }
            // The reported list holds the name, the saved path, the 1-based position and the
            // total, e.g. "[A.JPG, <root>/A.JPG, 1, 2]".
            public void onSuccessEach(List<String> file) { events.add("saved " + file); }
            public void onSuccess(Boolean result) { events.add("done " + result); }
        });
        downloader.execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] onCamera(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable and gives files of different sizes
        // different bytes.
        new java.util.Random(size).nextBytes(bytes);
        new File(folders.getRoot(), "camera/100MEDIA").mkdirs();
        Files.write(new File(folders.getRoot(), "camera/100MEDIA/" + name).toPath(), bytes);
        return bytes;
    }

    @Test
    public void savesEachFileInTurnAndReportsIt() throws IOException {
        // The sizes differ, so if the two files were swapped or truncated the byte comparisons
        // would fail.
        byte[] first = onCamera("A.JPG", 40000);
        byte[] second = onCamera("B.JPG", 3000);
        download(Arrays.asList(url("A.JPG"), url("B.JPG")), "A.JPG", "B.JPG");

        assertEquals(Arrays.asList("start 1", "saved [A.JPG, " + path("A.JPG") + ", 1, 2]",
                "start 2", "saved [B.JPG, " + path("B.JPG") + ", 2, 2]", "done true"), events);
        assertArrayEquals(first, Files.readAllBytes(new File(path("A.JPG")).toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(path("B.JPG")).toPath()));
    }

    @Test
    public void stopsAtAMissingFile() throws IOException {
        onCamera("A.JPG", 100);
        onCamera("C.JPG", 100);
        // B.JPG is never written, so the server answers its URL with 404.
        download(Arrays.asList(url("A.JPG"), url("B.JPG"), url("C.JPG")), "A.JPG", "B.JPG", "C.JPG");

        // After the failed second file there is no "start 3" and the run ends with false; the
        // missing C.JPG shows it was never fetched.
        assertEquals(Arrays.asList("start 1", "saved [A.JPG, " + path("A.JPG") + ", 1, 3]", "start 2", "done false"), events);
        assertFalse(new File(path("C.JPG")).exists());
    }

    @Test
    public void aFileThatStallsIsAFailure() throws Exception {
        // A bare socket server on a free loopback port, so the response can be cut short mid-body.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread stall = new Thread(() -> {
                try (Socket client = server.accept()) {
                    // The headers promise 100000 bytes but only 10 follow, leaving the downloader
                    // waiting for the rest.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n0123456789"
                            .getBytes(StandardCharsets.US_ASCII));
                    // Sends nothing more until the downloader gives up and closes.
                    InputStream in = client.getInputStream();
                    // Drains until the downloader closes its side, when read returns -1 and the
                    // thread ends.
                    while (in.read() != -1) { }
                } catch (IOException e) {
                    // the downloader has gone
                }
            });
            stall.start();
            // execute runs inline, so this call returns only once the downloader abandons the
            // stalled body; the test would hang if it never did.
            download(Arrays.asList("http://127.0.0.1:" + server.getLocalPort() + "/A.JPG"), "A.JPG");
        }
        // A partly received file gives no "saved" event and counts as failure.
        assertEquals(Arrays.asList("start 1", "done false"), events);
    }
}
