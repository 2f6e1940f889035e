package com.dalverex.nebesht;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host (Robolectric) the way the launcher does, then runs the steps given in
 * the system property {@code steps} (space separated): {@code tap:ID}, {@code longtap:ID},
 * {@code type:ID=TEXT} ({@code _} stands for a space), {@code back}, {@code touch}, {@code wait}. An
 * activity of the app that a step starts is opened on top. After the start and
 * after each step it prints every visible window's view tree with its texts and saves it as a PNG
 * in {@code out}. The property {@code intent} may name a widget action ({@code gotoapp},
 * {@code search}, {@code gotopoem:NAME_ID}). Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {

    /**
     * Runs this class through JUnit so that Robolectric sets up the Android host. The exit code is
     * 1 when the run failed.
     */
    public static void main(String[] args) {
        List<Failure> failures = JUnitCore.runClasses(AppRunner.class).getFailures();
        for (Failure f : failures) System.out.println(f.getTrace());
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String action = System.getProperty("intent", "");
        if (!action.isEmpty()) {
            // For example, gotopoem:12 gives the action com.dalverex.nebesht.action.gotopoem with
            // extras action=gotoPoem and nameId=12. Any first part other than gotoapp and search
            // is sent as gotoPoem.
            String[] parts = action.split(":");
            intent = new Intent("com.dalverex.nebesht.action." + parts[0]).putExtra("from", "appWidget")
                    .putExtra("action", parts[0].equals("gotoapp") ? "gotoApp"
                            : parts[0].equals("search") ? "gotoSearch" : "gotoPoem");
            // A second part that is not a number throws NumberFormatException.
            if (parts.length > 1) intent.putExtra("nameId", Long.parseLong(parts[1]));
        }
        intent.setClassName("com.dalverex.nebesht.ferdosi", MainActivity.class.getName());
        File out = new File(System.getProperty("out", "target/run"));
        out.mkdirs();
        // Old PNGs are deleted first, so the folder holds only this run's screens.
        for (File old : out.listFiles((dir, name) -> name.endsWith(".png"))) old.delete();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        show(out, 0, "start");
        String steps = System.getProperty("steps", "").trim();
        int n = 1;
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
            perform(step);
            settle();
            // an activity of the app that the step started opens on top, as on a device
            Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only activities of the app are built; any other started activity is left unopened.
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().startsWith("com.dalverex.nebesht.")) {
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
                settle();
            }
            show(out, n++, step);
        }
    }

    /**
     * For tests: starts MainActivity from the launcher past the first run (language chosen, the
     * version news seen) and lets it copy the database and show its home screen.
     */
    static MainActivity launch(Intent intent) throws InterruptedException {
        return launchController(intent).get();
    }

    /** Like launch, keeping the controller that pauses and resumes the app as leaving it and coming back do. */
    static ActivityController<MainActivity> launchController(Intent intent) throws InterruptedException {
        android.preference.PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("appLang", "en").putBoolean("6.1", true).putBoolean("5.0", true).commit();
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("com.dalverex.nebesht.ferdosi", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and lets background work finish, a few seconds of app time at most. */
    static void settle() throws InterruptedException {
        // 30 rounds of 200 ms advance the main looper by 6 s of app time. The 30 ms real sleeps
        // give worker threads time to post their results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(30);
        }
    }

    static List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root != null && root.isShown()) roots.add(root);
        }
        // z-order: the activity's window below dialogs, dialogs below popups
        roots.sort(java.util.Comparator.comparingInt(v -> ((android.view.WindowManager.LayoutParams) v.getLayoutParams()).type));
        return roots;
    }

    static View find(String idName) {
        List<View> roots = windows();
        // Searches from the top window down, so a dialog's view wins over one with the same id
        // beneath it. The app's ids are tried before android's.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            int id = root.getResources().getIdentifier(idName, "id", "com.dalverex.nebesht.ferdosi");
            if (id == 0) id = root.getResources().getIdentifier(idName, "id", "android");
            View v = id == 0 ? null : root.findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("No visible view with id " + idName);
    }

    static void perform(String step) {
        System.out.println("== step: " + step);
        if (step.equals("back")) {
            List<View> roots = windows();
            // Sends key down and then key up to the top window, as a key press does. With no
            // visible window this throws.
            View top = roots.get(roots.size() - 1);
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (step.startsWith("tap:")) {
            find(step.substring(4)).performClick();
        } else if (step.startsWith("longtap:")) {
            find(step.substring(8)).performLongClick();
        } else if (step.startsWith("type:")) {
            // Splits at the first = only, so the text may itself contain =. Without an = the field
            // is cleared.
            String[] kv = step.substring(5).split("=", 2);
            ((TextView) find(kv[0])).setText(kv.length > 1 ? kv[1].replace('_', ' ') : "");
        } else if (step.equals("touch")) {
            // a finger tap at the middle of the top window, e.g. to go on in a guide laid over it
            List<View> roots = windows();
            View top = roots.get(roots.size() - 1);
            float x = top.getWidth() / 2f, y = top.getHeight() / 2f;
            top.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            top.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        } else if (!step.equals("wait")) {
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    static void show(File out, int n, String label) throws Exception {
        List<View> roots = windows();
        for (int w = 0; w < roots.size(); w++) {
            View root = roots.get(w);
            System.out.println("== window " + w + " after " + label + " (" + root.getWidth() + "x" + root.getHeight() + ")");
            print(root, "  ");
            // A window not yet laid out has zero size, which createBitmap cannot take, so only its
            // tree is printed.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // Files are named stepN-windowW.png, with step 0 being the start screen.
                try (FileOutputStream fos = new FileOutputStream(new File(out, "step" + n + "-window" + w + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
            }
        }
    }

    static void print(View v, String indent) {
        // GONE and INVISIBLE views are left out together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made at run time have no resource name and throw here. The line is then
                // printed without a name.
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            line.append(" \"").append(((TextView) v).getText().toString().replace('\n', '|')).append('"');
        System.out.println(line);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
