/*
 * Tests SocketConnection's connect-and-retry loop on loopback. Each test starts a connection to a
 * free port where nothing is listening yet. One test opens a server on that port and checks that a
 * retry connects and that cancel(true) closes the link. The other cancels before any connection is
 * made. assertTaskEnds queues a latch countdown on AsyncTask.SERIAL_EXECUTOR, which runs its tasks
 * one at a time, so the countdown runs only after the connection's background work has returned.
 */
package com.lanrefen.mispheretransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

    private static int freePort() throws Exception {
        // The reserving socket is closed on return, which leaves the port free for the test's
        // server to bind.
        try (ServerSocket reserved = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return reserved.getLocalPort();
        }
    }

    private static SocketConnection startConnection(int port) throws Exception {
        SocketConnection connection = new SocketConnection();
        connection.mHost = "127.0.0.1";
        connection.mPort = port;
        // execute without an executor runs on AsyncTask's serial executor, on a real background
        // thread here.
        connection.execute();
        // The first attempt finds nothing listening.
        Thread.sleep(300);
        return connection;
    }

    private static void assertTaskEnds() throws Exception {
        CountDownLatch ended = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
        assertTrue(ended.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void retriesUntilItConnectsAndClosesOnceCancelled() throws Exception {
        int port = freePort();
        SocketConnection connection = startConnection(port);

        try (ServerSocket camera = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            camera.setSoTimeout(5000);
            // accept succeeds only once a retry reaches the now-listening port, or it fails after
            // 5 seconds.
            Socket link = camera.accept();
            link.setSoTimeout(5000);
            connection.cancel(true);
            // -1 means the connection closed its end after being cancelled.
            assertEquals(-1, link.getInputStream().read());
        }
        assertTaskEnds();
    }

    @Test
    public void endsWhenCancelledBeforeItConnects() throws Exception {
        // Cancelled while it is still retrying against a port with no listener.
        startConnection(freePort()).cancel(true);
        assertTaskEnds();
    }
}
