package com.IL.Koikatsu2;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.xway.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MigrationTest extends AppTest {
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private void install(String action, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".MainActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    private Intent nextForResult() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void serverConfigFillsTheCompletedScreen() throws Exception {
        start();
        assertEquals("0:", activity.onConfigReceived(new String[]{
                "1:" + base64("<p>body</p>") + ",3:" + base64("Hello") + ",4:" + base64("extra")}));
        assertEquals("extra", MainActivity.getExtraText());
        call("handleCode", 9);
        answer("Hello", 0);
        assertEquals("<p>body</p>", shadowOf(activity).getNextStartedActivity().getStringExtra("body"));
        assertTrue(shown(R.id.settings_button));
        assertTrue(shown(R.id.body_button));

        activity.onConfigReceived(new String[]{"2:1"});
        call("handleCode", 9);
        waitForDialog(R.string.app_update_message);
    }

    @Test
    public void anotherCopyOfTheGameTakesTheDataAndThisAppIsUninstalled() throws Exception {
        start();
        install(PackageChecker.GAME_ACTION, "com.other.game");
        call("handleCode", 9);
        answer(R.string.migrate_message, BUTTON_POSITIVE);
        Intent intent = nextForResult();
        assertEquals("com.other.game", intent.getComponent().getPackageName());
        assertEquals(1, intent.getIntExtra("mode", 0));
        assertEquals(WebRootStore.getBaseUrl(), intent.getStringExtra("baseURL"));

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        answer(R.string.uninstall_message, BUTTON_POSITIVE);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.IL.Koikatsu2", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAppWithLegacyDataHandsItOverAndIsUninstalled() throws Exception {
        start();
        activity.onConfigReceived(new String[]{"1:" + base64("<p>body</p>")});
        install(PackageChecker.DATA_ACTION, "com.other.data");
        call("handleCode", 9);
        Intent intent = nextForResult();
        assertEquals("com.other.data", intent.getComponent().getPackageName());
        assertEquals(2, intent.getIntExtra("mode", 0));
        assertEquals("com.IL.Koikatsu2", intent.getStringExtra("package"));
        assertEquals(MigrateActivity.class.getName(), intent.getStringExtra("className"));

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        answer(R.string.uninstall_message, BUTTON_POSITIVE);
        intent = nextForResult();
        assertEquals("package:com.other.data", intent.getDataString());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("<p>body</p>", shadowOf(activity).getNextStartedActivity().getStringExtra("body"));
    }

    @Test
    public void migrateActivityUnpacksTheDataItIsHanded() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "data.zip");
        try (ZipOutputStream os = new ZipOutputStream(new FileOutputStream(zip))) {
            os.putNextEntry(new ZipEntry("save/slot1.dat"));
            os.write(new byte[]{1, 2, 3});
        }
        MigrateActivity migrate = Robolectric.buildActivity(MigrateActivity.class,
                new Intent().setData(Uri.fromFile(zip))).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(migrate).getResultCode());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(
                new File(migrate.getExternalFilesDir(null), "UserData/save/slot1.dat").toPath()));

        migrate = Robolectric.buildActivity(MigrateActivity.class, new Intent()).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(migrate).getResultCode());
    }
}
