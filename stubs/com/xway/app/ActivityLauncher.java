// Stand-in for the SDK's ActivityLauncher: starts an activity for its result through the
// androidx Activity Result API and hands the result to the callback given with that launch.
package com.xway.app;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

public class ActivityLauncher<I, O> {
    private final ActivityResultLauncher<I> launcher;
    private ActivityResultCallback<O> callback;

    private ActivityLauncher(ComponentActivity activity, ActivityResultContract<I, O> contract) {
        launcher = activity.registerForActivityResult(contract, result -> {
            ActivityResultCallback<O> cb = callback;
            callback = null;
            if (cb != null) {
                cb.onActivityResult(result);
            }
        });
    }

    public static ActivityLauncher<Intent, ActivityResult> register(ComponentActivity activity) {
        return new ActivityLauncher<>(activity, new ActivityResultContracts.StartActivityForResult());
    }

    public void launch(I input, ActivityResultCallback<O> callback) {
        this.callback = callback;
        launcher.launch(input);
    }
}
