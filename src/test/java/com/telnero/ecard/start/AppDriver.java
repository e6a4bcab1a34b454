package com.telnero.ecard.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

/**
 * Plays the phone's part for the app under Robolectric: launches the manifest's launcher activity, starts
 * each activity and service that the app starts, hands results back, answers permission requests as a user who
 * allows them, lets time pass on the main looper while the app's worker threads run, and reads or acts on the
 * screen by view id or text.
 */
public class AppDriver {
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The stand-in server on this machine, started once for this sandbox, with the settings that point the app at it:
     * the app reads the address once (ServerConfig's statics), and Robolectric keeps those statics from class to class.
     */
    public static synchronized StubServer server() throws java.io.IOException {
        if (server == null) {
            server = StubServer.start(0, null);
            System.setProperty("ecard.server", "http://127.0.0.1:" + server.port());
            System.setProperty("ecard.collector", "https://127.0.0.1:" + server.tlsPort()); // the collector answers over HTTPS
            // the phone trusts the collector's self-signed certificate, as a user installs a certificate
            try {
                java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("stub", server.certificate());
                java.io.File file = java.io.File.createTempFile("stub-trust", ".p12");
                file.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    trust.store(out, "stub".toCharArray());
                }
                System.setProperty("javax.net.ssl.trustStore", file.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", "stub");
            } catch (java.security.GeneralSecurityException e) {
                throw new java.io.IOException(e);
            }
        }
        return server;
    }
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private final java.util.Set<ShadowActivity.PermissionsRequest> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Starts the launcher activity as the system would, then lets the app route by itself. */
    public AppDriver launch() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // a phone's shared storage is mounted
        // a test's application is a new process: the data-collection client that an earlier one made is gone with it,
        // and the application's start builds its own
        Object collector = org.robolectric.util.ReflectionHelpers.getStaticField(com.telnero.ecard.framework.dataacquisition.SDKClient.class, "instance");
        if (collector != null && ((android.content.Context) org.robolectric.util.ReflectionHelpers.getField(collector, "context")).getApplicationContext() != app) {
            org.robolectric.util.ReflectionHelpers.setStaticField(com.telnero.ecard.framework.dataacquisition.SDKClient.class, "instance", null);
            com.telnero.ecard.framework.analytics.DeviceInfo.init(app);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setComponent(new ComponentName(app, info.activityInfo.name));
        open(main, -1);
        // OraMainActivity routes after a delay; on a loaded machine that takes longer than on a quiet one
        for (int i = 0; i < 100 && top() != null && top().getClass().getName().equals(info.activityInfo.name); i++) waitSeconds(0.2);
        return waitSeconds(1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the given time pass: the main looper runs what is due while the app's threads work. */
    public AppDriver waitSeconds(double seconds) {
        long last = System.currentTimeMillis();
        long end = last + (long) (seconds * 1000);
        do {
            long now = System.currentTimeMillis(); // the looper's clock keeps pace with the real one, also under load
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(50, now - last)));
            last = now;
            follow();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return this;
    }

    public AppDriver click(String idOrText) {
        View v = find(idOrText);
        if (v == null) throw new AssertionError("no view " + idOrText + " on " + describe());
        // a finger taps only what it can see and reach: an enabled view with a size
        if (!v.isEnabled() || v.getWidth() == 0 || v.getHeight() == 0) throw new AssertionError("view " + idOrText + " can't be tapped (disabled or no size) on " + describe());
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else { // a row of a list or a view that handles touches itself: a finger's tap on its middle, through the window
            int[] at = new int[2];
            v.getLocationInWindow(at);
            float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
            touch(v.getRootView(), MotionEvent.ACTION_DOWN, x, y);
            touch(v.getRootView(), MotionEvent.ACTION_UP, x, y);
        }
        return waitSeconds(0.5);
    }

    public AppDriver type(String id, String text) {
        View v = find(id);
        if (!(v instanceof EditText)) throw new AssertionError("no text field " + id + " on " + describe());
        ((EditText) v).setText(text);
        return waitSeconds(0.2);
    }

    public AppDriver back() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.onBackPressed();
        else top().onBackPressed();
        return waitSeconds(0.5);
    }

    /** A finger laid on the middle of the view's part on screen and moved by dy pixels (up when negative), then lifted. */
    public AppDriver swipe(String idOrText, int dy) {
        return swipe(idOrText, 0, dy);
    }

    /** The same, moved by dx pixels sideways (left when negative) as well. */
    public AppDriver swipe(String idOrText, int dx, int dy) {
        View v = find(idOrText);
        android.graphics.Rect seen = new android.graphics.Rect();
        if (v == null || !v.getGlobalVisibleRect(seen)) throw new AssertionError("no view " + idOrText + " on screen: " + describe());
        float x = seen.exactCenterX(), y = seen.exactCenterY();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) { // down, ten moves a finger's pace apart, a rest (no fling), up
            MotionEvent e = MotionEvent.obtain(t, t + 30L * Math.min(i, 10) + (i > 10 ? 300 : 0), i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + dx * Math.min(i, 10) / 10f, y + dy * Math.min(i, 10) / 10f, 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        return waitSeconds(0.5);
    }

    /** Runs a step written as click:ID_OR_TEXT, type:ID=TEXT, sms:ID=MOBILE (the SMS code the server sent), swipe:ID_OR_TEXT=DY or =DX,DY, back, wait:SECONDS. */
    public AppDriver step(String step) {
        String[] kv = step.trim().split(":", 2);
        switch (kv[0]) {
            case "click": return click(kv[1]);
            case "type": return type(kv[1].substring(0, kv[1].indexOf('=')), kv[1].substring(kv[1].indexOf('=') + 1));
            case "sms": return type(kv[1].substring(0, kv[1].indexOf('=')), StubServer.lastSmsCode(kv[1].substring(kv[1].indexOf('=') + 1)));
            case "swipe": {
                String[] d = kv[1].substring(kv[1].lastIndexOf('=') + 1).split(",");
                return swipe(kv[1].substring(0, kv[1].lastIndexOf('=')), d.length > 1 ? Integer.parseInt(d[0]) : 0, Integer.parseInt(d[d.length - 1]));
            }
            case "back": return back();
            case "wait": return waitSeconds(Double.parseDouble(kv[1]));
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The view with this id name or this text, in the showing dialog first, then on the top screen. */
    public View find(String idOrText) {
        for (View root : roots()) {
            int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
            View v = id != 0 ? findShown(root, id) : null; // a screen may hold the id more than once (a hidden fragment's)
            if (v == null) v = findText(root, idOrText);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    /** What the screen shows: the activity, the visible views with their ids and texts, a dialog, a toast. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("screen: ").append(a == null ? "none" : a.getClass().getName()).append('\n');
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0 || roots.get(i) != (a == null ? null : a.getWindow().getDecorView())) sb.append("dialog:\n");
            dump(roots.get(i), 1, sb);
        }
        if (toast() != null) sb.append("toast: ").append(toast()).append('\n');
        return sb.toString();
    }

    /** One touch event on a view, as a finger gives it now. */
    public static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The list's first row (as its adapter makes it) that shows text, or null. */
    public static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) { // the adapter's own count: the list's is the one of its last layout
            View v = list.getAdapter().getView(i, null, list);
            if (texts(v).contains(text)) return v;
        }
        return null;
    }

    /** The album on top hands back one picture of the given size that the user picked (a PNG file named name). */
    public static void albumHandsBack(AppDriver phone, String name, int width, int height) throws java.io.IOException {
        java.io.File picture = new java.io.File(phone.top().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        com.telnero.ecard.framework.selectPicture.ImageItem item = new com.telnero.ecard.framework.selectPicture.ImageItem();
        item.setImagePath(picture.getPath());
        phone.top().setResult(Activity.RESULT_OK, new Intent().putExtra("selectedBitmapPath", new ArrayList<>(List.of(item))));
        phone.top().finish();
        phone.waitSeconds(1);
    }

    /** The text of the QR code that an ImageView shows, as another phone's camera reads it off the screen (white around it). */
    public static String qrText(View v) throws com.google.zxing.NotFoundException {
        Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        int w = b.getWidth() + 16, h = b.getHeight() + 16;
        int[] px = new int[w * h];
        Arrays.fill(px, 0xffffffff);
        b.getPixels(px, 8 * w + 8, w, 0, 0, b.getWidth(), b.getHeight());
        com.google.zxing.LuminanceSource source = new com.google.zxing.RGBLuminanceSource(w, h, px);
        return new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source))).getText();
    }

    /** The texts of a view and its children, each followed by "|". */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The text of the last toast, a plain one or one that carries its own view (as the app's do). */
    public static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        String text = t == null || t.getView() == null ? null : findText(t.getView());
        return text != null ? text : ShadowToast.getTextOfLatestToast();
    }

    /** Draws the top screen into a PNG file. */
    public void savePng(String path) throws Exception {
        View root = roots().get(0);
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b)); // a first frame starts what fades in (a loaded picture), as a phone's next frames run it
        waitSeconds(0.5);
        b.eraseColor(0);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private static String findText(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = findText(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    private static View findShown(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findShown(((ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void dump(View v, int depth, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = "#" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "#" + v.getId();
            }
        }
        String text = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            text = t.getText().length() > 0 ? "\"" + t.getText() + "\"" : t.getHint() != null ? "hint \"" + t.getHint() + "\"" : "";
        }
        if (!id.isEmpty() || !text.isEmpty()) {
            sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(' ').append(id).append(' ').append(text).append('\n');
            depth++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth, sb);
        }
    }

    /** Starts what the app asked for (activities, services) and retires finished screens. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            Activity caller = top();
            open(next, caller == null ? -1 : 0);
        }
        while ((next = shadowOf(app).getNextStartedService()) != null) startService(next);
        answerPermissionRequests();
        while ((next = shadowOf(app).getNextStoppedService()) != null) stopService(next);
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                ActivityController<? extends Activity> c = stack.remove(i);
                Intent started = intents.remove(i);
                if (!a.isDestroyed()) c.pause().stop().destroy();
                if (wasTop && i > 0) {
                    try {
                        shadowOf(stack.get(i - 1).get()).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started without a request code: no result to hand back
                    }
                    stack.get(i - 1).resume();
                }
            }
        }
    }

    /** The system's permission dialog, answered as a user who allows: each new request is granted and handed back. */
    private void answerPermissionRequests() {
        for (int i = 0; i < stack.size(); i++) {
            Activity a = stack.get(i).get();
            ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
            if (asked == null || !answered.add(asked)) continue;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED (0)
        }
    }

    private void open(Intent intent, int requestCode) {
        ComponentName c = intent.getComponent();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (c == null) {
            if (info == null) return;
            c = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
            // NEW_TASK with CLEAR_TASK: the app's one task is emptied before the screen starts in it
            int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            if ((intent.getFlags() & clearTask) == clearTask) finishAbove(-1);
            // singleTask: the instance in the stack is brought to the top, those above it are finished, and it gets the intent
            for (int i = 0; info != null && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && i < stack.size(); i++) {
                if (stack.get(i).get().getClass() != cls || stack.get(i).get().isFinishing()) continue;
                finishAbove(i);
                stack.get(i).newIntent(new Intent(intent)).resume();
                return;
            }
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            // a copy: the controller sets the component on the intent it gets, and the system's record of the start (by which
            // a result goes back, e.g. to an implicit start for a result) must stay as the app made it
            stack.add(Robolectric.buildActivity(cls, new Intent(intent)).setup());
            intents.add(new Intent(intent)); // as started: a screen may change its own intent later
        } catch (ClassNotFoundException e) {
            throw new AssertionError("activity not in the build: " + c.getClassName());
        }
    }

    /** Finishes and destroys the screens above position i (all of them for -1), as the system clears them from the task. */
    private void finishAbove(int i) {
        while (stack.size() > i + 1) {
            intents.remove(i + 1);
            ActivityController<? extends Activity> above = stack.remove(i + 1);
            above.get().finish();
            if (!above.get().isDestroyed()) above.pause().stop().destroy();
        }
    }

    /** The system's part of stopService: the running service is destroyed. */
    private void stopService(Intent intent) {
        ResolveInfo info = intent.getComponent() == null ? app.getPackageManager().resolveService(intent, 0) : null;
        String name = info != null ? info.serviceInfo.name : intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        for (Service s : services) {
            if (s.getClass().getName().equals(name)) {
                services.remove(s);
                s.onDestroy();
                return;
            }
        }
    }

    private void startService(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) return;
            c = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            Class<? extends Service> cls = Class.forName(c.getClassName()).asSubclass(Service.class);
            for (Service s : services) {
                if (s.getClass() == cls) {
                    s.onStartCommand(intent, 0, services.size());
                    return;
                }
            }
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("service not in the build: " + c.getClassName());
        }
    }
}
