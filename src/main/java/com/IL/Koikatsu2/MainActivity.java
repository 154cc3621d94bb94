/*
 * Runs the launcher screen as a loop driven by integer result codes. Worker threads call the
 * blocking Bumper engine for start, retry, activation, upgrade, app update and resource download.
 * Each worker posts the returned code to the UI thread, where handleCode turns it into a layout
 * change, a dialog or another worker. Dialog buttons and view clicks feed back into the same loop
 * by starting new threads. ResourceDownloader callbacks fill a progress panel, and
 * onFileDownloaded moves or unzips each finished file into app storage. The loop ends by opening
 * the Unity player activity once the crash markers have been checked, or by opening a web page or
 * the app-update flow.
 */
package com.IL.Koikatsu2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.xway.app.ActivityLauncher;
import com.xway.app.Bumper;
import com.xway.app.DownloadTask;
import com.xway.app.DownloadWorker;
import com.xway.app.HttpDownloader;
import com.xway.app.R;
import com.xway.app.ResourceDownloader;
import com.xway.unity.NativeLibraryLoader;
import com.xway.unity.PlayerActivity;
import com.xway.web.FullWebViewActivity;
import com.xway.web.PowerWebClient;
import com.xway.web.PowerWebView;
import com.xway.web.WebBridge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves as the listener for its own views (click, focus, global layout, text) and for the Bumper
 * and ResourceDownloader callbacks. The callbacks that touch views post that work through
 * runOnUiThread, so view fields are only changed from the main thread.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener, TextWatcher,
        Bumper.Listener, ResourceDownloader.Listener {
    /**
     * Request code passed by openFullWebViewForResult; onActivityResult answers it by loading the
     * .bum payload packed in the APK, whatever result the web page returned.
     */
    private final int webRequestCode = 10008;
    /**
     * Public and static so it can be set from outside this instance. onResume reads it, resets it
     * to None and then acts, so each requested follow-up runs on only one resume.
     */
    public static ResumeAction pendingAction = ResumeAction.None;
    /**
     * Decoded from key 4 in onConfigReceived. Static so getExtraText can return it without an
     * instance; it returns "" while this is still null.
     */
    private static String extraText = null;

    /**
     * Guard for code -3. The first -3 in a process tries the stored active code or the download
     * flow, and every later -3 only shows the ready layout. Being static, it survives the activity
     * being recreated but not the process ending.
     */
    private static boolean updateRequested = false;
    // This is used to get the result of the activity.
    protected final ActivityLauncher<Intent, ActivityResult> activityLauncher = ActivityLauncher.register(this);

    private ImageButton closeButton;
    private EditText codeInput;
    private LinearLayout inputContainer;
    private ImageView clearIcon;
    private Button confirmButton;
    private ImageView logoImage;
    private LinearLayout rootLayout;
    private Button webButton;
    private LinearLayout mainPanel;
    private LinearLayout progressPanel;
    private TextView statusText;
    private ZzHorizontalProgressBar progressBar;
    private LinearLayout buttonRow;
    private Button startButton;
    private Button extraButton;
    private Button secondaryButton;
    private LinearLayout extraRow;
    private Button helpButton;
    private Button settingsButton;
    private Button infoButton;
    private Button cancelButton;
    private Button updateButton;
    private Button bodyButton;
    private TextView titleText;
    private TextView hintText;
    private LinearLayout webContainer;
    private TextView versionText;
    private LinearLayout badgeRow;
    private TextView countText;
    /**
     * Logo size saved when the keyboard opens, so onGlobalLayout can animate the logo back to it
     * when the keyboard closes.
     */
    private int logoHeight;
    private int logoWidth;
    /**
     * Decoded from config key 1. When non-empty, the layouts show bodyButton and openBodyActivity
     * passes this text to WebViewActivity.
     */
    private String bodyText;
    /**
     * Decoded from config key 3 and shown in a single notice dialog when code 9 arrives.
     */
    private String messageText;
    /**
     * Set by code -3 just before startDownloadFlow. dispatchStartOrRetry clears it the first time
     * a successful try returns code 3 and goes back into startDownloadFlow instead of handleCode.
     */
    private boolean startPending = false;
    /**
     * Set when config key 2 is present; it makes code 9 show the app-update dialog and stop there.
     */
    private boolean exitRequired = false;
    private final DownloadController downloader = new DownloadController();
    /**
     * True once the first progress callback of a download has shown the cancel button and started
     * the notice fetch. updateMainLayout resets it, so the next download does both again.
     */
    private boolean progressActive = false;
    /**
     * Embedded web view made by loadWebPage; it is null while none is attached. removeWebView
     * detaches it and clears this field.
     */
    private PowerWebView webView = null;
    /**
     * Size reported by onDownloadStart. onDownloadProgress copies it at call time, so the update
     * posted to the UI thread uses the value that was current when the callback ran.
     */
    private long totalSize = 0;
    /**
     * Bytes of files already moved or extracted by onFileDownloaded, and the numerator of the
     * progress bar. It is an AtomicLong so additions there and reads in updateDownloadProgress
     * need no lock.
     */
    private AtomicLong downloadedBytes = new AtomicLong();
    /**
     * Speed sampling state: the time of the last sample, the byte count at that sample, and the
     * last bytes-per-second figure shown.
     */
    private long lastSampleTime = 0;
    private long lastSampleBytes = 0;
    private long speedBytes = 0;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The superclass call keeps results for registered launchers such as activityLauncher
        // working. The 3001 result is passed to Bumper's install-permission handling.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == webRequestCode) {
            loadBumFromApk();
        } else if (requestCode == 3001)
            Bumper.onInstallPermissionResult(this, resultCode);
    }

    /**
     * Latest counters for each download worker, keyed by worker index. It is read and written only
     * in updateDownloadProgress, which runs on the UI thread.
     */
    private HashMap<Integer, ThreadProgress> threadProgress = new HashMap<Integer, ThreadProgress>();
    /**
     * One worker's last reported received, pending and total byte counts. The entry is updated in
     * place on later callbacks for the same index.
     */
    private class ThreadProgress {
        public long received;
        public long pending;
        public long total;
    }

    /**
     * Follow-up step for onResume. SwitchToGameStart shows the completed layout, and StartGame
     * runs startRetryFlow.
     */
    public enum ResumeAction {
        None,
        SwitchToGameStart,
        StartGame,
    }

    /**
     * Builds an ACTION_DELETE intent with a "package:<name>" URI, which asks the system
     * uninstaller to remove that package.
     */
    public static Intent buildUninstallIntent(String packageName) {
        return new Intent(Intent.ACTION_DELETE,
                Uri.parse("package:" + packageName));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        bindViews();
        Bumper.init(this);
        WebRootStore.init(getBaseContext());
        try {
            WebRootStore.attach(this);
        } catch (Exception ex) {
        }
        try {
            WebRootStore.prepare();
        } catch (Exception ex) {
        }
        Bumper.setup(this, this, code -> {
            prepareWebRoot(code);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the two follow-up actions do anything here; None and any other value leave the
        // screen as it is.
        switch (pendingAction) {
            case SwitchToGameStart:
                pendingAction = ResumeAction.None;
                showCompletedLayout();
                break;
            case StartGame:
                pendingAction = ResumeAction.None;
                startRetryFlow();
                break;
            default:
                break;
        }
    }

    /**
     * Central dispatcher for engine result codes. It must run on the UI thread, and every caller
     * reaches it through runOnUiThread or from a view or dialog handler. Branches that need long
     * engine calls start a new thread whose result comes back here, so one code can lead to a
     * chain of further codes.
     */
    private void handleCode(final int code) {
        switch (code) {
            // Shows the active-code input, then fetches the startup page with remote call 1014 on
            // a worker. An empty body or an exception there turns into the -7 error dialog.
            case -28: {
                updateMainLayout(true);
                Bumper.listener = this;
                Runnable runnable = () -> {
                    fetchStartupPage();
                };
                new Thread(runnable).start();
                return;
            }
            case -27: {
                // RemoteCall(2) runs here on the calling UI thread. A returned code of at least 5
                // characters is applied on a worker; anything shorter, or null, is handled as -5,
                // which shows a code error and the ready layout.
                final String activeCode = Bumper.RemoteCall(2, "");
                if (activeCode != null && activeCode.length() >= 5) {
                    Runnable runnable = () -> {
                        applyActiveAsync(activeCode);
                    };
                    new Thread(runnable).start();
                    return;
                }
                handleCode(-5);
                return;
            }
            // Each of these shows the error dialog (enter code, retry or exit) over the loading
            // layout that updateMainLayout(false) sets up.
            case -26:
            case -25:
            case -11:
            case -7:
            case -6:
                showErrorDialog(code);
                updateMainLayout(false);
                return;
            // Shows the tip dialog; its OK button opens WebViewActivity with type 5.
            case -24:
                runOnUiThread(() -> {
                    showTipDialog(code);
                });
                return;
            // Removes init.dat before asking for the app update. Code -22 shows the same dialog
            // but keeps the file.
            case -23:
                deleteInitFile();
                showAppUpdateDialog();
                return;
            case -22:
                showAppUpdateDialog();
                return;
            // Removes init.dat, then calls RetryAtNetworkError on a worker and feeds its result
            // back into handleCode.
            case -21: {
                deleteInitFile();
                Runnable runnable = () -> {
                    fetchRetryResult();
                };
                new Thread(runnable).start();
                return;
            }
            // Shows the upgrade error dialog and switches to the upgrade-code input, where
            // extraButton submits through submitCode.
            case -18:
            case -17:
            case -16:
                showCodeErrorDialog(code);
                showCodeInputLayout();
                return;
            // Shows the matching code error with an OK button, then the active-code layout so the
            // user can try another code.
            case -15:
            case -14:
            case -13:
            case -10:
            case -8:
            case -5:
            case -4:
                showCodeError(code);
                updateMainLayout(true);
                return;
            // Only the first -3 in a process gets past the guard. It either applies the stored
            // active code on a worker or falls back to the try/start flow.
            case -3: {
                if (updateRequested) {
                    updateMainLayout(true);
                    return;
                }
                updateRequested = true;
                final String activeCode = Bumper.RemoteCall(2, "");
                if (activeCode != null && activeCode.length() >= 5) {
                    Runnable runnable = () -> {
                        applyStartCodeAsync(activeCode);
                    };
                    new Thread(runnable).start();
                    return;
                }
                // Marks the start as pending so that a code 3 returned by applySuccessCode goes
                // back into startDownloadFlow instead of into this switch.
                startPending = true;
                startDownloadFlow();
                return;
            }
            // Shows the error dialog only; the current layout is left as it is.
            case -2:
                showErrorDialog(code);
                return;
            case 0:
                return;
            // Code 3 has three outcomes. A status of 1 shows the ready layout. If flags bit 0 is
            // clear, the activation dialog is shown. Otherwise it falls through to code 8 and
            // starts the engine. For example, flags 2 gives 2 & 1 == 0, so the dialog appears,
            // while flags 3 falls through.
            case 3:
                if (Bumper.status == 1) {
                    showReadyLayout();
                    return;
                }
                if ((Bumper.flags & 1) == 0) {
                    showActivationDialog();
                    return;
                }
                // otherwise starts the same way as code 8
            case 8:
                startBumper();
                return;
            // Sets the listener before the worker runs downloader.prepare, so download callbacks
            // reach this activity; the prepare result comes back as a new code.
            case 4: {
                Bumper.listener = this;
                Runnable runnable = () -> {
                    prepareDownloadAsync();
                };
                new Thread(runnable).start();
                return;
            }
            // Clears the download controller state and any cached temporary.apk, then fetches the
            // upgrade page (remote call 1013) on a worker.
            case 5: {
                DownloadController.reset();
                deleteTemporaryApk();
                Bumper.listener = this;
                Runnable runnable = () -> {
                    fetchUpgradePage();
                };
                new Thread(runnable).start();
                return;
            }
            // Code 6 checks the crash markers before starting the player.
            case 6:
                handleCrashMarker();
                return;
            // Posted, even though this already runs on the UI thread; the dialog shows the size
            // the downloader needs and waits for confirmation.
            case 7:
                runOnUiThread(() -> {
                    confirmRequiredSpace();
                });
                return;
            // Final ready step. Each part has its own try, so a failure in one does not stop the
            // next. exitRequired ends the step with the update dialog. The notice message and the
            // body page can both appear. The completed layout is shown last whatever happened
            // before.
            case 9:
                try {
                    if (exitRequired) {
                        runOnUiThread(() -> {
                            showAppUpdateDialog();
                        });
                        return;
                    }
                } catch (Exception ex) {
                }
                try {
                    if (messageText != null) {
                        new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle(getString(R.string.notice_title))
                                .setIcon(R.mipmap.app_icon)
                                .setMessage(messageText)
                                .setNegativeButton(getString(R.string.ok), (dialog, which) -> {
                                })
                                .create()
                                .show();
                    }
                } catch (Exception ex) {
                }
                try {
                    // checkOtherCopies returning false means the body page opens here. When it
                    // returns true, promptMigration decides what opens.
                    if (!checkOtherCopies()) {
                        openBodyActivity();
                    }
                } catch (Exception ex) {
                }
                showCompletedLayout();
                return;
            // Any code without a case, such as -1 from handleTryResult, gets the unknown-error
            // dialog offering an app update or exit.
            default:
                showUnknownErrorDialog();
                return;
        }
    }

    /**
     * Switches to the loading layout before the blocking retry so the user cannot press other
     * controls; the result goes back into handleCode.
     */
    private void startRetryFlow() {
        updateMainLayout(false);
        Runnable runnable = () -> {
            fetchRetryAsync();
        };
        new Thread(runnable).start();
    }

    private void showBodyPage(final String url) {
        openFullWebView(url);
    }

    /**
     * Opens FullWebViewActivity without waiting for a result; compare openFullWebViewForResult.
     */
    private void openFullWebView(String body) {
        Intent intent = new Intent(this, FullWebViewActivity.class);
        intent.putExtra("body", body);
        startActivity(intent);
    }

    /**
     * The "continue" file is a one-shot pass that prepareFilesAndCheck creates: it is deleted and
     * the player launches directly. Otherwise createNewFile on "maycrash" returns false when that
     * file already exists, and then the crash dialog is shown. If creating it throws IOException,
     * the player still launches.
     */
    private void handleCrashMarker() {
        File file = getFilesDir();
        File continueFile = new File(file.getAbsoluteFile() + "/continue");
        if (continueFile.exists()) {
            continueFile.delete();
            launchUnityPlayer();
            return;
        }
        try {
            continueFile = new File(file.getAbsoluteFile() + "/maycrash");
            boolean ok = continueFile.createNewFile();
            if (!ok) {
                showCrashDialog();
                return;
            }
        } catch (IOException ignored) {
        }
        launchUnityPlayer();
    }

    /**
     * Maps the five dialog codes to their messages; any other code, for example -2, uses the
     * generic unknown text. The dialog is posted through runOnUiThread, so worker methods such as
     * fetchStartupPage and loadBumFromApk can call this directly.
     */
    private void showErrorDialog(final int code) {
        String errorMsg = getString(R.string.error_unknown);
        if (code == -6) {
            errorMsg = getString(R.string.error_6);
        } else if (code == -7) {
            errorMsg = getString(R.string.error_7);
        } else if (code == -11) {
            errorMsg = getString(R.string.error_11);
        } else if (code == -25) {
            errorMsg = getString(R.string.error_25);
        } else if (code == -26) {
            errorMsg = getString(R.string.error_26);
        }

        final String fErrorMsg = errorMsg;
        runOnUiThread(() ->
        {
            showErrorWithMessage(fErrorMsg, code);
        });
    }

    /**
     * Must be called on the UI thread. Codes other than the six listed fall back to the default
     * code-error text.
     */
    private void showCodeError(final int code) {
        String errorMsg = getString(R.string.code_error_default);
        if (code == -5) {
            errorMsg = getString(R.string.code_error_5);
        } else if (code == -8) {
            errorMsg = getString(R.string.code_error_8);
        } else if (code == -10) {
            errorMsg = getString(R.string.code_error_10);
        } else if (code == -13) {
            errorMsg = getString(R.string.code_error_13);
        } else if (code == -14) {
            errorMsg = getString(R.string.code_error_14);
        } else if (code == -15) {
            errorMsg = getString(R.string.code_error_15);
        }

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(errorMsg)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                })
                .create()
                .show();
    }

    /**
     * The cancel listener reopens the same dialog with the same code, so it is only dismissed
     * through its OK button.
     */
    private void showCodeErrorDialog(final int code) {
        String errorMsg = getString(R.string.error_unknown);
        if (code == -16) {
            errorMsg = getString(R.string.upgrade_error_16);
        } else if (code == -17) {
            errorMsg = getString(R.string.upgrade_error_17);
        } else if (code == -18) {
            errorMsg = getString(R.string.upgrade_error_18);
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(errorMsg)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                })
                .setOnCancelListener(dialog ->
                {
                    onCodeErrorCancelled(code, dialog);
                })
                .create()
                .show();
    }

    private void onCodeErrorCancelled(final int code, DialogInterface dialog) {
        showCodeErrorDialog(code);
    }

    /**
     * Enter code shows the active-code layout. Retry runs RetryAtNetworkError on a worker and
     * feeds the result back. Exit calls System.exit(0), which ends the whole process. The cancel
     * listener goes through showErrorDialog again to rebuild the dialog.
     */
    private void showErrorWithMessage(final String errorMsg, final int code) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(errorMsg)
                .setNeutralButton(getString(R.string.enter_code), (DialogInterface dialog, int which) ->
                {
                    onEnterCodeSelected(dialog, which);
                })
                .setPositiveButton(getString(R.string.retry), (DialogInterface dialog, int which) ->
                {
                    onRetryClicked(dialog, which);
                })
                .setNegativeButton(getString(R.string.exit), (DialogInterface dialog, int which) ->
                {
                    System.exit(0);
                })
                .setOnCancelListener((DialogInterface dialog) ->
                {
                    onShowErrorCancelled(code, dialog);
                })
                .create()
                .show();
    }

    private void onShowErrorCancelled(int code, DialogInterface dialog) {
        showErrorDialog(code);
    }

    private void onEnterCodeSelected(DialogInterface dialog, int which) {
        updateMainLayout(true);
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        Runnable runnable = () -> {
            fetchNetworkRetry();
        };
        new Thread(runnable).start();
    }

    /**
     * With status 1 and uses left, the engine starts right away. Otherwise the start button is
     * disabled while TryRequest runs on a worker, and handleTryResult enables it again. This stops
     * a second tap from starting a second request.
     */
    private void startDownloadFlow() {
        if ((Bumper.status == 1) && (Bumper.remainingCount > 0)) {
            updateMainLayout(false);
            startBumper();
        } else {
            startButton.setEnabled(false);
            new Thread(() -> {
                requestTryAsync();

                return;
            }).start();
        }
    }

    /**
     * Blocks in TryRequest, then hands the raw reply string to handleTryResult on the UI thread.
     */
    private void requestTryAsync() {
        final String ia = Bumper.TryRequest();
        runOnUiThread(() -> {
            handleTryResult(ia);

            return;
        });
    }

    /**
     * Runs on a worker. downloader.prepare blocks and may call the listener methods of this
     * activity before its code returns.
     */
    private void prepareDownloadAsync() {
        final int t = downloader.prepare(this, this);
        runOnUiThread(() -> {
            handleCode(t);

            return;
        });
    }

    /**
     * Started by the space dialog's confirm button; the download runs inside downloader.start, and
     * its final code is handled here.
     */
    private void startDownloadAsync() {
        final int t = downloader.start(this, this);
        runOnUiThread(() -> {
            handleCode(t);

            return;
        });
    }

    private void fetchRetryAsync() {
        final int t = Bumper.RetryAtNetworkError();
        runOnUiThread(() -> {
            handleCode(t);

            return;
        });
    }

    /**
     * Blocks on Bumper.Start; progress and config callbacks may arrive while it runs, before the
     * final code is dispatched.
     */
    private void startBumperAsync() {
        final int t = Bumper.Start();
        runOnUiThread(() -> {
            handleCode(t);

            return;
        });
    }

    /**
     * Layout for a finished or handed-off state. The loading animation is cleared, the code input
     * and start controls are hidden, and retry (settingsButton), update, info and the hint are
     * shown. bodyButton is only made visible here, never hidden, so it keeps its earlier state
     * when bodyText is empty.
     */
    private void showCompletedLayout() {
        ImageView logo = findViewById(R.id.loading_image);
        Glide.with(this).clear(logo);

        mainPanel.setVisibility(View.GONE);
        inputContainer.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        buttonRow.setVisibility(View.GONE);
        extraButton.setVisibility(View.GONE);
        extraRow.setVisibility(View.GONE);
        settingsButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);

        if (bodyText != null && bodyText.length() > 0) {
            bodyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on a worker. An empty body or any exception falls back to the .bum payload packed in
     * the APK. A page is opened for a result, and onActivityResult then loads the same payload
     * when the user returns.
     */
    private void fetchUpgradePage() {
        try {
            String body = Bumper.RemoteCall(1013, "");
            if ((body == null) || (body.length() == 0)) {
                loadBumFromApk();
            } else {
                runOnUiThread(() ->
                {
                    showBodyPageForResult(body);
                });
            }
        } catch (Exception xx) {
            loadBumFromApk();
        }
    }

    /**
     * Runs on a worker. showErrorDialog posts itself to the UI thread, so calling it from here is
     * allowed.
     */
    private void fetchStartupPage() {
        try {
            String body = Bumper.RemoteCall(1014, "");
            if ((body == null) || (body.length() == 0)) {
                showErrorDialog(-7);
            } else {
                runOnUiThread(() ->
                {
                    showBodyPage(body);
                });
            }
        } catch (Exception xx) {
            showErrorDialog(-7);
        }
    }

    /**
     * Does nothing while bodyText is null or empty, so callers can use it without checking.
     */
    private void openBodyActivity() {
        if ((bodyText == null) || bodyText.isEmpty()) {
            return;
        }

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("body", bodyText);
        startActivity(intent);
    }

    private void showBodyPageForResult(String body) {
        openFullWebViewForResult(body);
    }

    /**
     * Result from the confirm button's active code goes straight back into handleCode.
     */
    private void applyActiveCode(final String code) {
        final int t = Bumper.SetActiveCode(code);
        runOnUiThread(() -> {
            dispatchActiveResult(t);

            return;
        });
    }

    /**
     * Registers files/lib/<abi> with the class loader so the player can find its native libraries.
     * Throwable is caught, so linkage errors are ignored too. The "unity" extra of the launching
     * intent is passed on. CLEAR_TOP with SINGLE_TOP plus finish() leaves the player on top
     * without this screen behind it.
     */
    private void launchUnityPlayer() {
        File filesDir = getFilesDir();
        String nativeLibDir = filesDir + "/lib/" + Bumper.getABIName();
        try {
            NativeLibraryLoader.install(this.getClassLoader(),
                    new File(nativeLibDir));
        } catch (Throwable ignored) {
        }

        Intent intent = getIntent();
        String init_data = intent.getStringExtra("unity");
        intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("unity", init_data);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The "{0}" token in the message is replaced by the formatted size, for example "{0}" becomes
     * "1.50KB" for 1536 bytes. Confirm starts the download on a worker, and Exit ends the process.
     */
    private void showRequiredSpaceDialog(final long totalsize) {
        String nospace = getString(R.string.space_required_message);
        String space_info = nospace.replace("{0}", formatBytes(totalsize));
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.notice_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(space_info)
                .setPositiveButton(getString(R.string.confirm),
                        (dialog, which) -> onSpaceConfirmed(dialog, which))
                .setNegativeButton(getString(R.string.exit),
                        (dialog, which) -> {
                            System.exit(0);
                        })
                .setOnCancelListener((DialogInterface dialog) ->
                {
                    onSpaceDialogCancelled(totalsize, dialog);
                })
                .create()
                .show();
    }

    private void onSpaceConfirmed(DialogInterface dialog, int which) {
        Runnable runnable = () -> {
            startDownloadAsync();
        };
        new Thread(runnable).start();
    }

    private void onSpaceDialogCancelled(final long totalsize, DialogInterface dialog) {
        showRequiredSpaceDialog(totalsize);
    }

    /**
     * Retry chosen in the error dialog; the result goes back into handleCode.
     */
    private void fetchNetworkRetry() {
        final int t = Bumper.RetryAtNetworkError();
        runOnUiThread(() -> {
            dispatchNetworkResult(t);

            return;
        });
    }

    /**
     * Runs the data reset on a worker because it deletes files and then calls the blocking retry.
     */
    private void prepareFilesAsync() {
        final int t = prepareFilesAndCheck();
        runOnUiThread(() -> {
            dispatchTryResult(t);

            return;
        });
    }

    /**
     * Used by code -21 after init.dat is removed.
     */
    private void fetchRetryResult() {
        final int t = Bumper.RetryAtNetworkError();
        runOnUiThread(() -> {
            dispatchRetryResult(t);

            return;
        });
    }

    /**
     * When nothing has focus, a new View's window token is passed instead. Any failure is ignored,
     * because hiding the keyboard is cosmetic.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View currentFocus = getCurrentFocus();
            imm.hideSoftInputFromWindow((currentFocus == null ? new View(this) : currentFocus)
                    .getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    /**
     * ready=true shows the active-code input. The start button text depends on whether uses
     * remain, and the count badge shows them. ready=false shows the animated loading panel and
     * hides every input and action. Both paths hide the upgrade extras, retry, cancel and hint,
     * and reset progressActive, so the next download shows the cancel button and notice again.
     */
    private void updateMainLayout(boolean ready) {
        hideKeyboard();

        if (ready) {
            ImageView logo = findViewById(R.id.loading_image);
            Glide.with(this).clear(logo);

            mainPanel.setVisibility(View.GONE);

            codeInput.setHint(getString(R.string.hint_active_code));
            inputContainer.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            buttonRow.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);

            if (bodyText != null && bodyText.length() > 0) {
                bodyButton.setVisibility(View.VISIBLE);
            }

            // For example, remainingCount 3 shows the badge with 3 formatted in and labels the
            // start button "continue"; with 0 the badge keeps its current visibility and the
            // button reads "try".
            if (Bumper.remainingCount > 0) {
                badgeRow.setVisibility(View.VISIBLE);
                countText.setText(String.format(getString(R.string.remaining_count_format), Bumper.remainingCount));
                startButton.setText(getString(R.string.start_continue));
            } else {
                startButton.setText(getString(R.string.start_try));
            }
        } else {
            mainPanel.setVisibility(View.VISIBLE);
            titleText.setText(getString(R.string.loading_title));
            ImageView logo = findViewById(R.id.loading_image);
            Glide.with(this).load(R.drawable.loading_animation).into(logo);

            inputContainer.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            buttonRow.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            infoButton.setVisibility(View.GONE);
            bodyButton.setVisibility(View.GONE);
            badgeRow.setVisibility(View.GONE);
        }

        extraButton.setVisibility(View.GONE);
        extraRow.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        progressActive = false;
    }

    private void showReadyLayout() {
        updateMainLayout(true);
    }

    private void dispatchActiveResult(int ret) {
        handleCode(ret);
    }

    private void dispatchTryResult(int ret) {
        handleCode(ret);
    }

    private void dispatchRetryResult(int ret) {
        handleCode(ret);
    }

    private void onCodeInputSelected(DialogInterface dialog, int which) {
        showCodeInputLayout();
    }

    /**
     * Update runs UpdateAPP on a worker and feeds its code back into handleCode; exit ends the
     * process.
     */
    private void showAppUpdateDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.app_update_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(getString(R.string.app_update_message))
                .setPositiveButton(getString(R.string.update_now),
                        (dialog, which) -> onUpdateDialogConfirmed(dialog, which))
                .setNegativeButton(getString(R.string.exit),
                        (dialog, which) ->
                        {
                            System.exit(0);
                        })
                .create()
                .show();
    }

    /**
     * Opened with webRequestCode so that returning from the page loads the APK's .bum payload.
     */
    private void openFullWebViewForResult(String str) {
        Intent intent = new Intent(this, FullWebViewActivity.class);
        intent.putExtra("body", str);
        startActivityForResult(intent, webRequestCode);
    }


    private void onCrashDialogCancelled(DialogInterface dialog) {
        showCrashDialog();
    }

    /**
     * Offers the upgrade-code input or continuing with startBumper. The cancel listener shows the
     * dialog again, so one of the two buttons must be chosen.
     */
    private void showActivationDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.notice_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(getString(R.string.activation_message))
                .setNeutralButton(getString(R.string.enter_upgrade_code),
                        (dialog, which) ->
                        {
                            onCodeInputSelected(dialog, which);
                        })
                .setPositiveButton(getString(R.string.continue_label),
                        (dialog, which) ->
                        {
                            onRetryStart(dialog, which);
                        })
                .setOnCancelListener((DialogInterface dialog) ->
                {
                    onActivationDialogCancelled(dialog);
                })
                .create()
                .show();
    }

    /**
     * A non-empty gamelist gets a migrate dialog for its first item, then the method returns; an
     * item is skipped only if building its dialog throws. Otherwise, if dictlist has items and
     * needsLegacyData is true, the first item that launches gets mode 2 with the base URL, this
     * package and MigrateActivity's class name. If no item launches, or no legacy data is needed,
     * the body page opens. With both lists empty nothing happens.
     */
    private void promptMigration(ArrayList gamelist, ArrayList dictlist) {
        if (gamelist.size() > 0) {
            final Iterator it = gamelist.iterator();
            while (it.hasNext()) {
                final PackageChecker.ResolvedApp item = ((PackageChecker.ResolvedApp) it.next());
                try {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(getString(R.string.migrate_title))
                            .setIcon(R.mipmap.app_icon)
                            .setMessage(getString(R.string.migrate_message))
                            .setPositiveButton(getString(R.string.migrate_confirm),
                                    (dialog, which) ->
                                    {
                                        launchResolvedApp(item, dialog, which);
                                    })
                            .setNegativeButton(getString(R.string.not_now),
                                    (dialog, which) ->
                                    {
                                    })
                            .create()
                            .show();

                    return;
                } catch (Exception ex) {
                }
            }
        } else if (dictlist.size() > 0) {
            if (needsLegacyData()) {
                final Iterator it = dictlist.iterator();
                while (it.hasNext()) {
                    final PackageChecker.ResolvedApp item = ((PackageChecker.ResolvedApp) it.next());
                    try {
                        Intent migrateIntent = new Intent(Intent.ACTION_VIEW);
                        migrateIntent.setComponent(new ComponentName(item.activityInfo.
                                packageName, item.activityInfo.name));
                        migrateIntent.putExtra("mode", 2);
                        migrateIntent.putExtra("baseURL", WebRootStore.getBaseUrl());
                        migrateIntent.putExtra("package", getPackageName());
                        migrateIntent.putExtra("className", MigrateActivity.class.getName());
                        // activityLauncher is assigned when the field is created, so the result
                        // path is taken. The plain startActivity branch would launch without any
                        // result callback.
                        if (activityLauncher != null) {
                            activityLauncher.launch(migrateIntent, result ->
                            {
                                onResolvedAppResult(item, result);
                            });
                        } else {
                            startActivity(migrateIntent);
                        }
                        return;
                    } catch (Exception ex) {
                    }
                }
            }

            openBodyActivity();
        }
    }

    /**
     * Only RESULT_OK leads to the uninstall offer for the other package; any other result ends the
     * flow silently.
     */
    private void onResolvedAppResult(final PackageChecker.ResolvedApp item, final ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        showUninstallAndReopenDialog(item.activityInfo.packageName);
    }

    /**
     * Mode 1 launch of the other app's activity with this app's base URL. A RESULT_OK reply offers
     * to uninstall this app itself through onMigrateResult.
     */
    private void launchResolvedApp(final PackageChecker.ResolvedApp item, DialogInterface dialog, int which) {
        Intent migrateIntent = new Intent(Intent.ACTION_VIEW);
        migrateIntent.setComponent(new ComponentName(item.activityInfo.
                packageName, item.activityInfo.name));
        migrateIntent.putExtra("mode", 1);
        migrateIntent.putExtra("baseURL", WebRootStore.getBaseUrl());
        if (activityLauncher != null) {
            activityLauncher.launch(migrateIntent, result ->
            {
                onMigrateResult(result);
            });
        } else {
            startActivity(migrateIntent);
        }
    }

    /**
     * The callback hands both lists to promptMigration. The boolean is PackageChecker's own
     * answer, and code 9 opens the body page only when it is false.
     */
    private boolean checkOtherCopies() {
        return PackageChecker.check(this, (gamelist, dictlist) ->
        {
            promptMigration(gamelist, dictlist);
            return;
        });
    }

    /**
     * Reads the size the downloader needs; this must run on the UI thread because it shows a
     * dialog.
     */
    private void confirmRequiredSpace() {
        long totalsize = downloader.requiredBytes();
        showRequiredSpaceDialog(totalsize);
    }

    /**
     * The unknown-error dialog's update button; UpdateAPP blocks, so it runs on a worker.
     */
    private void startUpdateInBackground(DialogInterface dialog, int which) {
        Runnable runnable = () -> {
            updateAppInBackground();
        };
        new Thread(runnable).start();
    }

    private void updateAppInBackground() {
        final int t = Bumper.UpdateAPP();
        runOnUiThread(() -> {
            dispatchAppUpdateResult(t);
        });
    }

    /**
     * center.html is extracted with overwrite set to true only when it is missing, so an existing
     * copy is kept. Extraction errors are ignored and the code is dispatched anyway. runOnUiThread
     * covers whichever thread Bumper.setup calls back on.
     */
    private void prepareWebRoot(int code) {
        try {
            if (!WebRootStore.exists("ks2_webroot_base/center.html")) {
                WebRootStore.extract("ks2_webroot_base/center.html", true);
            }
        } catch (Exception xe) {
        }

        runOnUiThread(() -> {
            dispatchSetupResult(code);
        });
    }

    private void dispatchSetupResult(int ret) {
        handleCode(ret);
    }

    /**
     * The listener is set before the worker starts, so callbacks raised during Start reach this
     * activity.
     */
    private void startBumper() {
        Bumper.listener = this;
        Runnable runnable = () -> {
            startBumperAsync();
        };
        new Thread(runnable).start();
    }

    private void onActivationDialogCancelled(DialogInterface dialog) {
        showActivationDialog();
    }

    private void onUpdateDialogConfirmed(DialogInterface dialog, int which) {
        Runnable runnable = () -> {
            updateAppAsync();
        };
        new Thread(runnable).start();
    }

    private void dispatchUpdateResult(int ret) {
        handleCode(ret);
    }

    private void updateAppAsync() {
        final int t = Bumper.UpdateAPP();
        runOnUiThread(() -> {
            dispatchUpdateResult(t);

            return;
        });
    }

    /**
     * The download service starts whether the permission is granted or denied, so the choice only
     * affects the prompt.
     */
    private void requestNotificationPermission(DialogInterface dialog, int which) {
        XXPermissions.with(this).permission("android.permission.NOTIFICATION_SERVICE").request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> list, boolean all) {
                startDownloadService();
            }

            @Override
            public void onDenied(List<String> list, boolean never) {
                startDownloadService();
            }
        });
    }

    /**
     * Uses 1024-based units with two decimals above bytes. For example, 512 gives "512Bytes", 1536
     * gives "1.50KB" and 5242880 gives "5.00MB". Negative values fall into the bytes branch.
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    public static String formatBytes(long bytes) {
        String retval;
        if (bytes < 1024) {
            retval = String.format("%d", bytes) + "Bytes";
        } else if (bytes < 1048576) {
            retval = String.format("%.2f", (double) bytes / 1024) + "KB";
        } else {
            retval = String.format("%.2f", (double) bytes / 1048576) + "MB";
        }
        return retval;
    }

    public static String getExtraText() {
        return extraText != null ? extraText : "";
    }

    /**
     * Reached from the cancel button during a download. A missing permission brings up the prompt;
     * otherwise the service starts directly.
     */
    private void checkNotificationPermission() {
        boolean notificationsGranted = XXPermissions.isGranted(this, "android.permission.NOTIFICATION_SERVICE");
        if (!notificationsGranted) {
            runOnUiThread(() -> {
                showNotificationPrompt();

                return;
            });
        } else {
            startDownloadService();
        }
    }

    /**
     * Uses startForegroundService from API 26 (O) on, as the platform requires for background
     * starts, and startService before that. onBackPressed then moves the task to the back instead
     * of finishing, so this activity stays alive behind the service. Failures are ignored.
     */
    private void startDownloadService() {
        try {
            Intent intent = new Intent(this, DownloadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            onBackPressed();
        } catch (Exception ex) {
        }
    }

    /**
     * From API 24 (N) on, the file is shared through the "<package>.FileProvider" content URI with
     * a read grant, since file URIs cannot leave the app there. Older versions check that the file
     * exists and pass a file URI. It returns true once the installer activity has been started,
     * not when installation ends.
     */
    private boolean installApk(final String temporary_file) {
        File file = new File(temporary_file);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(getBaseContext(), getPackageName() + ".FileProvider", file);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            installIntent.setAction(Intent.ACTION_VIEW);
            startActivity(installIntent);
            return true;
        } else {
            if (!file.exists()) {
                return false;
            }

            installIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Uri uri = Uri.fromFile(file);
            installIntent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            installIntent.setAction(Intent.ACTION_VIEW);
            startActivity(installIntent);
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // The task goes to the back instead of the activity finishing, so running downloads and
        // this screen's state are kept.
        super.moveTaskToBack(false);
    }

    private void onNotificationSkipped(DialogInterface dialog, int which) {
        startDownloadService();
    }

    /**
     * Copy buffer size, 512 KiB, allocated once per extracted entry.
     */
    private static final int BUFFSIZE = 512 * 1024;

    /**
     * This method extracts all entries of the package to the given directory.
     */
    private long extractAllEntries(final ZipFile zf, final String extract_path) {
        // Returns the sum of the written file lengths, or -1 on any failure. Files written before
        // the failure stay on disk. Each target's canonical path must start with the canonical
        // base plus a separator. For example, with base /data/x/files/, an entry named "../a"
        // resolves to /data/x/a and aborts the whole extraction with -1.
        try {
            final Enumeration<? extends ZipEntry> zes = zf.entries();
            final String base_path = new File(extract_path).getCanonicalPath() + File.separator;
            long total = 0;
            while (zes.hasMoreElements()) {
                final ZipEntry ze = zes.nextElement();
                final InputStream is = zf.getInputStream(ze);
                if (is == null) {
                    continue;
                }

                final File target_file = new File(extract_path + "/" + ze.getName());
                if (!target_file.getCanonicalPath().startsWith(base_path)) {
                    is.close();
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    is.close();
                    target_file.mkdirs();
                    continue;
                }
                final File parentFile = target_file.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
                try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(target_file))) {
                    // The copy stops after the entry's declared size or at end of stream,
                    // whichever comes first.
                    int remaining_bytes = (int) ze.getSize();
                    final byte[] buf = new byte[BUFFSIZE];
                    while (remaining_bytes > 0) {
                        final int len = is.read(buf, 0, buf.length);
                        if (len < 0) {
                            break;
                        }

                        os.write(buf, 0, len);

                        remaining_bytes -= len;
                    }
                    os.flush();
                }

                is.close();

                total += target_file.length();
            }

            return total;
        } catch (Exception xe) {
            return -1;
        }
    }

    /**
     * Writes one named entry to extract_file, deleting any old file first. It returns false when
     * the entry is absent or any step throws, and true once the stream has been copied and
     * flushed.
     */
    private boolean extractEntry(final ZipFile zf, final String source_file, final String extract_file) {
        try {
            final ZipEntry ze = zf.getEntry(source_file);
            if (ze == null) {
                return false;
            }

            final InputStream is = zf.getInputStream(ze);
            if (is == null) {
                return false;
            }

            final File target_file = new File(extract_file);
            if (target_file.exists()) {
                target_file.delete();
            }

            try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(extract_file))) {
                int remaining_bytes = (int) ze.getSize();
                final byte[] buf = new byte[BUFFSIZE];
                while (remaining_bytes > 0) {
                    final int len = is.read(buf, 0, buf.length);
                    if (len < 0) {
                        break;
                    }
                    os.write(buf, 0, len);
                    remaining_bytes -= len;
                }
                os.flush();
            }

            is.close();

            return true;
        } catch (Exception xe) {
        }

        return false;
    }

    /**
     * Used by code -3 for the stored active code; the result goes into handleCode like the other
     * worker results.
     */
    private void applyStartCodeAsync(final String code) {
        final int t = Bumper.SetActiveCode(code);
        runOnUiThread(() -> {
            dispatchSetActiveResult(t);

            return;
        });
    }

    private void dispatchSetActiveResult(int ret) {
        handleCode(ret);
    }

    /**
     * Used after a successful try. dispatchStartOrRetry decides whether code 3 re-enters
     * startDownloadFlow.
     */
    private void applySuccessCode(final String code) {
        final int t = Bumper.SetActiveCode(code);
        runOnUiThread(() -> {
            dispatchStartOrRetry(t);

            return;
        });
    }

    /**
     * Gives the engine the 32-character code taken from the .bum file name together with the
     * file's bytes.
     */
    private void applyFlyCodeAsync(final String code, final byte[] payload) {
        final int t = Bumper.fly(code, payload);
        runOnUiThread(() -> {
            dispatchFlyResult(t);

            return;
        });
    }

    private void dispatchFlyResult(int ret) {
        handleCode(ret);
    }

    /**
     * Consumes startPending only on code 3. For example, code 3 with the flag set goes back into
     * startDownloadFlow, where status 1 and remaining uses now start the engine. Any other code,
     * or code 3 without the flag, goes to handleCode.
     */
    private void dispatchStartOrRetry(int ret) {
        if ((startPending == true) && (ret == 3)) {
            startPending = false;
            startDownloadFlow();
        } else {
            handleCode(ret);
        }
    }

    private void applyActiveAsync(final String code) {
        final int t = Bumper.SetActiveCode(code);
        runOnUiThread(() -> {
            dispatchApplyResult(t);

            return;
        });
    }

    private void dispatchApplyResult(int ret) {
        handleCode(ret);
    }

    private void onContinueClicked(DialogInterface dialog, int which) {
        launchUnityPlayer();
    }

    /**
     * Started once per download session from the first progress update. The remote fetch blocks,
     * so it runs on its own thread.
     */
    private void startNoticeThread() {
        Runnable runnable = () -> {
            fetchNotice();
        };
        new Thread(runnable).start();
    }

    /**
     * Remote call 1012. A null or empty body leaves the screen unchanged; otherwise the page is
     * shown on the UI thread.
     */
    private void fetchNotice() {
        final String body = Bumper.RemoteCall(1012, "");
        if (body != null && body.length() > 0) {
            runOnUiThread(() -> {
                showWebPage(body);
            });
        }
    }

    private void showWebPage(final String url) {
        loadWebPage(url);
    }

    /**
     * Hides the logo and main panel and inserts a 600 x 200 dp view at index 0 with a -20 dp top
     * margin. At density 2.0 that is 1200 x 400 px with a -40 px margin. Bridge callbacks reuse
     * this one view for links and pages. close() removes it on the UI thread, and install()
     * forwards Bumper's result to the page's callback when there is one.
     */
    private void loadWebPage(final String url) {
        logoImage.setVisibility(View.GONE);
        mainPanel.setVisibility(View.GONE);
        webView = new PowerWebView(this);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (600.0F * density),
                (int) (200.0F * density));
        params.topMargin = (int) (density * -20.0F);
        webView.setLayoutParams(params);
        webContainer.addView(webView, 0);
        webView.setBridge(new PowerWebClient(webView, this, new WebBridge.Callback() {
            private void closeWebView() {
                removeWebView();
            }

            @Override
            public void openUrl(String link) {
                webView.load(MainActivity.this, link);
            }

            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void install(String path, WebBridge.ResultCallback callback) {
                Bumper.installApk(MainActivity.this, path, ret -> {
                    if (callback != null) {
                        callback.onResult(ret);
                    }
                });
            }

            @Override
            public void close() {
                runOnUiThread(() -> {
                    closeWebView();
                });
            }

            @Override
            public void openPage(int page) {
                webView.openPage(MainActivity.this, page);
            }

            @Override
            public void onMessage(String message) {
            }
        }));
        webView.load(this, url);
    }

    /**
     * The bar uses a 0 to 10000 scale so progress moves in hundredths of a percent.
     */
    private void showPendingDownload(int threads, long filesize) {
        progressBar.setProgress(0);
        progressBar.setMax(10000);

        progressPanel.setVisibility(View.VISIBLE);

        titleText.setText(getString(R.string.downloading_title));
        String ss = getString(R.string.pending_download_format);
        statusText.setText(String.format(ss, threads, formatBytes(filesize)));
    }

    /**
     * Numerator: bytes of finished files (downloadedBytes). Denominator: the larger of the summed
     * per-worker received bytes and total_size. Speed is sampled at most once per second from
     * finished plus pending bytes. The service notification gets both figures divided by 1000 so
     * they fit in an int.
     */
    private void updateDownloadProgress(int index, long received, long pending, long total, long total_size)
    {
        if (progressActive == false) {
            progressActive = true;
            cancelButton.setVisibility(View.VISIBLE);
            startNoticeThread();
        }

        if (threadProgress.containsKey(index) == false) {
            ThreadProgress pd = new ThreadProgress();
            pd.received = received;
            pd.pending = pending;
            pd.total = total;
            threadProgress.put(index, pd);
        } else {
            ThreadProgress pd = threadProgress.get(index);
            pd.received = received;
            pd.pending = pending;
            pd.total = total;
        }

        long total_recv = downloadedBytes.get();
        long total_length = 0;
        long total_pending = 0;

        for (ThreadProgress next : threadProgress.values()) {
            total_length += next.received;
            total_pending += next.pending;
        }

        // Takes the reported total unless the workers' received bytes already exceed it, which
        // keeps the ratio at or below 1 in that case.
        total_length = total_length > total_size ? total_length : total_size;

        long current_time = System.currentTimeMillis();
        if (lastSampleTime == 0) {
            lastSampleTime = current_time;
        } else {
            long time_offset = (current_time - lastSampleTime);
            // For example, if written rises from 10485760 to 13631488 bytes over 1500 ms, then
            // 3145728 / 1.5 = 2097152, shown as "2.00MB/s". If written goes down, the old speed
            // stays and only the baseline moves.
            if (time_offset >= 1000) {
                long written = total_recv + total_pending;
                lastSampleTime = current_time;
                long last_written = lastSampleBytes;
                if (written >= last_written) {
                    long delta = written - last_written;
                    if (delta == 0) {
                        speedBytes = 0;
                    } else {
                        speedBytes = (long) ((double) delta / (time_offset / 1000.0));
                    }
                }

                lastSampleBytes = written;
            }
        }

        // For example, 52428800 of 209715200 bytes gives 0.25, so the bar is set to 2500 and the
        // text reads 25.00%.
        double progress = (double) total_recv / total_length;
        progressBar.setProgress((int) (progress * 10000));

        String ss = String.format("%s/%s,%.2f%%  (%s,%s/s)",
                formatBytes(total_recv),
                formatBytes(total_length),
                total_recv > 0 ? progress * 100.0 : 0.0,
                formatBytes(total_pending),
                formatBytes(speedBytes));
        statusText.setText(ss);

        try {
            DownloadService ds = DownloadController.service;
            if (ds != null) {
                ds.updateProgress((int) (total_length / 1000),
                        (int) (total_recv / 1000));
            }
        } catch (Exception ex) {
        }
    }

    private void showCheckUpdateResult(int code) {
        runOnUiThread(() ->
        {
            showCheckUpdateDialog(code);
        });
    }

    /**
     * Restores the update button before anything else. Only negative codes show the failure
     * dialog; zero or positive codes finish silently.
     */
    private void showCheckUpdateDialog(int code) {
        updateButton.setText(getString(R.string.check_update));
        updateButton.setEnabled(true);
        if (code >= 0)
            return;

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(getString(R.string.check_update_failed))
                .setPositiveButton(getString(R.string.ok),
                        (dialog, id) ->
                        {
                        })
                .create()
                .show();
    }


    private void showDownloadList(ArrayList<String[]> recordlist) {
        String ss = getString(R.string.download_list_format);
        statusText.setText(String.format(ss, recordlist.size()));
    }

    /**
     * Counts the latch down only after the panel is visible, so downloadAndVerifyApk's worker
     * waits for the UI before starting the HTTP download.
     */
    private void showDownloadStart(CountDownLatch cr) {
        progressBar.setProgress(0);
        progressBar.setMax(10000);
        statusText.setText(getString(R.string.download_starting));
        progressPanel.setVisibility(View.VISIBLE);
        cr.countDown();
    }

    /**
     * Only starts the installer when the file exists; otherwise it returns false without doing
     * anything.
     */
    public boolean installApkIfExists(final String temporary_file) {
        File file = new File(temporary_file);
        if (!file.exists()) {
            return false;
        }

        return installApk(temporary_file);
    }

    private void showPreparingText() {
        statusText.setText(getString(R.string.preparing));
    }

    /**
     * Finds the first entry directly under assets/ whose lowercased name ends in ".bum", skipping
     * any in subfolders. The whole entry is read into memory. The code is the 32 characters just
     * before ".bum", so a name of "assets/" plus 32 characters plus ".bum" yields exactly those
     * 32. The worker's result goes back into handleCode. If nothing matches, or an IOException
     * occurs, the -11 error is shown.
     */
    private void loadBumFromApk() {
        String apk_file = Bumper.getPackagePath(this);
        try (ZipFile zipFile = new ZipFile(apk_file)) {
            final Enumeration<? extends ZipEntry> zes = zipFile.entries();
            while (zes.hasMoreElements()) {
                final ZipEntry ze = zes.nextElement();
                final String file_name = ze.getName().toLowerCase();
                if (!file_name.endsWith(".bum")) {
                    continue;
                } else if (!file_name.startsWith("assets/")) {
                    continue;
                } else if (file_name.substring(7).indexOf('/') >= 0) {
                    continue;
                }

                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(ze));
                ByteArrayOutputStream fnbytes = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int read = 0; (read = bis.read(buf, 0, buf.length)) != -1; ) {
                    fnbytes.write(buf, 0, read);
                }
                final byte[] payload = fnbytes.toByteArray();
                final String code = file_name.substring(file_name.length() - 32 - 4, file_name.length() - 4)
                        .toLowerCase();
                Bumper.listener = this;
                Runnable runnable = () -> {
                    applyFlyCodeAsync(code, payload);
                };
                new Thread(runnable).start();

                return;
            }
        } catch (IOException e) {
        }

        showErrorDialog(-11);
    }

    /**
     * Calls updateMainLayout(false) first to reset the shared visibility flags, then replaces the
     * loading panel with the upgrade-code input, extraButton and extraRow.
     */
    private void showCodeInputLayout() {
        hideKeyboard();
        updateMainLayout(false);
        ImageView logo = findViewById(R.id.loading_image);
        Glide.with(this).clear(logo);
        mainPanel.setVisibility(View.GONE);
        inputContainer.setVisibility(View.VISIBLE);

        codeInput.setHint(getString(R.string.hint_upgrade_code));
        extraButton.setVisibility(View.VISIBLE);
        extraRow.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.VISIBLE);

        if (bodyText != null && bodyText.length() > 0) {
            bodyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the download service, clears the panel and removes any notice web view, which also
     * restores the logo and main panel.
     */
    private void resetDownloadUi() {
        try {
            final Intent intent = new Intent(this, DownloadService.class);
            stopService(intent);
        } catch (Exception x) {
        }
        progressPanel.setVisibility(View.GONE);
        progressBar.setProgress(0);
        statusText.setText("");
        cancelButton.setVisibility(View.GONE);

        removeWebView();
    }

    /**
     * Restores the views that loadWebPage hid, even when no web view is attached.
     */
    private void removeWebView() {
        logoImage.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.VISIBLE);
        if (webView != null) {
            webView.setVisibility(View.GONE);
            webContainer.removeView(webView);
            webView = null;
        }
    }

    /**
     * Deletes init.dat when it exists; any error is ignored.
     */
    private void deleteInitFile() {
        try {
            File file = new File(getFilesDir() + "/init.dat");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reset data clears downloaded data on a worker and retries. Continue launches the player
     * despite the marker. The cancel listener reopens the dialog.
     */
    private void showCrashDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(getString(R.string.crash_message))
                .setPositiveButton(getString(R.string.reset_data),
                        (dialog, which) ->
                        {
                            onResetDataClicked(dialog, which);
                        })
                .setNegativeButton(getString(R.string.continue_label),
                        (dialog, which) ->
                        {
                            onContinueClicked(dialog, which);
                        })
                .setOnCancelListener((DialogInterface dialog) ->
                {
                    onCrashDialogCancelled(dialog);
                })
                .create()
                .show();
    }

    private void onResetDataClicked(DialogInterface dialog, int which) {
        Runnable runnable = () -> {
            prepareFilesAsync();
        };
        new Thread(runnable).start();
    }

    /**
     * The activation dialog's continue button, which starts the engine the same way as code 8.
     */
    private void onRetryStart(DialogInterface dialog, int which) {
        startBumper();
    }

    private void showStatusChecking() {
        statusText.setText(getString(R.string.checking));
    }

    /**
     * Engine callback; like the other callbacks below it only posts the UI change.
     */
    @Override
    public void onChecking() {
        runOnUiThread(() -> {
            showStatusChecking();

            return;
        });
    }

    @Override
    public void onDownloadList(ArrayList<String[]> af) {
        runOnUiThread(() -> {
            showDownloadList(af);

            return;
        });
    }

    @Override
    public void onDownloadStart(int active_threads, long size) {
        totalSize = size;
        downloadedBytes.set(0);

        runOnUiThread(() -> {
            showPendingDownload(active_threads, size);

            return;
        });
    }

    @Override
    public void onDownloadProgress(int index, long pending, long received, long total) {
        long total_size = totalSize;

        runOnUiThread(() -> {
            updateDownloadProgress(index, received, pending, total, total_size);

            return;
        });
    }

    /**
     * Per-entry, per-part and state events are accepted and ignored here.
     */
    @Override
    public void onEntryState(DownloadTask.Entry e, int index, int vp) {
    }

    @Override
    public void onEntryProgress(DownloadTask.Entry e, int p, int vp, int index, int display) {
    }

    @Override
    public void onPartEvent(int type, DownloadTask.Entry e, DownloadWorker.Part n, int index) {
    }

    @Override
    public void onDownloadFinished() {
        runOnUiThread(() -> {
            resetDownloadUi();

            return;
        });
    }

    @Override
    public void onPreparing() {
        runOnUiThread(() -> {
            showPreparingText();
        });
    }

    @Override
    public void openWebPage(String type) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("type", Integer.parseInt(type));
        startActivity(intent);
    }

    /**
     * Hands the engine the base URL kept by WebRootStore.
     */
    @Override
    public String getBaseUrl() {
        return WebRootStore.getBaseUrl();
    }

    @Override
    public boolean onFileDownloaded(DownloadTask.Entry entry, String downloaded_file) {
        int packMode = entry.packMode;
        File target_file;
        boolean renamed;
        if (packMode == 0) {
            int target = entry.targetType;
            if (target == 1) {
                target_file = new File(getFilesDir() + "/" + entry.fileName);
                if (target_file.exists()) {
                    target_file.delete();
                }
                renamed = new File(downloaded_file).renameTo(target_file);
                if (renamed) {
                    target_file.setExecutable(true);
                }
            } else if (target == 2) {
                target_file = new File(Bumper.getPackagePath(this));
                renamed = new File(downloaded_file).renameTo(target_file);
            } else {
                return true;
            }
        } else if (packMode == 1) {
            int target = entry.targetType;
            if (target == 1) {
                // For example, fileName "libx.so" reads the entry named "libx.so" from the
                // downloaded zip and writes it to files/libx.so, then deletes the archive.
                String extract_file = getFilesDir() + "/" + entry.fileName;
                File file = new File(extract_file);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    ZipFile zipFile = new ZipFile(downloaded_file);
                    try {
                        if (!extractEntry(zipFile, file.getName(), extract_file)) {
                            return false;
                        }
                        file.setExecutable(true);
                        downloadedBytes.addAndGet(file.length());
                        new File(downloaded_file).delete();
                    } finally {
                        zipFile.close();
                    }
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            }
            if (target != 2) {
                return true;
            }
            target_file = new File(Bumper.getPackagePath(this));
            renamed = new File(downloaded_file).renameTo(target_file);
        } else if (packMode == 2) {
            int target = entry.targetType;
            if (target == 9 || target == 10) {
                String extract_path = getExternalFilesDir(null).getAbsoluteFile() + "/";
                try {
                    ZipFile zipFile = new ZipFile(new File(downloaded_file), ZipFile.OPEN_READ);
                    try {
                        long size = extractAllEntries(zipFile, extract_path);
                        if (size >= 0) {
                            downloadedBytes.addAndGet(size);
                            new File(downloaded_file).delete();
                            return true;
                        }
                    } finally {
                        zipFile.close();
                    }
                    return false;
                } catch (Exception ex) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
        // Counts the target file's current length toward progress, then reports whether the move
        // succeeded.
        downloadedBytes.addAndGet(target_file.length());
        return renamed;
    }

    /**
     * Always returns 0; a failure is only printed to the log.
     */
    public int deleteTemporaryApk() {
        try {
            final String temporary_file = Bumper.getDownloadDir(this) + "/temporary.apk";
            File file = new File(temporary_file);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception xe) {
            xe.printStackTrace();
        }
        return 0;
    }

    @Override
    public String onConfigReceived(String[] postData) {
        try {
            if (postData.length > 0) {
                String[] meta = postData[0].split(",");
                String[] kv;
                for (int i = 0, len = meta.length; i < len; ++i) {
                    kv = meta[i].split(":");
                    if (kv.length <= 1) {
                        continue;
                    }
                    int key = Integer.parseInt(kv[0]);
                    if (key == 1) {
                        try {
                            byte[] ref = Base64.decode(kv[1], Base64.DEFAULT);
                            bodyText = new String(ref,
                                    Charset.forName("UTF-8"));
                        } catch (Exception e) {
                        }
                    } else if (key == 2) {
                        exitRequired = true;
                    } else if (key == 3) {
                        try {
                            byte[] ref = Base64.decode(kv[1], Base64.DEFAULT);
                            this.messageText = new String(ref,
                                    Charset.forName("UTF-8"));
                        } catch (Exception e) {
                        }
                    } else if (key == 4) {
                        try {
                            byte[] ref = Base64.decode(kv[1], Base64.DEFAULT);
                            extraText = new String(ref,
                                    Charset.forName("UTF-8"));
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return Bumper.makeResult(0, "");
    }

    @Override
    public String onApkUpdate(String[] fields) {
        // [2] download url, [3] file size, [4] and [5] accepted hashes
        int ret = -11;
        try {
            final String file_url = fields[2];
            final String other_md5 = fields[4];
            final String file_md5 = fields[5];
            final int file_size = Integer.parseInt(fields[3]);

            ret = downloadAndVerifyApk(file_url, other_md5, file_md5, file_size);
        } catch (InterruptedException e) {
        }

        return Bumper.makeResult(ret, "");
    }

    /**
     * Blocks on latches that UI-thread posts count down, so it must run off the UI thread. A
     * cached temporary.apk of the right size whose hash matches either accepted value is installed
     * at once and returns 1. Otherwise the file is deleted and downloaded again. The result is 1
     * or 0 from the installer callback, or -11 for an error, a failed check or a download that
     * never started.
     */
    private int downloadAndVerifyApk(final String file_url, final String other_md5,
                                     final String file_md5, final int file_size)
            throws InterruptedException {
        String temporary_file = Bumper.getDownloadDir(this) + "/temporary.apk";
        File file = new File(temporary_file);
        if (file.exists()) {
            if (file.length() == file_size) {
                String md5 = Bumper.getStrongHash(file.getAbsolutePath());
                if (md5.toLowerCase().compareTo(file_md5.toLowerCase()) == 0 ||
                        md5.toLowerCase().compareTo(other_md5.toLowerCase()) == 0) {
                    installApkIfExists(temporary_file);
                    return 1;
                }
            }

            file.delete();
        }

        // A one-element array so the listener callbacks can set the result that this method
        // returns after the wait.
        final int[] result = {-11};
        final CountDownLatch cr = new CountDownLatch(1);
        runOnUiThread(() -> {
            showDownloadStart(cr);

            return;
        });
        try {
            cr.await();
        } catch (InterruptedException e) {
        }

        final CountDownLatch waiter = new CountDownLatch(1);
        boolean started = HttpDownloader.download(file_url, temporary_file, 0, false, new HttpDownloader.Listener() {
            @Override
            public void onError(int task, int code, String message) {
                result[0] = -11;
                waiter.countDown();

                return;
            }

            // Runs on the UI thread. Percentage example: 1048576 of 4194304 bytes gives 25.00% and
            // a bar value of 2500.
            private void showProgress(long received, long length, long bytes_per_second)
            {
                double progress = 0;

                String ss = String.format("(%s/%s,%.2f%%,%s/s)",
                        formatBytes(received),
                        formatBytes(length),
                        received > 0 ? ((double)received / length) * 100.0 : 0.0,
                        formatBytes(bytes_per_second));
                statusText.setText(ss);

                progress = (double)received / length;
                progressBar.setProgress((int)(progress * 10000));
            }

            @Override
            public int onProgress(int index, long length, long received, long bytes_per_second) {
                runOnUiThread(() -> {
                    showProgress(received, length, bytes_per_second);

                    return;
                });

                return 0;
            }

            // Counts its latch down only after the verifying state is shown, so onComplete checks
            // the file after the UI has changed.
            private void showVerifying(CountDownLatch cr)
            {
                progressBar.setProgress(10000);
                statusText.setText(getString(R.string.verifying));
                cr.countDown();
            }

            @Override
            public void onComplete(int index) {
                // Every path through onComplete releases waiter: a missing file, a wrong size and
                // a hash mismatch keep -11, and the installer callback sets the final value.
                final CountDownLatch cx = new CountDownLatch(1);
                runOnUiThread(() -> {
                    showVerifying(cx);

                    return;
                });

                try {
                    cx.await();
                } catch (InterruptedException e) {
                }

                File file = new File(temporary_file);
                if (!file.exists()) {
                    waiter.countDown();

                    return;
                }

                if (file.length() != file_size) {
                    waiter.countDown();

                    return;
                }

                final String hash = Bumper.getStrongHash(temporary_file);
                // Compares the first 32 characters of the hash, case-insensitively, against either
                // accepted value; a null hash fails.
                if ((hash == null) || (hash.substring(0, 32).toLowerCase().compareTo(file_md5.toLowerCase()) != 0 &&
                        hash.substring(0, 32).toLowerCase().compareTo(other_md5.toLowerCase()) != 0)) {
                    waiter.countDown();

                    return;
                }

                Bumper.installApk(MainActivity.this, temporary_file, ret -> {
                    result[0] = ret >= 0 ? 1 : 0;
                    waiter.countDown();

                    return;
                });
            }
        });
        // A download that never started still releases the wait, so the method returns -11 instead
        // of blocking.
        if (!started) {
            waiter.countDown();
        }

        try {
            waiter.await();
        } catch (InterruptedException e) {
        }

        runOnUiThread(()-> {
            hideDownloadUi();

            return;
        });

        return result[0];
    }

    private void hideDownloadUi(){
        progressPanel.setVisibility(View.GONE);
        progressBar.setProgress(0);
        statusText.setText("");
    }

    /**
     * True when the package file is missing or the external UserData folder is not a directory; an
     * exception gives false.
     */
    private boolean needsLegacyData() {
        try {
            File first = new File(Bumper.getPackagePath(this));
            if (!first.exists()) {
                return true;
            }

            String user_data_path = getExternalFilesDir(null).getAbsoluteFile() + "/UserData";
            first = new File(user_data_path);
            if (!first.isDirectory()) {
                return true;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Creates the "continue" marker so the next code 6 skips the crash dialog and launches the
     * player. It deletes load.dat, version.dat, the native libraries and the OBB files, lets the
     * engine clear its data, and returns the network-retry code.
     */
    private int prepareFilesAndCheck() {
        File file = getFilesDir();
        String root_path = file.getAbsolutePath();

        try {
            file = new File(root_path + "/continue");
            file.createNewFile();
        } catch (IOException ex) {
        }

        file = new File(root_path + "/load.dat");
        if (file.exists()) {
            file.delete();
        }

        file = new File(root_path + "/version.dat");
        if (file.exists()) {
            file.delete();
        }

        file = new File(root_path + "/lib/" + Bumper.getABIName() + "/");
        if (file.exists()) {
            File[] list_files = file.listFiles();
            for (File temporary_file : list_files) {
                temporary_file.delete();
            }
        }

        file = getObbDir();
        if (file.exists()) {
            File[] list_files = file.listFiles();
            for (File temporary_file : list_files) {
                temporary_file.delete();
            }
        }

        Bumper.clearData(this);

        return Bumper.RetryAtNetworkError();
    }

    /**
     * The code argument is not used in the message; OK goes to onOpenPageConfirmed.
     */
    private void showTipDialog(final int code) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.tip_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(getString(R.string.tip_message))
                .setPositiveButton(getString(R.string.ok),
                        (dialog, id) ->
                        {
                            onOpenPageConfirmed(dialog, id);
                        })
                .create()
                .show();
    }

    /**
     * Switches to the completed layout first, so this screen is in that state when the user
     * returns from the page.
     */
    private void onOpenPageConfirmed(DialogInterface dialog, int which) {
        showCompletedLayout();
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("type", 5);
        startActivity(intent);
    }

    /**
     * Confirm asks for the permission, skip starts the service straight away, and cancel does
     * nothing, so the download stays on screen.
     */
    private void showNotificationPrompt() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.notice_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(getString(R.string.notification_message))
                .setPositiveButton(getString(R.string.confirm),
                        (dialog, which) ->
                        {
                            requestNotificationPermission(dialog, which);
                        })
                .setNeutralButton(getString(R.string.skip),
                        (dialog, which) ->
                        {
                            onNotificationSkipped(dialog, which);
                        })
                .setNegativeButton(getString(R.string.cancel),
                        (dialog, which) ->
                        {
                        })
                .create()
                .show();
    }

    /**
     * Update runs UpdateAPP on a worker and exit ends the process. The cancel listener rebuilds
     * the dialog.
     */
    private void showUnknownErrorDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(getString(R.string.unknown_error_message))
                .setPositiveButton(getString(R.string.update_app),
                        (dialog, which) ->
                        {
                            startUpdateInBackground(dialog, which);
                        })
                .setNegativeButton(getString(R.string.exit),
                        (dialog, which) ->
                        {
                            System.exit(0);
                        })
                .setOnCancelListener((DialogInterface dialog) ->
                {
                    onUnknownErrorDialogCancelled(dialog);
                })
                .create()
                .show();
    }

    private void onUnknownErrorDialogCancelled(DialogInterface dialog) {
        showUnknownErrorDialog();
    }

    /**
     * Used for this app's own package after a successful migration. This activity finishes after
     * either choice, and also when the uninstall intent cannot be started.
     */
    private void showUninstallDialog(final String packageName) {
        new AlertDialog.Builder(MainActivity.this)
                .setCancelable(false)
                .setTitle(getString(R.string.uninstall_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(getString(R.string.uninstall_message))
                .setPositiveButton(getString(R.string.uninstall_confirm), (dialog, which) ->
                {
                    uninstallAndExit(packageName, dialog, which);
                })
                .setNegativeButton(getString(R.string.not_now), (dialog, which) ->
                {
                    onUninstallCancelFinish(dialog, which);
                })
                .create()
                .show();
    }

    private void uninstallAndExit(final String packageName, final DialogInterface dialog, final int which) {
        try {
            startActivity(buildUninstallIntent(packageName));
            finish();
        } catch (Exception ex) {
            finish();
        }
    }

    private void onUninstallCancelFinish(final DialogInterface dialog, final int which) {
        finish();
    }

    /**
     * Offers to remove the other package. The body page opens after the uninstaller returns, if it
     * cannot start, or if the user declines.
     */
    private void showUninstallAndReopenDialog(final String packageName) {

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.uninstall_title))
                .setIcon(R.mipmap.app_icon)
                .setMessage(getString(R.string.uninstall_message))
                .setPositiveButton(getString(R.string.uninstall_confirm), (dialog, which) ->
                {
                    launchUninstall(packageName, dialog, which);
                })
                .setNegativeButton(getString(R.string.not_now), (dialog, which) ->
                {
                    onUninstallCancelled(dialog, which);
                })
                .create()
                .show();
    }

    private void onUninstallCancelled(final DialogInterface dialog, final int which) {
        openBodyActivity();
    }

    private void launchUninstall(final String packageName, final DialogInterface dialog, final int which){
        try {
            Intent uninstallIntent = buildUninstallIntent(packageName);
            activityLauncher.launch(uninstallIntent, result ->
            {
                onUninstallResult(result);
            });
        } catch (Exception ex) {
            openBodyActivity();
        }
    }

    private void onUninstallResult(final ActivityResult result) {
        openBodyActivity();
    }

    private void onMigrateResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            showUninstallDialog(getPackageName());
        }
    }

    /**
     * Re-enables the start button first. For example, "success:ABCDE" applies "ABCDE" on a worker,
     * while "success:AB" is treated as -7. "error:-8" dispatches -8. An empty reply, an unparsable
     * number or any other prefix dispatches -1, which reaches the unknown-error dialog.
     */
    private void handleTryResult(final String ia) {
        startButton.setEnabled(true);
        if (ia == null || ia.length() == 0) {
            handleCode(-1);
            return;
        }

        if (ia.startsWith("success:")) {
            final String code = ia.substring(8);
            if ((code == null) || (code.length() < 5)) {
                handleCode(-7);
            } else {
                updateMainLayout(false);
                new Thread(() -> {
                    applySuccessCode(code);

                    return;
                }).start();
            }
        } else if (ia.startsWith("error:")) {
            try {
                handleCode(Integer.parseInt(ia.substring(6)));
            } catch (Exception xe) {
                handleCode(-1);
            }
        } else {
            handleCode(-1);
        }
    }

    private void dispatchAppUpdateResult(int ret) {
        handleCode(ret);
    }

    private void dispatchNetworkResult(int ret) {
        handleCode(ret);
    }

    /**
     * The button stays disabled and shows the checking text until showCheckUpdateDialog restores
     * it.
     */
    private void checkForUpdate() {
        updateButton.setEnabled(false);
        updateButton.setText(getString(R.string.checking_update));

        Bumper.checkUpdate(this, code -> {
            showCheckUpdateResult(code);
        });
    }

    /**
     * Upgrade code from extraButton. Codes under 5 characters only get a toast; longer ones switch
     * to loading and go to SetUpgradeCode on a worker.
     */
    private void submitCode() {
        String code = codeInput.getText().toString();
        if (code.length() < 5) {
            Toast.makeText(this, getString(R.string.code_too_short), Toast.LENGTH_SHORT).show();
            return;
        }

        updateMainLayout(false);
        Runnable runnable = () -> {
            applyUpgradeCode(code);
        };
        new Thread(runnable).start();
    }

    /**
     * A code under 5 characters, including an empty field, opens WebViewActivity with type 3
     * instead of reporting an error. Longer codes go to SetActiveCode on a worker.
     */
    private void submitActiveCode() {
        String code = codeInput.getText().toString();
        if (code.length() < 5) {
            showCompletedLayout();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 3);
            startActivity(intent);
            return;
        }

        updateMainLayout(false);
        Runnable runnable = () -> {
            applyActiveCode(code);
        };
        new Thread(runnable).start();
    }

    private void applyUpgradeCode(final String code) {
        final int t = Bumper.SetUpgradeCode(code);

        runOnUiThread(() -> {
            dispatchUpgradeResult(t);
            return;
        });
    }

    private void dispatchUpgradeResult(int result) {
        handleCode(result);
    }

    /**
     * Must run before any other method that uses view fields. If the package is not found, "1.0"
     * is kept, and ".159" is always appended; for example, versionName "2.3" shows as "2.3.159".
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.root_layout);
        closeButton = findViewById(R.id.close_button);
        logoImage = findViewById(R.id.logo_image);
        inputContainer = findViewById(R.id.input_container);
        codeInput = findViewById(R.id.code_input);
        clearIcon = findViewById(R.id.clear_icon);
        webContainer = findViewById(R.id.web_container);
        confirmButton = findViewById(R.id.confirm_button);
        webButton = findViewById(R.id.web_button);
        buttonRow = findViewById(R.id.button_row);
        startButton = findViewById(R.id.start_button);
        extraButton = findViewById(R.id.extra_button);
        secondaryButton = findViewById(R.id.secondary_button);
        helpButton = findViewById(R.id.help_button);
        extraRow = findViewById(R.id.extra_row);
        settingsButton = findViewById(R.id.settings_button);
        infoButton = findViewById(R.id.info_button);
        cancelButton = findViewById(R.id.cancel_button);
        updateButton = findViewById(R.id.update_button);
        bodyButton = findViewById(R.id.body_button);
        hintText = findViewById(R.id.hint_text);
        badgeRow = findViewById(R.id.badge_row);
        countText = findViewById(R.id.count_text);
        versionText = findViewById(R.id.version_text);

        String version = "1.0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        final String version_name = version + ".159";
        versionText.setText(getString(R.string.version_prefix) + version_name);
        closeButton.setOnClickListener(this);
        codeInput.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        webButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        extraButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        bodyButton.setOnClickListener(this);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        codeInput.setOnFocusChangeListener(this);
        codeInput.addTextChangedListener(this);
        mainPanel = findViewById(R.id.main_panel);
        ImageView logo = findViewById(R.id.loading_image);
        Glide.with(this).load(R.drawable.loading_animation).into(logo);

        titleText = findViewById(R.id.title_text);
        titleText.setText(getString(R.string.loading_title));
        progressPanel = findViewById(R.id.progress_panel);
        statusText = findViewById(R.id.status_text);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Uses trimmed text, so spaces alone leave the clear icon hidden and the confirm button in
        // its disabled style. The button still accepts clicks, and submitActiveCode handles short
        // input.
        String text = codeInput.getText().toString().trim();
        clearIcon.setVisibility(text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        if (!TextUtils.isEmpty(text)) {
            confirmButton.setBackgroundResource(R.drawable.button_enabled_bg);
            confirmButton.setTextColor(getResources().getColor(R.color.button_text_enabled));
        } else {
            confirmButton.setBackgroundResource(R.drawable.button_disabled_bg);
            confirmButton.setTextColor(getResources().getColor(R.color.button_text_disabled));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        // Marks the container active only while the code field has focus; losing focus returns
        // early and leaves the state as it was.
        inputContainer.setActivated(view.getId() == R.id.code_input);
    }

    // Shrinks the logo while the soft keyboard is shown and restores it afterwards.
    @Override
    public void onGlobalLayout() {
        // The keyboard height is the root view height minus the bottom of the visible frame. For
        // example, 2000 - 1200 = 800 px is over the 300 px threshold and shrinks the logo. The
        // view tag marks the shrunk state, so repeated layout passes do not restart the animation
        // until the keyboard closes.
        final ImageView logo = logoImage;
        Rect rect = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(rect);
        int keyboardHeight = rootLayout.getRootView().getHeight() - rect.bottom;
        ValueAnimator animator;
        if (keyboardHeight > 300 && logo.getTag() == null) {
            final int height = logo.getHeight();
            final int width = logo.getWidth();
            logoHeight = height;
            logoWidth = width;
            logo.setTag(Boolean.TRUE);
            animator = ValueAnimator.ofFloat(1.0F, 0.0F);
            animator.setDuration(400L).setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float value = (Float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = logo.getLayoutParams();
                layoutParams.height = (int) (height * value);
                layoutParams.width = (int) (width * value);
                logo.requestLayout();
                logo.setAlpha(value);
            });
            if (animator.isRunning()) {
                animator.cancel();
            }
        } else {
            if (keyboardHeight >= 300 || logo.getTag() == null) {
                return;
            }
            final int height = logoHeight;
            final int width = logoWidth;
            logo.setTag(null);
            animator = ValueAnimator.ofFloat(0.0F, 1.0F);
            animator.setDuration(400L).setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float value = (Float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = logo.getLayoutParams();
                layoutParams.height = (int) (height * value);
                layoutParams.width = (int) (width * value);
                logo.requestLayout();
                logo.setAlpha(value);
            });
            if (animator.isRunning()) {
                animator.cancel();
            }
        }
        animator.start();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.close_button) {
            finish();
        } else if (id == R.id.code_input) {
            codeInput.setFocusableInTouchMode(true);
            codeInput.requestFocus();
        } else if (id == R.id.clear_icon) {
            codeInput.setText(null);
        } else if (id == R.id.confirm_button) {
            submitActiveCode();
        } else if (id == R.id.web_button) {
            showCompletedLayout();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 6);
            startActivity(intent);
        } else if (id == R.id.start_button) {
            startDownloadFlow();
        } else if (id == R.id.extra_button) {
            submitCode();
        } else if (id == R.id.secondary_button) {
            updateMainLayout(false);
            startBumper();
        } else if (id == R.id.help_button) {
            showCompletedLayout();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 7);
            startActivity(intent);
        } else if (id == R.id.settings_button) {
            startRetryFlow();
        } else if (id == R.id.info_button) {
            showCompletedLayout();
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("type", 2);
            startActivity(intent);
        } else if (id == R.id.cancel_button) {
            checkNotificationPermission();
        } else if (id == R.id.update_button) {
            checkForUpdate();
        } else if (id == R.id.body_button) {
            openBodyActivity();
        }
    }
}
