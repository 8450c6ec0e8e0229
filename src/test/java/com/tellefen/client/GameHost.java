package com.tellefen.client;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game's native host under Robolectric, as the README shows. It loads the
 * auth stand-in, downloads -Durls (one URL with start, several with startBatch) into -Ddir,
 * prints progress until the status leaves 1, then each file's status and reason. -DcancelMs
 * calls cancel() after that many milliseconds; -Dthreads sizes a batch's pool (4 when not given).
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void run() throws Exception {
        System.load(System.getProperty("tellefen.authLib"));
        String[] urls = System.getProperty("urls").split(",");
        String[] dests = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            dests[i] = new File(System.getProperty("dir", "downloads"),
                    urls[i].substring(urls[i].lastIndexOf('/') + 1)).getAbsolutePath();
        }
        if (urls.length == 1) Downloader.start(urls[0], dests[0]);
        else Downloader.startBatch(urls, dests, Integer.getInteger("threads", 4));
        long cancelAt = System.currentTimeMillis() + Long.getLong("cancelMs", Long.MAX_VALUE / 2);
        while (Downloader.getStatus() == 1) {
            System.out.println("done=" + Downloader.getDone() + " total=" + Downloader.getTotal() + " status=1");
            if (System.currentTimeMillis() >= cancelAt) Downloader.cancel();
            Thread.sleep(250);
        }
        System.out.println("status=" + Downloader.getStatus()
                + " done=" + Downloader.getDone() + " total=" + Downloader.getTotal());
        for (int i = 0; i < urls.length; i++) {
            int status = urls.length == 1 ? Downloader.getStatus() : Downloader.getItemStatus(i);
            System.out.println(dests[i] + " status=" + status + " reason=" + Downloader.getItemError(i));
        }
    }
}
