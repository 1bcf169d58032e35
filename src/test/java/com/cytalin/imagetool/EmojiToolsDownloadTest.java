/*
 * Tests EmojiTools' file download against a small HTTP server on a loopback socket that serves a
 * fixed body. serve starts the server before each test, grants the permissions, registers disk
 * stats for the temporary folder and initialises the EmojiTools singleton; stop destroys it and
 * closes the server afterwards. download waits for the first ITaskCallback outcome and returns
 * every outcome recorded by then.
 */
package com.cytalin.imagetool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import cn.lannolin.soemoji.UniRuntime;

import com.cytalin.imagetool.listener.ITaskCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class EmojiToolsDownloadTest {
    /**
     * Refilled from Random(1) in serve, so every run serves the same 20,000 bytes.
     */
    private static final byte[] BODY = new byte[20_000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerSocket server;

    /** Serves BODY at /emoji.gif on loopback, honouring Range; any other path answers 404. */
    @Before
    public void serve() throws Exception {
        new Random(1).nextBytes(BODY);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request line, e.g. "GET /emoji.gif HTTP/1.1", gives the path at index 1.
                    // A connection that closes first yields null here, and the exception ends only
                    // that request.
                    String path = in.readLine().split(" ")[1];
                    int from = 0;
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        if (line.toLowerCase().startsWith("range: bytes=")) {
                            // 13 is the length of "range: bytes=", so "Range: bytes=5000-" gives
                            // from = 5000; the end of the range is ignored.
                            from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                        }
                    }
                    OutputStream out = socket.getOutputStream();
                    if (!path.equals("/emoji.gif")) {
                        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        continue;
                    }
                    // Answers 206 even without a Range header. from = 0 gives Content-Length 20000
                    // and Content-Range bytes 0-19999/20000; from = 5000 gives 15000 and
                    // 5000-19999/20000.
                    out.write(("HTTP/1.1 206 Partial Content\r\nContent-Type: image/gif\r\nContent-Length: " + (BODY.length - from)
                            + "\r\nContent-Range: bytes " + from + "-" + (BODY.length - 1) + "/" + BODY.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(BODY, from, BODY.length - from);
                } catch (Exception e) {
                    // A closed server ends the loop; a dropped connection ends only that request.
                }
            }
        });
        // A daemon thread cannot keep the JVM alive. Once stop closes the server, accept throws,
        // isClosed is true and the loop ends.
        thread.setDaemon(true);
        thread.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        // A StatFs for the temporary folder then reports 1000 blocks, 1000 free and 1000
        // available.
        ShadowStatFs.registerStats(folder.getRoot(), 1000, 1000, 1000);
        EmojiTools.getInstance().init(app);
    }

    @After
    public void stop() throws Exception {
        EmojiTools.getInstance().destroy();
        server.close();
    }

    /** Downloads url to path and returns every outcome reported, "success" or the error. */
    private List<String> download(String url, File path) throws Exception {
        List<String> outcomes = new ArrayList<>();
        // done completes on the first callback, while outcomes keeps every call. So a test that
        // expects List.of("success") also shows that no error came before the wait ended.
        CompletableFuture<Void> done = new CompletableFuture<>();
        EmojiTools.getInstance().executeSaveFileTask(url, path.getPath(), new ITaskCallback() {
            @Override
            public void onSuccess() {
                outcomes.add("success");
                done.complete(null);
            }

            @Override
            public void onError(String msg) {
                outcomes.add(msg);
                done.complete(null);
            }
        });
        // If no callback arrives within a minute, the test fails with a TimeoutException.
        UniRuntime.await(done);
        return outcomes;
    }

    @Test
    public void fileIsSavedAtPath() throws Exception {
        File path = new File(folder.getRoot(), "emoji.gif");

        assertEquals(List.of("success"), download("http://127.0.0.1:" + server.getLocalPort() + "/emoji.gif", path));
        assertArrayEquals(BODY, Files.readAllBytes(path.toPath()));
    }

    @Test
    public void missingFileFails() throws Exception {
        // The server's 404 for any path but /emoji.gif must reach the callback exactly once, as
        // "fail".
        assertEquals(List.of("fail"), download("http://127.0.0.1:" + server.getLocalPort() + "/none.gif",
                new File(folder.getRoot(), "none.gif")));
    }
}
