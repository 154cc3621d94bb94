/*
 * Runs the resource download against a local HTTP server that serves a two-line list, a plain file
 * and a zip. The tests check where each file ends up, what version.dat records and which error
 * dialog each failure brings. The base URL reaches WebRootStore through the "baseURL" extra, and
 * handleCode 4 starts the flow, which first asks the user to confirm the space needed. Another
 * test feeds MainActivity's listener calls by hand to check the progress text and the hand-off to
 * DownloadService.
 */
package com.IL.Koikatsu2;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.xway.app.DownloadTask;
import com.xway.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadTest extends AppTest {
    private static final byte[] DATA = "the game's resource data".getBytes();

    static String md5(byte[] bytes) throws Exception {
        // %032x keeps leading zeros, so a digest whose first byte is below 0x10 still gives 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** A zip as tools make it: the folder's own entry, then the file in it. */
    private static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // For "Data/a.txt", lastIndexOf('/') + 1 is 5, so the folder entry is "Data/".
            zip.putNextEntry(new ZipEntry(name.substring(0, name.lastIndexOf('/') + 1)));
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    /** Serves a list of a plain file (pack mode 0) and a zip for the external files (pack mode 2). */
    private long startWithList(String dataMd5) throws Exception {
        byte[] pack = zip("Data/a.txt", DATA);
        served.put("data.bin", DATA);
        served.put("pack.zip", pack);
        // Each line reads name,size,md5,packMode,targetType; only data.bin's md5 is left to the
        // caller.
        served.put(DownloadController.LIST_FILE, ("data.bin," + DATA.length + "," + dataMd5 + ",0,1\n"
                + "pack.zip," + pack.length + "," + md5(pack) + ",2,9\n").getBytes());
        start(new Intent(Intent.ACTION_MAIN).putExtra("baseURL", serve()));
        call("handleCode", 4);
        // The sum of both sizes, the figure the space dialog shows.
        return DATA.length + pack.length;
    }

    private String spaceMessage(long bytes) {
        // Fills {0} with the activity's own formatting, so the message matches exactly.
        return activity.getString(R.string.space_required_message).replace("{0}", MainActivity.formatBytes(bytes));
    }

    @Test
    public void downloadPlacesEachEntryAndLaunchesTheGame() throws Exception {
        long total = startWithList(md5(DATA));
        answer(spaceMessage(total), BUTTON_POSITIVE);
        Intent[] launched = new Intent[1];
        assertTrue(until(() -> (launched[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals("com.xway.unity.PlayerActivity", launched[0].getComponent().getClassName());

        assertArrayEquals(DATA, Files.readAllBytes(new File(activity.getFilesDir(), "data.bin").toPath()));
        assertArrayEquals(DATA, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "Data/a.txt").toPath()));
        assertEquals(2, Files.readAllLines(new File(activity.getFilesDir(), "version.dat").toPath()).size());
        assertFalse(shown(R.id.progress_panel));
        // A fresh controller reads the same version.dat, finds nothing left and returns 6.
        assertEquals(6, new DownloadController().prepare(activity, activity));
    }

    @Test
    public void wrongMd5MissingListOrUnextractablePackEndsInTheErrorDialog() throws Exception {
        String wrongMd5 = "00000000000000000000000000000000";
        long total = startWithList(wrongMd5);
        answer(spaceMessage(total), BUTTON_POSITIVE);
        waitForDialog(R.string.error_11);
        // The first entry fails its check, so nothing reaches version.dat.
        assertFalse(new File(activity.getFilesDir(), "version.dat").exists());

        byte[] list = served.remove(DownloadController.LIST_FILE);
        call("handleCode", 4);
        // The server answers 404 for the list, and the flow ends in error_6.
        waitForDialog(R.string.error_6);

        // the right list, and a file where the pack has a folder
        served.put(DownloadController.LIST_FILE, new String(list).replace(wrongMd5, md5(DATA)).getBytes());
        // A plain file named Data stands where the pack's folder goes, so placing the pack ends in
        // error_11 and the game is not launched.
        assertTrue(new File(activity.getExternalFilesDir(null), "Data").createNewFile());
        call("handleCode", 4);
        answer(spaceMessage(total), BUTTON_POSITIVE);
        waitForDialog(R.string.error_11);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressPanelAndBackgroundService() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        File part = new File(activity.getCacheDir(), "part");
        try (FileOutputStream os = new FileOutputStream(part)) {
            os.write(new byte[100000]);
        }
        DownloadTask.Entry entry = new DownloadTask.Entry();
        entry.fileName = "first.bin";
        entry.targetType = 1;
        activity.onDownloadStart(1, 200000);
        assertTrue(activity.onFileDownloaded(entry, part.getPath()));
        // 100000 of 200000 bytes: 100000/1024 is 97.66KB and 200000/1024 is 195.31KB, the 50.00%
        // in the status text.
        activity.onDownloadProgress(0, 0, 100000, 100000);
        idle();
        assertTrue(shown(R.id.cancel_button));
        assertEquals("97.66KB/195.31KB,50.00%  (0Bytes,0Bytes/s)", text(R.id.status_text));

        // Cancel starts DownloadService.
        click(R.id.cancel_button);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // Creating the service sets DownloadController.service, so the next progress call reaches
        // its notification.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create();
        activity.onDownloadProgress(0, 0, 100000, 100000);
        idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(200, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The bar is scaled down: 200000 total bytes give max 200, and 100000 done gives 100.
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS));

        activity.onDownloadFinished();
        idle();
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shown(R.id.progress_panel));
        service.destroy();
        // Destroying the service clears the static field.
        assertNull(DownloadController.service);

        // With notifications off, cancel first shows notification_message; its neutral button
        // still starts the service.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        click(R.id.cancel_button);
        answer(R.string.notification_message, BUTTON_NEUTRAL);
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
