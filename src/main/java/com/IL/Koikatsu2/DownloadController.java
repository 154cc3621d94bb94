/*
 * Brings the game's resources up to date in two calls that share one static pending list. prepare
 * fetches the list and drops every line whose name and md5 pair is already in version.dat. It
 * stores the rest in pending and reports them to the listener. start then fetches each pending
 * entry into a .part file, checks its length and hash, hands it to the listener to place, and
 * appends it to version.dat. start and requiredBytes read pending, so prepare must run first, and
 * fetch blocks the calling thread until each file ends.
 */
package com.IL.Koikatsu2;

import android.app.Activity;

import com.xway.app.Bumper;
import com.xway.app.DownloadTask;
import com.xway.app.HttpDownloader;
import com.xway.app.ResourceDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads the game's resources. The list at the base URL holds one entry a line:
 * name,size,md5,packMode,targetType. Entries already placed are recorded in files/version.dat.
 */
public class DownloadController {
    public static final String LIST_FILE = "filelist.txt";
    private static final int CODE_READY = 6;
    private static final int CODE_DOWNLOAD = 7;
    /**
     * Returned both when a fetch fails and when a list line can't be parsed.
     */
    private static final int CODE_NETWORK_ERROR = -6;
    private static final int CODE_CHECK_ERROR = -11;

    /**
     * Set by DownloadService while it runs and cleared when it is destroyed; null means no
     * foreground service is up.
     */
    public static DownloadService service = null;
    /**
     * Static, so every instance shares it: a new DownloadController sees what an earlier one
     * prepared, and reset sets it back to null.
     */
    private static List<DownloadTask.Entry> pending = null;

    public static void reset() {
        pending = null;
    }

    public int prepare(Activity activity, ResourceDownloader.Listener listener) {
        listener.onChecking();
        String list_file = Bumper.getDownloadDir(activity) + "/" + LIST_FILE;
        if (fetch(WebRootStore.getBaseUrl() + LIST_FILE, list_file, null) != 0) {
            return CODE_NETWORK_ERROR;
        }
        // A missing version.dat reads as no lines, so on a first run every entry is pending.
        HashSet<String> placed = new HashSet<>(readLines(new File(activity.getFilesDir(), "version.dat")));
        List<DownloadTask.Entry> entries = new ArrayList<>();
        ArrayList<String[]> records = new ArrayList<>();
        try {
            for (String line : readLines(new File(list_file))) {
                String[] record = line.split(",");
                // The key is name,md5: the line "data.bin,24,abc,0,1" is skipped when version.dat
                // holds "data.bin,abc", and comes back once the server lists another md5.
                if (placed.contains(record[0] + "," + record[2])) {
                    continue;
                }
                DownloadTask.Entry entry = new DownloadTask.Entry();
                entry.fileName = record[0];
                entry.size = Long.parseLong(record[1]);
                entry.md5 = record[2];
                entry.packMode = Integer.parseInt(record[3]);
                entry.targetType = Integer.parseInt(record[4]);
                entries.add(entry);
                records.add(record);
            }
        } catch (RuntimeException ex) {
            return CODE_NETWORK_ERROR;
        }
        pending = entries;
        listener.onDownloadList(records);
        return entries.isEmpty() ? CODE_READY : CODE_DOWNLOAD;
    }

    public long requiredBytes() {
        long total = 0;
        // Throws if prepare has never run, since pending starts null.
        for (DownloadTask.Entry entry : pending) {
            total += entry.size;
        }
        return total;
    }

    public int start(Activity activity, ResourceDownloader.Listener listener) {
        listener.onPreparing();
        listener.onDownloadStart(1, requiredBytes());
        // One-element array so the progress lambda can read the running total that the loop
        // updates.
        long[] done = {0};
        try {
            for (DownloadTask.Entry entry : pending) {
                // Only the base name is kept, so "Data/pack.zip" downloads to pack.zip.part in the
                // download folder.
                String temporary_file = Bumper.getDownloadDir(activity) + "/" + new File(entry.fileName).getName() + ".part";
                new File(temporary_file).delete();
                int ret = fetch(WebRootStore.getBaseUrl() + entry.fileName, temporary_file,
                        (received) -> listener.onDownloadProgress(0, received, done[0] + received, entry.size));
                if (ret != 0) {
                    return ret;
                }
                // The checks run in order and stop at the first failure, so the listener only gets
                // a file whose length and hash already match.
                if (new File(temporary_file).length() != entry.size
                        || !entry.md5.equalsIgnoreCase(Bumper.getStrongHash(temporary_file))
                        || !listener.onFileDownloaded(entry, temporary_file)) {
                    return CODE_CHECK_ERROR;
                }
                // Each placed file is recorded at once, so a run that stops part way leaves those
                // entries to be skipped by the next prepare.
                done[0] += entry.size;
                try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), "version.dat"), true)) {
                    writer.write(entry.fileName + "," + entry.md5 + "\n");
                }
            }
        } catch (IOException ex) {
            return CODE_CHECK_ERROR;
        } finally {
            // Runs on every exit, early returns and errors included, so the listener always hears
            // the end.
            listener.onDownloadFinished();
        }
        // Emptied on success, so requiredBytes reads 0 and a second start fetches nothing.
        pending = new ArrayList<>();
        return CODE_READY;
    }

    private interface Progress {
        void onProgress(long received);
    }

    // Fetches one URL into a file and waits for it: 0 when it is there, the network error else.
    private static int fetch(String url, String file, Progress progress) {
        // Stays CODE_NETWORK_ERROR unless onComplete runs before the wait ends.
        final int[] result = {CODE_NETWORK_ERROR};
        // Released by onError or onComplete; the caller's thread waits on it until one of them
        // runs.
        final CountDownLatch waiter = new CountDownLatch(1);
        boolean started = HttpDownloader.download(url, file, 0, false, new HttpDownloader.Listener() {
            @Override
            public void onError(int index, int code, String message) {
                waiter.countDown();
            }

            @Override
            public int onProgress(int index, long total, long received, long bytesPerSecond) {
                if (progress != null) {
                    progress.onProgress(received);
                }
                return 0;
            }

            @Override
            public void onComplete(int index) {
                result[0] = 0;
                waiter.countDown();
            }
        });
        // If the download never starts, no callback will come and the wait would never end.
        if (!started) {
            return CODE_NETWORK_ERROR;
        }
        try {
            waiter.await();
        } catch (InterruptedException e) {
        }
        return result[0];
    }

    /**
     * Yields the trimmed, non-blank lines; a file that is missing or unreadable yields the lines
     * read so far, often none.
     */
    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException ex) {
        }
        return lines;
    }
}
