/*
 * Unpacks the zip entry by entry under UserData, creating folders as needed, and reports the
 * outcome through setResult before finishing at once.
 */
package com.IL.Koikatsu2;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Takes the zip of legacy data that another app hands over (the intent's data) into the external
 * files' UserData and finishes with RESULT_OK, or RESULT_CANCELED when it can't.
 */
public class MigrateActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Stays RESULT_CANCELED on any exception, such as missing intent data or a broken zip.
        int result = RESULT_CANCELED;
        try (InputStream is = getContentResolver().openInputStream(getIntent().getData());
             ZipInputStream zis = new ZipInputStream(is)) {
            File base = new File(getExternalFilesDir(null), "UserData");
            // The trailing separator makes a sibling folder such as UserDataX fail the prefix test
            // below.
            String base_path = base.getCanonicalPath() + File.separator;
            byte[] buf = new byte[16384];
            for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
                File target_file = new File(base, ze.getName());
                // An entry that resolves outside UserData, such as "../x", ends the whole
                // migration with RESULT_CANCELED; files written before it stay.
                if (!target_file.getCanonicalPath().startsWith(base_path)) {
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    target_file.mkdirs();
                    continue;
                }
                // A zip may leave out folder entries, so the parent is made here as well.
                target_file.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(target_file)) {
                    for (int read; (read = zis.read(buf)) != -1; ) {
                        os.write(buf, 0, read);
                    }
                }
            }
            // Makes sure UserData exists even when the zip has no entries.
            base.mkdirs();
            result = RESULT_OK;
        } catch (Exception ex) {
        }
        setResult(result);
        finish();
    }
}
