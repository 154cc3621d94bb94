package com.IL.Koikatsu2;

import android.app.Activity;
import android.content.Context;

import com.xway.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The web root: the base URL of the server and a local folder of pages copied out of the assets.
 */
public class WebRootStore {
    /**
     * The application context, so this static holds no activity.
     */
    private static Context context;
    private static File root;
    private static String baseUrl;

    /**
     * Must run before any other method here; context and root are null until then.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        root = new File(context.getFilesDir(), "webroot");
    }

    /**
     * Keeps the base URL that the intent which started the activity hands on ("baseURL").
     */
    public static void attach(Activity activity) {
        String url = activity.getIntent().getStringExtra("baseURL");
        // A missing or empty extra keeps the URL set before.
        if (url != null && url.length() > 0) {
            baseUrl = url;
        }
    }

    public static void prepare() {
        root.mkdirs();
    }

    public static File getFile(String path) {
        return new File(root, path);
    }

    public static boolean exists(String path) {
        return getFile(path).exists();
    }

    /**
     * Copies the asset at path to the same path under the root; an existing file is kept unless
     * overwrite is set.
     */
    public static void extract(String path, boolean overwrite) throws IOException {
        File file = getFile(path);
        if (file.exists() && !overwrite) {
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream is = context.getAssets().open(path);
             OutputStream os = new FileOutputStream(file)) {
            byte[] buf = new byte[16384];
            for (int read = 0; (read = is.read(buf, 0, buf.length)) != -1; ) {
                os.write(buf, 0, read);
            }
        }
    }

    public static String getBaseUrl() {
        // Names are appended straight to this, so it ends with a slash.
        return baseUrl != null ? baseUrl : context.getString(R.string.base_url);
    }
}
