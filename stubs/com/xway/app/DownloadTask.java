// Stand-in for the SDK's DownloadTask: only its Entry, one file of the resource list.
package com.xway.app;

public class DownloadTask {
    public static class Entry {
        public String fileName;
        public long size;
        public String md5;
        public int packMode;
        public int targetType;
    }
}
