package com.tellefen.client;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

/**
 * HTTP indirici.
 *
 * <p>{@link #start} büyük dosyaları (≥ {@link #CHUNK_THRESHOLD} ve sunucu
 * {@code Accept-Ranges: bytes} + Content-Length veriyorsa) {@link #CHUNK_CONN}
 * eşit aralığa böler ve paralel indirir; hedef dosya {@code setLength} ile
 * önceden gerçek boyutuna genişletilir, her parça {@code RandomAccessFile} ile
 * kendi konumuna yazar. Parçalı indirme başarısızsa veya koşullar sağlanmazsa
 * tek bağlantılı akış ({@link #downloadOne}) kullanılır. {@link #startBatch}
 * dosyaları tek bağlantıyla, bir iş parçacığı havuzunda indirir.
 *
 * <p>Her dosya/parça {@link #DL_TRIES} denemeye kadar indirilir; denemeler
 * arasında üssel bekleme ({@link #DL_BACKOFF_MS} tabanlı) vardır. Yeniden
 * denemede alınan baytlardan sonrası Range başlığıyla istenir.
 *
 * Durum kodları: 1 = çalışıyor, 2 = bitti, 3 = başarısız/iptal.
 */
public class Downloader {

    // Parçalı indirmede dosya başına paralel bağlantı sayısı.
    private static final int CHUNK_CONN = 8;
    // Bu eşiğin altındakiler parçalanmaz.
    private static final long CHUNK_THRESHOLD = 8L * 1024 * 1024; // 8 MiB

    // Dosya/parça başına deneme sayısı; deneme arası bekleme
    // DL_BACKOFF_MS << (deneme - 1).
    private static final int DL_TRIES = 4;
    private static final long DL_BACKOFF_MS = 500L;

    private static final AtomicLong sDone = new AtomicLong(0);
    private static final AtomicLong sTotal = new AtomicLong(0);
    private static volatile int sStatus = 0;
    private static volatile int sGen = 0;
    private static volatile int[] sItemStatus = new int[0];
    private static volatile String[] sItemErr = new String[0];   // kalıcı-fail sebebi (dosya başına)

    private static void setErr(int idx, String msg) {
        // A local copy of the volatile array keeps the bounds check and the write on the same
        // array, even if a new run replaces it.
        String[] e = sItemErr;
        if (idx >= 0 && idx < e.length) e[idx] = msg;
    }

    public static long getDone() { return sDone.get(); }
    public static long getTotal() { return sTotal.get(); }
    public static int getStatus() { return sStatus; }

    private static native String nativeAuthHeaders(String method, String urlStr);

    private static void applyAuth(HttpURLConnection conn, String method, String url) {
        try {
            String h = nativeAuthHeaders(method, url);
            if (h == null || h.isEmpty()) return;
            // The native result is read as "Name: value" lines. A line without ": ", or starting
            // with it, is skipped.
            for (String line : h.split("\n")) {
                int idx = line.indexOf(": ");
                if (idx > 0) conn.setRequestProperty(line.substring(0, idx), line.substring(idx + 2));
            }
        } catch (Throwable t) {
            Log.e("tellefen_patch", "auth header fail", t);
        }
    }

    /** Tek dosya indir; uygunsa parçalı, parçalı başarısızsa tek bağlantıyla. */
    public static void start(final String url, final String dest) {
        sDone.set(0);
        sTotal.set(0);
        sStatus = 1;
        sItemErr = new String[1];
        // Captured once. cancel() increments sGen, which every loop here compares against.
        final int gen = sGen;
        new Thread(new Runnable() {
            public void run() {
                long len = probeChunkable(url);
                boolean ok;
                if (len >= CHUNK_THRESHOLD) {
                    Log.i("tellefen_patch", "CHUNKED K=" + CHUNK_CONN + " total=" + len + " : " + dest);
                    ok = downloadRanged(url, dest, len, CHUNK_CONN, gen);
                    if (!ok) {
                        // Parçalı başarısız → sayaçları sıfırla, tek bağlantıya düş.
                        Log.e("tellefen_patch", "chunked FAIL -> single fallback: " + dest);
                        // The ranged attempt already added the full size to sTotal and part of the
                        // bytes to sDone. downloadOne adds both again, so the counters restart
                        // from zero.
                        sDone.set(0);
                        sTotal.set(0);
                        ok = downloadOne(url, dest, 0, gen);
                    }
                } else {
                    ok = downloadOne(url, dest, 0, gen);
                }
                // Only the run that still owns the generation sets the final status. After
                // cancel() this keeps status 3, and it never overwrites a newer run's status.
                if (gen == sGen) sStatus = ok ? 2 : 3;
            }
        }, "tellefen-download").start();
    }

