package com.IL.Koikatsu2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xway.app.R;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void startEndsOnTheActivationScreenWithTheRefusal() throws Exception {
        start();
        assertEquals("version 1.0.159", text(R.id.version_text));
        for (int id : new int[]{R.id.code_input, R.id.confirm_button, R.id.start_button, R.id.update_button, R.id.info_button}) {
            assertTrue(shown(id));
        }
        assertFalse(shown(R.id.main_panel));
        assertEquals("Try", text(R.id.start_button));
        waitForDialog(R.string.code_error_default);
    }
}
