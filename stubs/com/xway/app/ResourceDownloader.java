// Stand-in for the SDK's ResourceDownloader: only its Listener, the callbacks of a resource download.
package com.xway.app;

import java.util.ArrayList;

public class ResourceDownloader {
    public interface Listener {
        void onChecking();

        void onDownloadList(ArrayList<String[]> list);

        void onDownloadStart(int threads, long size);

        void onDownloadProgress(int index, long pending, long received, long total);

        void onEntryState(DownloadTask.Entry entry, int index, int state);

        void onEntryProgress(DownloadTask.Entry entry, int progress, int state, int index, int display);

        void onPartEvent(int type, DownloadTask.Entry entry, DownloadWorker.Part part, int index);

        void onDownloadFinished();

        void onPreparing();

        boolean onFileDownloaded(DownloadTask.Entry entry, String downloadedFile);
    }
}
