/*
 * Queries the package manager for the activities that answer each action and keeps those of other
 * packages. check passes both lists to the callback only when at least one is non-empty, and its
 * return value says whether it did.
 */
package com.IL.Koikatsu2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;

/**
 * Finds other installed copies of the game and apps that hold legacy data: the activities that
 * answer GAME_ACTION and DATA_ACTION, this package left out.
 */
public class PackageChecker {
    public static final String GAME_ACTION = "com.xway.action.GAME";
    public static final String DATA_ACTION = "com.xway.action.USERDATA";

    public interface Callback {
        void onFound(ArrayList<ResolvedApp> gamelist, ArrayList<ResolvedApp> dictlist);
    }

    public static class ResolvedApp {
        public final ActivityInfo activityInfo;

        ResolvedApp(ActivityInfo activityInfo) {
            this.activityInfo = activityInfo;
        }
    }

    public static boolean check(Activity activity, Callback callback) {
        ArrayList<ResolvedApp> gamelist = find(activity, GAME_ACTION);
        ArrayList<ResolvedApp> dictlist = find(activity, DATA_ACTION);
        // With nothing found, the callback is not called and false is returned.
        if (gamelist.isEmpty() && dictlist.isEmpty()) {
            return false;
        }
        callback.onFound(gamelist, dictlist);
        return true;
    }

    private static ArrayList<ResolvedApp> find(Activity activity, String action) {
        ArrayList<ResolvedApp> list = new ArrayList<>();
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(new Intent(action), 0)) {
            // Leaves out this app's own activities; an app that answers both actions shows up in
            // both lists.
            if (!info.activityInfo.packageName.equals(activity.getPackageName())) {
                list.add(new ResolvedApp(info.activityInfo));
            }
        }
        return list;
    }
}
