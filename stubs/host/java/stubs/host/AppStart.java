/*
 * The start command (README, "Start"): mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It does the host's part only. It runs the backend stand-in on this machine's port 8443 (the
 * app's configured host, https://localhost:8443), starts the manifest's launcher activity,
 * ActivitySplash, under Robolectric, starts each activity the app asks for (as the activity manager
 * would, pausing the one before), lets the app's threads and timers run, and for each screen that
 * comes on view prints its activity and fragments and saves a picture of it (Robolectric's native
 * graphics) under target/app-start/. It stops once the app waits for the user. Not named *Test, so
 * the normal test run leaves it out; the tests use its helpers to start and follow the app.
 */
package stubs.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.backend.BackendServer;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static final File PICTURES = new File("app-start");

    private ActivityController<? extends Activity> current;
    private String shown = "";
    private int pictures;

    @Test
    public void start() throws Exception {
        if (System.getProperty("backend.port") == null) System.setProperty("backend.port", "8443");
        // -Dapp.log=true: the app's log (android.util.Log) on the console
        if (Boolean.getBoolean("app.log")) ShadowLog.stream = System.out;
        System.out.println("Backend stand-in at " + BackendServer.start());
        launch();
        shown = describe();
        picture();
        follow(20);
    }

    /** Starts the manifest's launcher activity as the home screen does. */
    public Activity launch() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(type, launcher).setup();
        return current.get();
    }

    public Activity activity() {
        return current.get();
    }

    /**
     * Runs the app for up to the given seconds: the main thread's due messages and timers, its
     * background threads in real time, and the activities it starts. Returns once a new screen has
     * stayed on view for two seconds with nothing else to show, or at the end.
     */
    public String follow(int seconds) throws Exception {
        long quiet = 0;
        for (long step = 0; step < seconds * 10L; step++) {
            run(100);
            if (startNextActivity() || !describe().equals(shown)) {
                quiet = 0;
                run(100);
                shown = describe();
                picture();
            } else if ((quiet += 100) >= 2000 && pictures > 0) {
                break;
            }
        }
        return shown;
    }

    /** Runs until a fragment of this class is on view, for up to the given seconds. */
    public boolean waitFor(Class<? extends Fragment> screen, int seconds) throws Exception {
        for (long step = 0; step < seconds * 10L; step++) {
            run(100);
            startNextActivity();
            if (describe().contains(" " + screen.getSimpleName())) {
                run(300);
                shown = describe();
                picture();
                return true;
            }
        }
        return false;
    }

    /** Lets the main thread's clock and the app's other threads run for this long. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private boolean startNextActivity() {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return false;
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            if (current != null && !current.get().isFinishing()) current.pause().stop();
            else if (current != null) current.pause().stop().destroy();
            current = Robolectric.buildActivity(type, next).setup();
            return true;
        } catch (ClassNotFoundException e) {
            // an activity of another app, such as the store or a mail app: the app stays on view
            System.out.println("  (asks for " + next + ")");
            return false;
        }
    }

    /** The activity on view and its fragments on view, parents before their children. */
    public String describe() {
        StringBuilder text = new StringBuilder(current == null ? "-" : current.get().getClass().getSimpleName());
        if (current != null && current.get() instanceof FragmentActivity) {
            describe(((FragmentActivity) current.get()).getSupportFragmentManager(), text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) text.append(" [dialog]");
        return text.toString();
    }

    private static void describe(FragmentManager manager, StringBuilder text) {
        for (Fragment fragment : manager.getFragments()) {
            if (!fragment.isAdded() || fragment.isHidden() || !fragment.isResumed()) continue;
            // the app's screens; a library's headless fragment (Play services' lifecycle helper) isn't one
            if (fragment.getClass().getName().startsWith("com.google.")) continue;
            text.append(" ").append(fragment.getClass().getSimpleName());
            describe(fragment.getChildFragmentManager(), text);
        }
    }

    /** Prints what is on view and saves its picture, the latest dialog drawn over the activity. */
    public File picture() throws Exception {
        pictures++;
        String name = String.format("%02d-%s.png", pictures, shown.replaceAll("[^A-Za-z0-9]+", "-"));
        PICTURES.mkdirs();
        File file = new File(PICTURES, name);
        View root = current.get().getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(root, canvas, width, height);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            canvas.drawColor(0x99000000);
            View window = dialog.getWindow().getDecorView();
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            int left = (width - window.getMeasuredWidth()) / 2, top = (height - window.getMeasuredHeight()) / 2;
            window.layout(left, top, left + window.getMeasuredWidth(), top + window.getMeasuredHeight());
            canvas.save();
            canvas.translate(left, top);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + shown + "  -> target/" + PICTURES.getName() + "/" + name);
        return file;
    }

    private static void draw(View root, Canvas canvas, int width, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        root.draw(canvas);
    }

    /** The names of the fragments on view, for tests. */
    public List<String> fragments() {
        List<String> names = new ArrayList<>(List.of(describe().split(" ")));
        names.remove(0);
        return names;
    }
}
