// Stand-in for the XXPermissions library: "android.permission.NOTIFICATION_SERVICE" means that
// notifications are enabled for the app; asking for it opens the app's notification settings.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import java.util.Collections;
import java.util.List;

public class XXPermissions {
    private static final String NOTIFICATION_SERVICE = "android.permission.NOTIFICATION_SERVICE";
    private final Activity activity;
    private String permission;

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public static boolean isGranted(Context context, String permission) {
        if (NOTIFICATION_SERVICE.equals(permission)) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public XXPermissions permission(String permission) {
        this.permission = permission;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<String> list = Collections.singletonList(permission);
        if (isGranted(activity, permission)) {
            callback.onGranted(list, true);
            return;
        }
        if (NOTIFICATION_SERVICE.equals(permission)) {
            activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        }
        callback.onDenied(list, false);
    }
}
