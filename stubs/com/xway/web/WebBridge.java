// Stand-in for the web SDK's WebBridge: the calls that a page makes through PowerWebClient.
package com.xway.web;

public interface WebBridge {
    interface Callback {
        void openUrl(String link);

        void onStateChanged(int state);

        void install(String path, ResultCallback callback);

        void close();

        void openPage(int page);

        void onMessage(String message);
    }

    interface ResultCallback {
        void onResult(int result);
    }
}
