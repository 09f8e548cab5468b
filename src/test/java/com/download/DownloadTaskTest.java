/*
 * Runs DownloadTask against a local mock HTTP server and checks the written file, the Range header
 * sent, the stored row and the statuses observers receive. Each test queues responses, starts a
 * task and waits for the task's single worker to go idle before asserting. All tests write to the
 * same file under different task keys.
 */
package com.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.download.task.DownloadInfo;
import com.ixtatec.assistant.DownloadDatabase;
import com.ixtatec.assistant.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Observers run on the task's worker thread while the test thread reads, hence a thread-safe
     * list.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final byte[] body = new byte[200 * 1024];
    private Application app;
    private File file;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        file = new File(StorageUtils.getDownloadDir(), "file.bin");
        // Fixed seed, so the 200 KiB body is the same on every run.
        new Random(7).nextBytes(body);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private DownloadTask task(String key, String url) {
        DownloadInfo info = new DownloadInfo(key, 0, "file", url, file.getPath(), null);
        // The cast holds only if the task notifies observers with Integer statuses.
        return new DownloadTask(app, info, (o, status) -> statuses.add((Integer) status));
    }

    /** Waits until the task's one-thread pool is idle; returns the last status observers saw. */
    private int awaitEnd(DownloadTask task) throws Exception {
        task.getExecutor().submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Throws if no status was reported at all, so after clearing statuses the task must be
        // started again before this is called.
        return statuses.get(statuses.size() - 1);
    }

    private static MockResponse ok(byte[] bytes) {
        return new MockResponse().setBody(new Buffer().write(bytes));
    }

    @Test
    public void downloadsFileToItsPath() throws Exception {
        DownloadConfig config = new DownloadConfig.Builder(app).build();
        assertSame(app, config.context);
        assertTrue(config.showNotification);

        server.enqueue(ok(body));
        DownloadTask task = task("d2", server.url("/file.bin").toString());
        task.start();

        assertEquals(5, awaitEnd(task));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // A fresh task still sends a Range header, starting from byte 0.
        assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
        assertEquals(5, DownloadDatabase.queryTask(app, "d2").getStatus());
        assertEquals(body.length, task.getTaskInfo().getDownloadedSize());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                .anyMatch("download_task_action_complete"::equals));
    }

    @Test
    public void cancelPausesAndStartResumesFromWrittenBytes() throws Exception {
        // 16 KiB every 100 ms spreads the 200 KiB body over about 1.3 seconds, leaving time to
        // cancel in the middle.
        server.enqueue(ok(body).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS));
        DownloadTask task = task("d3", server.url("/file.bin").toString());
        task.start();
        // Waits up to ten seconds for the first bytes, so the cancel hits a running transfer.
        for (int i = 0; i < 1000 && task.getDownloadedBytes() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, task.cancel());
        assertEquals(4, awaitEnd(task));
        long written = task.getTaskInfo().getDownloadedSize();
        assertEquals(4, task.getTaskInfo().getStatus());
        assertEquals(4, DownloadDatabase.queryTask(app, "d3").getStatus());
        assertTrue(written < body.length);

        // The second answer carries only the bytes after the written count, marked 206, so the
        // file comes out right only if the task appends at that offset.
        server.enqueue(ok(Arrays.copyOfRange(body, (int) written, body.length)).setResponseCode(206));
        statuses.clear();
        task.start();

        assertEquals(5, awaitEnd(task));
        server.takeRequest();
        assertEquals("bytes=" + written + "-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void droppedBodyIsFetchedAgainAndWholeAnswerIsWrittenFromStart() throws Exception {
        // The first answer drops mid-body and the second is a whole 200 answer. The file then
        // equals body only if the task writes a full answer from the start, even after asking for
        // a range.
        server.enqueue(ok(body).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.enqueue(ok(body));
        DownloadTask task = task("dropped", server.url("/file.bin").toString());
        task.start();

        assertEquals(5, awaitEnd(task));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        server.takeRequest();
        // The retry asked to resume past the bytes already written, never from 0.
        assertTrue(server.takeRequest().getHeader("Range").matches("bytes=[1-9][0-9]*-"));
    }

    @Test
    public void newTaskForStoredKeyTakesStoredProgress() throws Exception {
        String url = server.url("/file.bin").toString();
        // Seeds a paused row at 1000 of body.length bytes, together with those first 1000 bytes on
        // disk.
        DownloadDatabase.insertTask(app, "d4", 0, "file", url, file.getPath(), null);
        ContentValues progress = new ContentValues();
        progress.put("size", body.length);
        progress.put("download_size", 1000);
        DownloadDatabase.updateTask(app, "d4", progress);
        DownloadDatabase.updateStatus(app, "d4", 4);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body, 0, 1000);
        }

        // The address given here is never fetched: the stored row's url is used, as the resumed
        // request reaches the mock server.
        DownloadTask paused = task("d4", "http://ignored.invalid/");
        assertEquals(4, paused.getTaskInfo().getStatus());
        assertEquals(body.length, paused.getTotalSize());
        server.enqueue(ok(Arrays.copyOfRange(body, 1000, body.length)).setResponseCode(206));
        paused.start();
        assertEquals(5, awaitEnd(paused));
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        DownloadTask completed = task("d4", url);
        statuses.clear();
        completed.start();
        assertEquals(5, awaitEnd(completed));
        // The second task for the finished key ends at 5 without a request, so the count stays at
        // the one resumed fetch.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failuresEndAtStatusSevenWithTheirCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(""));
        int closedPort;
        // Binding to port 0 picks a free port, and closing it at once leaves an address that
        // refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/";
        // Queued answers go out in order, not by path, so "missing" must be the first case to
        // reach the server to get the 404; "malformed" never reaches it. Expected codes: 1 for a
        // bad address, 4 for the 404, 3 for an empty body, 7 for a refused connection.
        String[][] cases = {
                {"malformed", "notaurl", "1"},
                {"missing", server.url("/missing").toString(), "4"},
                {"empty", server.url("/empty").toString(), "3"},
                {"refused", refused, "7"},
        };
        for (String[] c : cases) {
            DownloadTask task = task(c[0], c[1]);
            task.start();
            assertEquals(c[0], 7, awaitEnd(task));
            assertEquals(c[0], Integer.parseInt(c[2]), task.errorCode);
            assertEquals(c[0], 7, DownloadDatabase.queryTask(app, c[0]).getStatus());
        }
    }
}
