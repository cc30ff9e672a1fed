/*
 * Stands in for the Android device and OS that host the app, under Robolectric: it starts the
 * backend replacement and points the app at it, runs each IntentService the app starts (the OS
 * would), idles the main looper, follows activity hand-overs, recreates an activity as a rotation
 * would, and sends pushes as GCM would.
 */
package com.jalvafen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brabera.barcodeService.standin.StandInBarcodeService;
import com.jalvafen.backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class Host {
    private static Backend backend;
    /** The activities started and not yet finished or sent to the background, oldest first. */
    private static final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();

    private Host() {
    }

    /** Starts a fresh backend replacement, from its seed, and points the app's setting at it. */
    public static synchronized Backend startBackend() {
        if (backend != null) backend.stop();
        shown.clear();
        freshLocalBroadcasts();
        try {
            backend = Backend.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("jalvafen.api", backend.baseUrl());
        return backend;
    }

    /**
     * Each run is a new process: the receivers that an earlier run's activities left registered
     * go with the support library's process-wide LocalBroadcastManager.
     */
    private static void freshLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend replacement the app talks to now. */
    public static Backend backend() {
        return backend;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs started services and idles the main looper until nothing is left to do. */
    public static void settle() {
        int quiet = 0;
        while (quiet < 3) {
            boolean busy = runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= closeFinished();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                // background threads (image loads, barcode drawing) post back to the main looper
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every IntentService the app started since the last call, as the OS would. */
    public static boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric records binds too: a bind to another app (Brabera) is no service of ours
            if (intent.getComponent() == null) continue;
            ran = true;
            runService(intent);
        }
        return ran;
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        try {
            Class<? extends IntentService> cls = (Class<? extends IntentService>)
                    Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            service.onDestroy();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run " + intent, e);
        }
    }

    /** Starts the activity an intent names, as the OS would, and lets it settle. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        T activity = controller.get();
        if (activity.isFinishing()) {
            // an activity that finishes in onCreate is never started: Android destroys it at once
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
            shown.add(controller);
        }
        settle();
        return activity;
    }

    /** The OS pauses, stops and destroys each shown activity that has finished. */
    private static boolean closeFinished() {
        boolean closed = false;
        for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(shown)) {
            if (controller.get().isFinishing()) {
                shown.remove(controller);
                controller.pause().stop().destroy();
                closed = true;
            }
        }
        return closed;
    }

    /** The user leaves the app (Home): the OS pauses and stops every shown activity. */
    public static void background() {
        for (int i = shown.size() - 1; i >= 0; i--) {
            shown.get(i).pause().stop();
        }
        shown.clear();
        settle();
    }

    /**
     * The device rotates: the OS recreates a shown activity, which restores its fragments from
     * their saved state. Answers the new activity, settled.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T rotate(T activity) {
        for (ActivityController<?> controller : shown) {
            if (controller.get() == activity) {
                controller.recreate();
                settle();
                return (T) controller.get();
            }
        }
        throw new IllegalStateException("not shown: " + activity);
    }

    /** The user scrolls a list to its last row, and the app loads what that asks for. */
    public static void scrollToEnd(AbsListView list) {
        list.setSelection(list.getCount() - 1);
        settle();
    }

    /** The user taps a notification's intent (its body or an action), as the system UI would. */
    public static Activity tap(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        return followStartedActivity();
    }

    /** The next activity the app started, launched, or null when none was started. */
    @SuppressWarnings("unchecked")
    public static Activity followStartedActivity() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) return null;
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>)
                    Class.forName(next.getComponent().getClassName());
            return launch(cls, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + next, e);
        }
    }

    /** Sends a push as GCM would: a broadcast to the app's GCM receiver. */
    public static void push(Intent data) {
        data.setAction("com.google.android.c2dm.intent.RECEIVE");
        data.setClassName(app(), "com.jalvafen.android.communication.receivers.GCMReceiver");
        app().sendOrderedBroadcast(data, null);
        settle();
    }

    /**
     * Installs the Brabera service app as a capable device has it: the package (version 7), the
     * "barbeam" system service, and its binder answering the bind.
     */
    public static StandInBarcodeService installBrabera() {
        installBraberaPackage(7, "1.06");
        StandInBarcodeService service = new StandInBarcodeService();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.brabera.service.BarcodeService").setPackage("com.brabera.barcodeService"),
                new ComponentName("com.brabera.barcodeService", "com.brabera.barcodeService.BarcodeService"),
                service);
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /** Installs a Brabera service app older than the app needs (version 6) on a capable device. */
    public static void installOldBrabera() {
        installBraberaPackage(6, "1.05");
    }

    /** A device that can beam ("barbeam") but has no Brabera service app: the bind fails. */
    public static void beamingDeviceWithoutBrabera() {
        shadowOf(app()).setSystemService("barbeam", new Object());
        shadowOf(app()).declareActionUnbindable("com.brabera.service.BarcodeService");
    }

    private static void installBraberaPackage(int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.brabera.barcodeService";
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app()).setSystemService("barbeam", new Object());
    }

    /** Answers the camera scan the activity started with the scanned text, as the scanner would. */
    public static void answerScan(Activity activity, String text, String format) {
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", format);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        settle();
    }

    /** The texts of the shown views of a window, in layout order. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) texts.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
        }
    }

    /** Draws the activity's window into a PNG file (needs native graphics). */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
