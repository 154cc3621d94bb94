package com.IL.Koikatsu2;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.xway.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class LaunchTest extends AppTest {
    private void assertLaunched() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.xway.unity.PlayerActivity", intent.getComponent().getClassName());
        assertEquals("init", intent.getStringExtra("unity"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchesThePlayerAndOffersResetAfterACrash() throws Exception {
        // shared storage, which holds the OBB files, as a device has it
        ShadowEnvironment.addExternalDir("sdcard");
        start(new Intent(Intent.ACTION_MAIN).putExtra("unity", "init"));
        File files = activity.getFilesDir();
        call("handleCode", 6);
        assertTrue(new File(files, "maycrash").exists());
        assertLaunched();

        call("handleCode", 6);
        answer(R.string.crash_message, BUTTON_NEGATIVE);
        assertLaunched();

        new File(files, "version.dat").createNewFile();
        new File(files, "init.dat").createNewFile();
        call("handleCode", 6);
        answer(R.string.crash_message, BUTTON_POSITIVE);
        assertTrue(until(() -> !new File(files, "version.dat").exists() && !new File(files, "init.dat").exists()));
        assertTrue(new File(files, "continue").exists());

        call("handleCode", 6);
        assertFalse(new File(files, "continue").exists());
        assertLaunched();
    }

    @Test
    public void completedScreenStartsTheGameByTheRetryFlow() throws Exception {
        start();
        call("handleCode", 9);
        assertTrue(shown(R.id.settings_button));
        assertFalse(shown(R.id.code_input));
        click(R.id.settings_button);
        assertTrue(until(() -> shown(R.id.code_input)));

        MainActivity.pendingAction = MainActivity.ResumeAction.SwitchToGameStart;
        controller.pause().resume();
        assertTrue(shown(R.id.settings_button));
    }
}
