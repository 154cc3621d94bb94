/*
 * Drives the activation-code screen and the error codes that handleCode turns into dialogs. Each
 * test starts MainActivity, types into code_input, and clicks through AppTest's helpers. It then
 * checks which dialog, toast, started activity or button follows. Dialogs are matched by message,
 * so a dialog still up is dismissed before the next one with the same text is awaited.
 */
package com.IL.Koikatsu2;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.xway.app.Bumper;
import com.xway.app.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CodesTest extends AppTest {
    /**
     * Sets the box's text in one step; codeBoxFollowsItsText shows that the clear icon and the
     * button follow such changes.
     */
    private void type(String code) {
        ((EditText) activity.findViewById(R.id.code_input)).setText(code);
    }

    @Test
    public void activationCodeIsRefusedAndAShortOneOpensItsPage() throws Exception {
        start();
        type("ABCDE12345");
        click(R.id.confirm_button);
        // A ten-character code is refused with code_error_5, and the input stays up for another
        // try.
        waitForDialog(R.string.code_error_5);
        assertTrue(shown(R.id.code_input));

        type("abc");
        click(R.id.confirm_button);
        assertTrue(shown(R.id.settings_button));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // A three-character code opens WebViewActivity on page 3 instead.
        assertEquals(3, intent.getIntExtra("type", 0));
    }

    @Test
    public void upgradeCodeScreen() throws Exception {
        start();
        call("handleCode", -16);
        waitForDialog(R.string.upgrade_error_16);
        assertTrue(shown(R.id.extra_button));

        type("abc");
        click(R.id.extra_button);
        assertEquals(activity.getString(R.string.code_too_short), ShadowToast.getTextOfLatestToast());

        // Dismissed first, or the wait below would match the dialog that is already up.
        dialog().dismiss();
        type("UPGRADE1");
        click(R.id.extra_button);
        waitForDialog(R.string.upgrade_error_16);
        // The upgrade screen comes back after the failed code, so until waits for the button.
        assertTrue(until(() -> shown(R.id.extra_button)));

        // secondary_button leaves the upgrade screen for the normal code screen.
        click(R.id.secondary_button);
        assertTrue(until(() -> shown(R.id.confirm_button)));
        assertFalse(shown(R.id.extra_button));
    }

    @Test
    public void errorDialogsRetryEnterCodeAndUpdate() throws Exception {
        start();
        call("handleCode", -25);
        assertTrue(shown(R.id.main_panel));
        answer(R.string.error_25, BUTTON_POSITIVE);
        assertTrue(until(() -> shown(R.id.code_input)));

        call("handleCode", -6);
        // -6 hides the code input until the neutral button of its dialog is pressed.
        assertFalse(shown(R.id.code_input));
        answer(R.string.error_6, BUTTON_NEUTRAL);
        assertTrue(shown(R.id.code_input));

        call("handleCode", -1);
        answer(R.string.unknown_error_message, BUTTON_POSITIVE);
        // Answering the unknown error leads to a second, generic error dialog.
        waitForDialog(R.string.error_unknown);
    }

    @Test
    public void codeBoxFollowsItsText() throws Exception {
        start();
        Button confirm = activity.findViewById(R.id.confirm_button);
        type("A");
        assertTrue(shown(R.id.clear_icon));
        assertEquals(activity.getColor(R.color.button_text_enabled), confirm.getCurrentTextColor());
        assertEquals(R.drawable.button_enabled_bg, shadowOf(confirm.getBackground()).getCreatedFromResId());

        click(R.id.clear_icon);
        assertEquals("", text(R.id.code_input));
        assertFalse(shown(R.id.clear_icon));
        assertEquals(activity.getColor(R.color.button_text_disabled), confirm.getCurrentTextColor());
        assertEquals(R.drawable.button_disabled_bg, shadowOf(confirm.getBackground()).getCreatedFromResId());
    }

    @Test
    public void upgradePackageGoesToFlyOrFailsWithoutOne() throws Exception {
        start();
        call("loadBumFromApk");
        waitForDialog(R.string.error_11);

        // Writes the package file so that it holds a .bum entry under assets; without it,
        // loadBumFromApk ends in error_11.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Bumper.getPackagePath(activity)))) {
            zip.putNextEntry(new ZipEntry("assets/0123456789abcdef0123456789abcdef.bum"));
            zip.write(new byte[]{1, 2, 3});
        }
        call("loadBumFromApk");
        waitForDialog(R.string.upgrade_error_16);
        assertTrue(until(() -> shown(R.id.extra_button)));
    }

    @Test
    public void updateButtonChecksAndReportsTheFailure() throws Exception {
        start();
        dialog().dismiss();
        Button update = activity.findViewById(R.id.update_button);
        update.performClick();
        assertEquals(activity.getString(R.string.checking_update), update.getText().toString());
        // While checking, the button shows checking_update and is disabled; after the failure,
        // both are restored.
        assertFalse(update.isEnabled());
        waitForDialog(R.string.check_update_failed);
        assertEquals(activity.getString(R.string.check_update), update.getText().toString());
        assertTrue(update.isEnabled());
    }
}
