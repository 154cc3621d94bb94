// Stand-in for the SDK's DownloadWorker: only the Part type that ResourceDownloader.Listener names.
package com.xway.app;

public class DownloadWorker {
    public static class Part {
    }
}
