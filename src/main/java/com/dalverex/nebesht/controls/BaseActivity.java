package com.dalverex.nebesht.controls;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.ui.LanguageHelper;
import com.dalverex.nebesht.ui.SessionCounter;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Base of every activity. It applies the stored language, counts the launch, installs the crash
 * handler once, and records the last lifecycle step of each screen in the preferences
 * "lastActivityCreate" ... "lastActivityDestroy", which the bug report reads.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Until setScreenName is called, the records carry the runtime class's simple name.
     */
    private String screenName = getClass().getSimpleName();

    /**
     * Called before super.onCreate, so the name is there for the create record.
     */
    public void setScreenName(String name) {
        screenName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler goes first, so a crash in the later setup steps is still logged.
        CrashHandler.install(getApplicationContext());
        SessionCounter.startSession(this);
        LanguageHelper.applyLocale(this);
        super.onCreate(savedInstanceState);
        // After super, so the name set before onCreate is the one stored.
        record("lastActivityCreate");
    }

    @Override
    protected void onStart() {
        super.onStart();
        record("lastActivityStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        record("lastActivityResume");
    }

    @Override
    protected void onPause() {
        // On the way down the record is written before super.
        record("lastActivityPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        record("lastActivityStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        record("lastActivityDestroy");
        super.onDestroy();
    }

    private void record(String key) {
        // apply writes in the background. Each key holds only the latest screen.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString(key, screenName)
                .apply();
    }

    /**
     * On an uncaught exception writes the stack trace to the internal file "last_error.log" and
     * sets the boolean preference "lastError", which the next start turns into the bug report
     * prompt. Then hands the exception to the handler that was there before.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Not final, so that install can swap in a newer context.
         */
        private Context context;
        private final Thread.UncaughtExceptionHandler previous;

        private CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
            this.context = context;
            this.previous = previous;
        }

        /**
         * Installs once; a later call only hands over the newest application context.
         */
        static synchronized void install(Context context) {
            Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
            // A second install therefore never wraps the handler in itself.
            if (current instanceof CrashHandler)
                ((CrashHandler) current).context = context;
            else
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context, current));
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            // MODE_PRIVATE overwrites the file, so only the latest crash is kept.
            try (FileOutputStream fos = context.openFileOutput("last_error.log", Context.MODE_PRIVATE);
                 PrintWriter writer = new PrintWriter(fos)) {
                writer.println("Thread: " + thread.getName());
                error.printStackTrace(writer);
            } catch (Exception ignored) {
            }
            // commit, not apply: the process is about to die.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("lastError", true)
                    .commit();
            // With no earlier handler, the exception goes no further than this.
            if (previous != null)
                previous.uncaughtException(thread, error);
        }
    }
}
