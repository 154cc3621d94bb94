/*
 * Checks the app-update path end to end against a local HTTP server. A first request with the
 * test's placeholder digest is expected to answer -11, while the APK's own MD5 starts the system
 * installer through a FileProvider URI. With the install permission off, the flow first opens the
 * unknown-sources settings and waits. onApkUpdate blocks, so it runs on a thread of its own while
 * until drives the main looper. The last test covers the files that handleCode -23 and 5 remove.
 */
package com.IL.Koikatsu2;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.xway.app.Bumper;
import com.xway.app.R;

import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

public class AppUpdateTest extends AppTest {
    private static final byte[] APK = "a newer build of the app".getBytes();

    /** Runs onApkUpdate on a thread of its own, as the SDK calls it, and answers its result. */
    private AtomicReference<String> requestUpdate(String url, String md5) {
        // Only the url at index 2, the size at 3 and the md5 at 4 and 5 are filled; the first two
        // stay empty.
        String[] args = {"", "", url, "" + APK.length, md5, md5};
        AtomicReference<String> result = new AtomicReference<>();
        new Thread(() -> result.set(activity.onApkUpdate(args))).start();
        return result;
    }

    private String update(String url, String md5) throws Exception {
        AtomicReference<String> result = requestUpdate(url, md5);
        // Fails if no answer comes within until's ten seconds.
        assertTrue(until(() -> result.get() != null));
        return result.get();
    }

    private void assertInstallerStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The apk is handed over as a FileProvider content URI for download/temporary.apk, not as
        // a file path.
        assertEquals("content://com.IL.Koikatsu2.FileProvider/download/temporary.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void downloadsVerifiesAndInstallsTheUpdate() throws Exception {
        served.put("app.apk", APK);
        String url = serve() + "app.apk";
        start();
        assertEquals("-11:", update(url, "00000000000000000000000000000000"));
        assertFalse(shown(R.id.progress_panel));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("1:", update(url, DownloadTest.md5(APK)));
        assertInstallerStarted();
        assertFalse(shown(R.id.progress_panel));
        served.clear();
        // Succeeds with nothing served, so this install comes from the apk verified by the call
        // before.
        assertEquals("1:", update(url, DownloadTest.md5(APK)));
        assertInstallerStarted();
    }

    @Test
    public void installWaitsForTheInstallPermission() throws Exception {
        served.put("app.apk", APK);
        String url = serve() + "app.apk";
        start();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AtomicReference<String> result = requestUpdate(url, DownloadTest.md5(APK));
        assertTrue(until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Answers with RESULT_CANCELED yet expects "1:", so the flow checks the permission again
        // rather than relying on the result code.
        activity.onActivityResult(3001, Activity.RESULT_CANCELED, null);
        assertTrue(until(() -> result.get() != null));
        assertEquals("1:", result.get());
        assertInstallerStarted();
    }

    @Test
    public void updateDialogsAndLeftOverFiles() throws Exception {
        start();
        File init = new File(activity.getFilesDir(), "init.dat");
        init.createNewFile();
        // -23 deletes init.dat at once, before its dialog is answered.
        call("handleCode", -23);
        assertFalse(init.exists());
        answer(R.string.app_update_message, BUTTON_POSITIVE);
        waitForDialog(R.string.error_unknown);

        File apk = new File(Bumper.getDownloadDir(activity), "temporary.apk");
        apk.createNewFile();
        call("handleCode", 5);
        // Waited for with until, since the removal may finish after handleCode returns.
        assertTrue(until(() -> !apk.exists()));
    }
}
