// The phone that the app runs on under Robolectric (not the app's code): its Wi-Fi on an address of this
// machine, the main looper following the wall clock, activities started as a phone starts them, and what the
// screen shows (visible texts, a PNG screenshot).
package com.renvovex.stubs.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> openedElsewhere = new ArrayList<>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi on (connected, with the phone's address on this machine) or off; the app hears the change. */
    public void setWifi(boolean connected) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(connected);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connected) {
            Field f = WifiInfo.class.getDeclaredField("mIpAddress");
            f.setAccessible(true);
            f.set(info, InetAddress.getByName("127.0.0.1"));
            shadowOf(info).setSSID("camera-network");
        }
        shadowOf(wm).setConnectionInfo(info);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        return start(main);
    }

    /** Opens an intent from outside the app (a link tapped elsewhere): the app's activity that takes it starts. */
    public Activity open(Intent intent) throws Exception {
        ResolveInfo info = app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        return start(intent);
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            top().pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (!stack.isEmpty()) {
            top().stop();
        }
        stack.add(controller);
        return controller.get();
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    public Activity current() {
        return stack.isEmpty() ? null : top().get();
    }

    /** Intents of the app that no activity of its own takes (a browser, a share sheet). */
    public List<Intent> openedElsewhere() {
        return openedElsewhere;
    }

    /** Starts the activities that the app asked for and closes the finished ones, as the phone would. */
    public void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            List<ResolveInfo> own = app().getPackageManager().queryIntentActivities(next, 0);
            if (next.getComponent() == null && !own.isEmpty()) {
                next.setComponent(new ComponentName(own.get(0).activityInfo.packageName, own.get(0).activityInfo.name));
            }
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                start(next);
            } else {
                openedElsewhere.add(next);
            }
        }
        while (!stack.isEmpty() && top().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            Activity finished = done.get();
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                Activity back = top().get();
                shadowOf(back).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                top().restart().resume();
            }
        }
    }

    /**
     * The other app that took request (a picker, a chooser) finishes with this result: the app's
     * activity, stopped meanwhile, starts again, gets the result and resumes.
     */
    public void answer(Intent request, int resultCode, Intent data) throws Exception {
        top().pause().stop().restart();
        shadowOf(current()).receiveResult(request, resultCode, data);
        top().resume();
        run(200);
    }

    /** Closes every open activity, the top one first, as when the app is swiped away. */
    public void closeAll() {
        if (!stack.isEmpty()) {
            top().pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).destroy();
        }
    }

    /**
     * Turns the phone ("port" or "land") or switches its night mode ("night", "notnight"): the screen on top
     * takes the new configuration as the manifest says.
     */
    public void turn(String orientation) throws Exception {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        top().configurationChange();
        run(200);
    }

    /** Presses back on the current activity. */
    public void back() throws Exception {
        current().onBackPressed();
        run(200);
    }

    /** Lets the app run for this many milliseconds, its main looper following the wall clock. */
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            long started = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            long left = 100 - (System.currentTimeMillis() - started);
            if (left > 0) {
                Thread.sleep(left);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds or the time is up; tells which. */
    public boolean runUntil(long millis, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(100);
        }
        return true;
    }

    /** The root views on screen: the current activity's window, then a showing dialog's. */
    public List<View> screens() {
        List<View> roots = new ArrayList<>();
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** The texts that the screen shows, one a line. */
    public String visibleTexts() {
        StringBuilder out = new StringBuilder();
        for (View root : screens()) {
            collect(root, out);
        }
        return out.toString();
    }

    private void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** A PNG of the screen (run under GraphicsMode NATIVE). */
    public void screenshot(File file) throws Exception {
        List<View> roots = screens();
        View decor = roots.get(0);
        int w = decor.getResources().getDisplayMetrics().widthPixels;
        int h = decor.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, root == decor ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            canvas.save();
            canvas.translate((w - root.getMeasuredWidth()) / 2f, root == decor ? 0 : (h - root.getMeasuredHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