    /** Tek bağlantıyla indirir; {@link #DL_TRIES} denemeye kadar, yeniden
     * denemede kaldığı yerden (Range). Kalıcı hatada nedeni {@link #setErr}
     * ile kaydeder. */
    private static boolean downloadOne(String url, String dest, int idx, int gen) {
        File out = new File(dest);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        long expected = -1;
        long got = 0;
        // Son denemenin hata nedeni; kalıcı hatada raporlanır.
        String why = "sebep=yok";
        for (int t = 0; t < DL_TRIES; t++) {
            if (gen != sGen) return false; // iptal — bekleme/deneme yok
            if (t > 0) {
                // Deneme arası üssel bekleme (500ms, 1000ms, …); iptal kontrolüyle.
                try {
                    // Waits of 500, 1000 and 2000 ms before tries 2, 3 and 4.
                    Thread.sleep(DL_BACKOFF_MS << (t - 1));
                } catch (InterruptedException ie) { return false; }
                if (gen != sGen) return false; // iptal — yeni deneme yok
            }
            HttpURLConnection conn = null;
            InputStream in = null;
            FileOutputStream fos = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "TellefenPatcher/1.0");
                applyAuth(conn, "GET", url);
                // Önceki denemede bayt alındıysa kaldığı yerden devam et.
                if (got > 0) {
                    conn.setRequestProperty("Range", "bytes=" + got + "-");
                }
                conn.connect();
                int rc = conn.getResponseCode();
                if (rc < 200 || rc >= 300) {
                    Log.e("tellefen_patch", "HTTP " + rc + " : " + url);
                    why = "phase=http http=" + rc;
                    // 5xx and 429 are retried with backoff. Any other non-2xx status ends this
                    // file at once and records the reason.
                    if (rc >= 500 || rc == 429) continue; // geçici → dene
                    setErr(idx, why);
                    return false; // kalıcı hata → bırak
                }
                // Sunucu Range'i yoksayıp tam gövde (200) döndüyse baştan yaz;
                // sayılan baytları geri al.
                boolean resumedPartial = got > 0 && rc == 206;
                if (got > 0 && !resumedPartial) {
                    sDone.addAndGet(-got);
                    got = 0;
                }
                long len = conn.getContentLengthLong();
                if (expected < 0 && len > 0) {
                    // This is set only on the first response that reports a length, so sTotal
                    // grows once per file. On a 206 the length is the remainder: got=3000 plus
                    // len=7000 gives expected=10000.
                    expected = rc == 206 ? (got + len) : len;
                    sTotal.addAndGet(expected);
                }
                // Kaldığı yerden denemede dosyayı APPEND modunda aç (baştan silme).
                fos = new FileOutputStream(out, got > 0);
                in = conn.getInputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                    got += n;
                    // The cancel check comes after counting, so sDone includes every byte written.
                    sDone.addAndGet(n);
                    // İptal → her tampondan sonra hemen dön.
                    if (gen != sGen) return false;
                }
                fos.flush();
                // Uzunluk biliniyorsa kısa okuma başarı sayılmaz.
                if (expected > 0 && got < expected) {
                    why = "phase=short got=" + got + "/" + expected;
                    continue; // kısa okuma → dene (Range ile kaldığı yerden)
                }
                return true;
            } catch (Exception e) {
                // Hata nedeni: faz + istisna sınıfı + mesaj.
                Log.e("tellefen_patch", "download fail (deneme " + (t + 1) + "/" + DL_TRIES + "): " + url, e);
                why = "phase=" + phaseOf(e)
                        + " err=" + e.getClass().getSimpleName()
                        + (e.getMessage() != null ? " (" + e.getMessage() + ")" : "");
                // aşağı düş → akışı kapat, dene (deneme kalmadıysa döngü biter)
            } finally {
                try { if (fos != null) fos.close(); } catch (Exception ig) {}
                try { if (in != null) in.close(); } catch (Exception ig) {}
                if (conn != null) conn.disconnect();
            }
        }
        // The final reason adds the try count and, when the length is known, the progress reached.
        setErr(idx, why + " deneme=" + DL_TRIES
                + (expected > 0 ? " got=" + got + "/" + expected : ""));
        return false; // tüm denemeler başarısız
    }

    // ── Parçalı (Range) indirme ─────────────────────────────────────────
    /** Sunucu Range destekliyorsa (HEAD yanıtında {@code Accept-Ranges: bytes}
     *  ve Content-Length > 0) dosya boyutunu, değilse -1 döner. */
    private static long probeChunkable(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "TellefenPatcher/1.0");
            applyAuth(conn, "HEAD", url);
            conn.connect();
            int rc = conn.getResponseCode();
            // A failed or non-2xx HEAD returns -1, which makes start() use a single connection.
            if (rc < 200 || rc >= 300) return -1;
            long len = conn.getContentLengthLong();
            String ar = conn.getHeaderField("Accept-Ranges");
            // The check is case-insensitive and needs a positive length. "Accept-Ranges: none" or
            // a missing header gives -1.
            if (len > 0 && ar != null && ar.toLowerCase().contains("bytes")) return len;
            return -1;
        } catch (Exception e) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Dosyayı {@code k} paralel Range işçisiyle indirir. Herhangi bir parça
     * başarısızsa false. sTotal'e gerçek boyut, sDone'a gelen baytlar eklenir. */
    private static boolean downloadRanged(String url, String dest, long total, int k, int gen) {
        sTotal.addAndGet(total);
        File out = new File(dest);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(out, "rw")) {
            // Presizing lets every part seek to its own offset regardless of the order in which
            // parts finish.
            raf.setLength(total); // gerçek boyut — her parça kendi konumuna yazar
        } catch (Exception e) {
            Log.e("tellefen_patch", "ranged prealloc fail: " + dest, e);
            return false;
        }
        // Ceiling division so k parts cover the whole file. For total=100 and k=8, chunk=13: parts
        // start at 0, 13, …, 91, and the last part covers bytes 91..99 (9 bytes).
        final long chunk = (total + k - 1) / k;
        final boolean[] ok = new boolean[k];
        Thread[] workers = new Thread[k];
        for (int i = 0; i < k; i++) {
            final int idx = i;
            final long start = idx * chunk;
            // The end offset is inclusive because an HTTP Range header "bytes=a-b" includes byte
            // b.
            final long end = Math.min(start + chunk, total) - 1; // inclusive
            // When total is smaller than k, trailing parts can start past the end. For total=9 and
            // k=8, chunk=2, so part 5 gets start=10 and end=8. Such parts are marked done and get
            // no thread.
            if (start > end) { ok[idx] = true; continue; } // boş parça
            workers[idx] = new Thread(new Runnable() {
                public void run() { ok[idx] = downloadRange(url, dest, start, end, gen); }
            }, "tellefen-dl-" + idx);
            workers[idx].start();
        }
        boolean allOk = true;
        for (int i = 0; i < k; i++) {
            if (workers[i] != null) {
                // An interrupt while waiting counts as failure. The remaining workers keep
                // running.
                try { workers[i].join(); } catch (InterruptedException e) { allOk = false; }
            }
            // Reading ok[i] after join() sees the worker's write, since join orders it. An
            // unstarted empty part was already set to true.
            if (!ok[i]) allOk = false;
        }
        return allOk;
    }

    /** Tek parça: {@code [start,end]} aralığını GET+Range ile indirip dosyanın
     * o konumuna yazar. 206 dışı yanıtta false döner. Hata veya kısa okumada
     * {@link #DL_TRIES} denemeye kadar, alınan baytlardan sonrasını ister. */
    private static boolean downloadRange(String url, String dest, long start, long end, int gen) {
        long want = end - start + 1; // parçanın beklenen uzunluğu
        long got = 0;
        for (int t = 0; t < DL_TRIES; t++) {
            if (gen != sGen) return false; // iptal — sonraki deneme yok
            // Önceki denemelerde yazılan baytlardan sonrası.
            long off = start + got;
            if (t > 0) {
                // Deneme arası üssel bekleme; iptal kontrolüyle.
                try {
                    Thread.sleep(DL_BACKOFF_MS << (t - 1));
                } catch (InterruptedException ie) { return false; }
                if (gen != sGen) return false; // iptal — yeni deneme yok
            }
            HttpURLConnection conn = null;
            InputStream in = null;
            RandomAccessFile raf = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", "TellefenPatcher/1.0");
                applyAuth(conn, "GET", url);
                // The resume offset moves forward by the bytes already written, while the end
                // stays fixed at the part's last byte.
                conn.setRequestProperty("Range", "bytes=" + off + "-" + end);
                conn.connect();
                int rc = conn.getResponseCode();
                // Any status other than 206 fails the part without retry. A 200 would carry the
                // whole file, which cannot be written at this part's offset.
                if (rc != 206) {
                    Log.e("tellefen_patch", "range HTTP " + rc + " : " + url);
                    return false;
                }
                in = conn.getInputStream();
                // Each worker opens its own handle, so seek positions are not shared. The parts
                // write disjoint byte ranges of the presized file.
                raf = new RandomAccessFile(dest, "rw");
                raf.seek(off);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    raf.write(buf, 0, n);
                    got += n;
                    sDone.addAndGet(n);
                    // İptal → her tampondan sonra hemen dön.
                    if (gen != sGen) return false;
                }
                // Kısa okuma → parça tamam sayılmaz; kaldığı yerden yeniden dene.
                if (got < want) {
                    Log.e("tellefen_patch", "range short " + got + "/" + want + " : " + url);
                    continue;
                }
                return true; // parça tamam
            } catch (Exception e) {
                Log.e("tellefen_patch", "range fail (deneme " + (t + 1) + "/" + DL_TRIES
                        + ", " + got + "/" + want + "): " + url, e);
                // aşağı düş → akışı kapat, dene (deneme kalmadıysa döngü biter)
            } finally {
                try { if (raf != null) raf.close(); } catch (Exception ig) {}
                try { if (in != null) in.close(); } catch (Exception ig) {}
                if (conn != null) conn.disconnect();
            }
        }
        return false; // tüm denemeler başarısız
    }

    /** Dosyaları en çok {@code threads} paralel iş parçacığıyla, her biri tek
     * bağlantıyla indirir. Dosya durumları {@link #getItemStatus} ile okunur. */
    public static void startBatch(final String[] urls, final String[] dests, final int threads) {
        final int n = urls.length;
        sDone.set(0);
        sTotal.set(0);
        sStatus = 1;
        sItemStatus = new int[n];
        for (int i = 0; i < n; i++) sItemStatus[i] = 1; // PENDING
        sItemErr = new String[n];
        if (n == 0) {
            sStatus = 2;
            return;
        }
        // The pool size is clamped to 1..n, so a zero or negative thread count still gives one
        // worker.
        int pool = Math.max(1, Math.min(threads, n));
        ExecutorService ex = Executors.newFixedThreadPool(pool);
        final int gen = sGen;
        // Counts every task, including ones skipped after cancel, so the last task to finish is
        // well defined.
        final AtomicInteger active = new AtomicInteger(n);
        for (int i = 0; i < n; i++) {
            final int idx = i;
            ex.execute(new Runnable() {
                public void run() {
                    // After cancel the task skips the download, so that item's status stays 1.
                    if (gen == sGen) {
                        sItemStatus[idx] = downloadOne(urls[idx], dests[idx], idx, gen) ? 2 : 3;
                    }
                    // Son biten iş, iptal edilmediyse toplu durumu bitti yapar.
                    if (active.decrementAndGet() == 0 && gen == sGen) sStatus = 2;
                }
            });
        }
        // Queued tasks still run. The pool takes no new work, and its threads end when the queue
        // is empty.
        ex.shutdown();
    }

    /** Çalışan indirmeyi iptal et: jenerasyonu artırır, böylece çalışan işler
     * bir sonraki denetimde döner; durum 3 olur. Yalnızca çalışırken etkilidir. */
    public static void cancel() {
        // A finished or failed run is left as is. Cancelling bumps the generation so running loops
        // return at their next check.
        if (sStatus != 1) return;
        sGen++;
        sStatus = 3;
    }

    /** Dosyanın durumu (1 çalışıyor, 2 bitti, 3 başarısız); geçersiz indekste 3. */
    public static int getItemStatus(int i) {
        int[] s = sItemStatus;
        // An index outside the current batch reads as failed (3).
        return (i >= 0 && i < s.length) ? s[i] : 3;
    }

    /** Kalıcı-fail sebebi — olmadıysa "". */
    public static String getItemError(int i) {
        String[] e = sItemErr;
        // Returns "" both for an out-of-range index and for an item with no recorded failure.
        if (i < 0 || i >= e.length || e[i] == null) return "";
        return e[i];
    }

    /** Akış/bağlantı istisnasını kaba fazına çevirir — hata nedeninin ilk alanı. */
    private static String phaseOf(Exception e) {
        if (e instanceof SocketTimeoutException) return "timeout";
        if (e instanceof UnknownHostException) return "dns";
        if (e instanceof SSLException) return "tls";
        if (e instanceof ConnectException) return "connect";
        // Any exception not matched above, including non-network ones, is reported as "net".
        return "net";
    }
}
