/*
 * Drives the static Downloader against an in-process TestServer and checks the results through its
 * static getters. Each test starts a download and polls until the status leaves 1. It then
 * compares the written file with the served bytes and inspects the server's request log, where
 * each line holds the method, the Range header and the X-Auth header. The Downloader's state is
 * static, so every assertion reads the run that was started most recently. The cases cover
 * one-connection and ranged transfers, servers that ignore ranges, batches, retries with resume,
 * cancel and the auth header.
 */
package com.tellefen.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * 8 MiB plus 5 bytes, 8388613 in all, so eight parts cannot all be the same size.
     */
    private static final int BIG = 8 * 1024 * 1024 + 5;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls every 50 ms while the status stays 1, for at most 600 rounds (about 30 s), then
     * returns whatever status is left, so a hang fails an assertion instead of stalling the test.
     */
    private static int waitEnd() throws InterruptedException {
        for (int i = 0; i < 600 && Downloader.getStatus() == 1; i++) Thread.sleep(50);
        return Downloader.getStatus();
    }

    /**
     * Each logged line starts with the method and the Range header, so "GET null" counts GETs
     * without a Range header and "GET bytes=" counts ranged ones.
     */
    private static long count(TestServer s, String prefix) {
        return s.requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * Both counters must reach the full length, and the file must match the served bytes exactly.
     */
    private void assertDownloaded(byte[] body, String dest) throws Exception {
        assertEquals(body.length, Downloader.getDone());
        assertEquals(body.length, Downloader.getTotal());
        assertArrayEquals(body, Files.readAllBytes(new File(dest).toPath()));
    }

    @Test
    public void smallFileTakesOneConnection() throws Exception {
        byte[] body = TestServer.bytes(300_000);
        try (TestServer s = new TestServer((x, n) -> TestServer.send(x, body, true, body.length))) {
            // The sub directory does not exist yet, so the download has to create missing parent
            // directories.
            String dest = tmp.getRoot() + "/sub/a.bin";
            Downloader.start(s.url("a.bin"), dest);
            // Checked with no wait, so start must return while the transfer is still running.
            assertEquals(1, Downloader.getStatus());
            assertEquals(2, waitEnd());
            assertDownloaded(body, dest);
            assertEquals(1, count(s, "GET null"));
        }
    }

    @Test
    public void largeFileGoesInEightRangedParts() throws Exception {
        byte[] body = TestServer.bytes(BIG);
        try (TestServer s = new TestServer((x, n) -> TestServer.send(x, body, true, body.length))) {
            String dest = tmp.getRoot() + "/big.bin";
            Downloader.start(s.url("big.bin"), dest);
            assertEquals(2, waitEnd());
            assertDownloaded(body, dest);
            // 8388613 bytes must arrive as exactly eight ranged GETs, with no plain GET.
            assertEquals(8, count(s, "GET bytes="));
            assertEquals(0, count(s, "GET null"));
        }
    }

    @Test
    public void serverIgnoringRangesGetsTheWholeFileAgain() throws Exception {
        // Ranged parts answered with 200: the counters restart and one connection takes over.
        byte[] big = TestServer.bytes(BIG);
        try (TestServer s = new TestServer((x, n) -> TestServer.send(x, big, false, big.length))) {
            String dest = tmp.getRoot() + "/big.bin";
            Downloader.start(s.url("big.bin"), dest);
            assertEquals(2, waitEnd());
            assertDownloaded(big, dest);
            assertEquals(1, count(s, "GET null"));
        }
        // A resumed request answered with 200 restarts the file and takes back the counted bytes.
        byte[] small = TestServer.bytes(200_000);
        // n counts requests from 0: request 0 is HEAD, request 1 is the first GET cut to 1000
        // bytes, and the bytes=1000- retry is answered 200 with the whole 200000-byte body.
        try (TestServer s = new TestServer((x, n) -> TestServer.send(x, small, false, n == 1 ? 1000 : small.length))) {
            String dest = tmp.getRoot() + "/small.bin";
            Downloader.start(s.url("small.bin"), dest);
            assertEquals(2, waitEnd());
            assertDownloaded(small, dest);
            assertEquals(1, count(s, "GET bytes=1000-"));
        }
    }

    @Test
    public void batchReportsEachFile() throws Exception {
        byte[] body = TestServer.bytes(50_000);
        try (TestServer s = new TestServer((x, n) -> {
            if (x.getRequestURI().getPath().endsWith("missing.bin")) x.sendResponseHeaders(404, -1);
            else TestServer.send(x, body, true, body.length);
        })) {
            String[] dests = {tmp.getRoot() + "/a.bin", tmp.getRoot() + "/missing.bin"};
            // Thread count 0 is passed, yet both items must still finish.
            Downloader.startBatch(new String[] {s.url("a.bin"), s.url("missing.bin")}, dests, 0);
            assertEquals(2, waitEnd());
            assertEquals(2, Downloader.getItemStatus(0));
            assertEquals("", Downloader.getItemError(0));
            // The overall status above is still 2, so one failed item does not fail the batch.
            assertEquals(3, Downloader.getItemStatus(1));
            assertEquals("phase=http http=404", Downloader.getItemError(1));
            assertArrayEquals(body, Files.readAllBytes(new File(dests[0]).toPath()));
        }
        // An empty batch must end at once: status 2 is asserted without waiting.
        Downloader.startBatch(new String[0], new String[0], 4);
        assertEquals(2, Downloader.getStatus());
    }

    @Test
    public void failuresAreRetriedAndResumedWithRange() throws Exception {
        // HEAD, a 503, a body cut short after 40000 bytes, then the rest from there.
        byte[] body = TestServer.bytes(100_000);
        try (TestServer s = new TestServer((x, n) -> {
            // Request 0 is HEAD, so n == 1 is the first GET and gets a 503; n == 2 sends only
            // 40000 of the 100000 bytes.
            if (n == 1) x.sendResponseHeaders(503, -1);
            else TestServer.send(x, body, true, n == 2 ? 40_000 : body.length);
        })) {
            String dest = tmp.getRoot() + "/r.bin";
            Downloader.start(s.url("r.bin"), dest);
            assertEquals(2, waitEnd());
            assertDownloaded(body, dest);
            // The fourth request is the retry, which resumes from the 40000 bytes already saved.
            assertTrue(s.requests.get(3).startsWith("GET bytes=40000- "));
        }
        // Four 503s in a row end the file with the reason of the last.
        try (TestServer s = new TestServer((x, n) -> x.sendResponseHeaders(503, -1))) {
            Downloader.start(s.url("r.bin"), tmp.getRoot() + "/f.bin");
            assertEquals(3, waitEnd());
            // The 4 in the reason equals the number of GETs counted below; no fifth attempt is
            // made.
            assertEquals("phase=http http=503 deneme=4", Downloader.getItemError(0));
            assertEquals(4, count(s, "GET"));
        }
    }

    @Test
    public void cancelStopsEveryLoop() throws Exception {
        byte[] body = TestServer.bytes(BIG);
        try (TestServer s = new TestServer((x, n) -> {
            if (x.getRequestMethod().equals("HEAD")) {
                TestServer.send(x, body, true, 0);
                return;
            }
            // Ranged parts trickle in, 16 KiB every 20 ms.
            String[] r = x.getRequestHeaders().getFirst("Range").substring(6).split("-");
            int from = Integer.parseInt(r[0]);
            int to = Integer.parseInt(r[1]);
            x.sendResponseHeaders(206, to - from + 1);
            // Each 16384-byte chunk waits 20 ms, so a part of about 1 MiB takes roughly 1.3 s,
            // which leaves time to cancel mid-transfer.
            for (int off = from; off <= to; off += 16384) {
                x.getResponseBody().write(body, off, Math.min(16384, to + 1 - off));
                x.getResponseBody().flush();
                Thread.sleep(20);
            }
        })) {
            Downloader.start(s.url("big.bin"), tmp.getRoot() + "/big.bin");
            // Waits up to 10 s for the first counted byte, so cancel hits a running transfer.
            for (int i = 0; i < 1000 && Downloader.getDone() == 0; i++) Thread.sleep(10);
            Downloader.cancel();
            assertEquals(3, Downloader.getStatus());
            Thread.sleep(500);
            long done = Downloader.getDone();
            Thread.sleep(500);
            // Two samples taken 500 ms apart must match: no part may keep adding bytes after
            // cancel.
            assertEquals(done, Downloader.getDone());
            assertTrue(done < BIG);
            // Cancelled parts must not fall back to a whole-file GET.
            assertEquals(0, count(s, "GET null"));
            // After the end, cancel changes nothing.
            Downloader.startBatch(new String[0], new String[0], 1);
            Downloader.cancel();
            assertEquals(2, Downloader.getStatus());
        }
    }

    @Test
    public void everyRequestCarriesTheNativeAuthHeader() throws Exception {
        System.load(System.getProperty("tellefen.authLib"));
        // The method is private, so it is reached by reflection; invoke with a null target
        // requires it to be static.
        Method auth = Downloader.class.getDeclaredMethod("nativeAuthHeaders", String.class, String.class);
        auth.setAccessible(true);
        byte[] body = TestServer.bytes(1000);
        try (TestServer s = new TestServer((x, n) -> TestServer.send(x, body, true, body.length))) {
            String url = s.url("h.bin");
            Downloader.start(url, tmp.getRoot() + "/h.bin");
            assertEquals(2, waitEnd());
            // Expects "X-Auth: " followed by the value, and the same value for a given method and
            // URL as during the download.
            String head = ((String) auth.invoke(null, "HEAD", url)).substring("X-Auth: ".length());
            String get = ((String) auth.invoke(null, "GET", url)).substring("X-Auth: ".length());
            // HEAD and GET must carry different values, so the header depends on the method.
            assertFalse(head.equals(get));
            assertEquals("HEAD null " + head, s.requests.get(0));
            assertEquals("GET null " + get, s.requests.get(1));
        }
    }
}
