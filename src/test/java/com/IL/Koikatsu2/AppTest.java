package com.IL.Koikatsu2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** What the tests share: the app started as a device starts it, and ways to follow its threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    protected final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    /**
     * Statics outlive a test in the same JVM, so each test starts without the last one's URL,
     * pending list or action.
     */
    @Before
    public void clearStatics() throws Exception {
        setStatic(MainActivity.class, "updateRequested", false);
        setStatic(WebRootStore.class, "baseUrl", null);
        MainActivity.pendingAction = MainActivity.ResumeAction.None;
        DownloadController.reset();
        // FileProvider keeps the paths of the first test's data folder
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the files in `served` over HTTP on this machine; answers its base URL. */
    protected String serve() throws Exception {
        // Port 0 takes any free port.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The path less its leading slash is the key, so "/app.apk" serves "app.apk".
            byte[] body = served.get(exchange.getRequestURI().getPath().substring(1));
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (body != null) {
                    os.write(body);
                }
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Starts MainActivity and waits for its start-up flow to end on the licence refusal's dialog. */
    protected MainActivity start(Intent intent) throws Exception {
        // setup runs create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Waiting here keeps a test from acting while the start-up flow still runs.
        if (!until(() -> dialog() != null)) {
            throw new AssertionError("the start-up flow did not end");
        }
        return activity;
    }

    protected MainActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Calls one of MainActivity's own steps by name, as the flow would. */
    protected Object call(String name, Object... args) throws Exception {
        // Matched by name and argument count only; ints are passed boxed and unboxed by invoke.
        for (Method method : MainActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                Object result = method.invoke(activity, args);
                // Work the step posted to the main thread has run before the test checks.
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled each round, so posts from background threads get to run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The dialog that is up, or null. */
    static AlertDialog dialog() {
        // The latest dialog may already be dismissed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog with this message and answers it with the button given. */
    protected void answer(int messageId, int button) throws Exception {
        answer(activity.getString(messageId), button);
    }

    protected void answer(String message, int button) throws Exception {
        if (!until(() -> dialog() != null && message.equals(shadowOf(dialog()).getMessage().toString()))) {
            throw new AssertionError("no dialog: " + message);
        }
        // A button of 0 only waits for the dialog.
        if (button != 0) {
            dialog().getButton(button).performClick();
            idle();
        }
    }

    protected void waitForDialog(int messageId) throws Exception {
        answer(messageId, 0);
    }

    protected boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
