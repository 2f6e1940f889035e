/*
 * Checks the local database off the main thread and reacts to the outcome. VerifyTask opens DBMain
 * with the application context, runs verifyData and closes it, turning any Exception into an empty
 * result. On the main thread, a result equal to VERIFY_OK (ignoring case) is reported as
 * DC_VERIFY_OK. Anything else clears the stored dbVersion preference, reports DC_DB_RESET and
 * shows a non-cancelable dialog whose only button finishes the activity. The activity is held
 * weakly, and each helper re-checks that it still exists and is not finishing before using it.
 */
package com.dalverex.nebesht.db;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.lang.ref.WeakReference;

public class DbVerifier {

    public interface VerifyListener {
        void onVerifyResult(String result);
    }

    /**
     * Any exception from the check becomes an empty result, which onPostExecute treats as a failed
     * verification.
     */
    public static class VerifyTask extends BackgroundTask<Void, Void, String> {

        /**
         * Held weakly so a running task does not keep the activity alive; every read of it may
         * return null.
         */
        private final WeakReference<BaseActivity> activityRef;
        private final VerifyListener listener;

        public VerifyTask(final BaseActivity activity, final VerifyListener listener) {
            activityRef = new WeakReference<>(activity);
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... voids) {

            BaseActivity activity = activityRef.get();
            Context context = activity == null ? null : activity.getApplicationContext();

            if (context != null) {
                try {
                    DBMain dbMain = new DBMain(context);
                    String result;
                    // On failure the database is closed before rethrowing, and errors from close
                    // are swallowed so the first exception wins. An Error still escapes, since the
                    // outer catch takes only Exception.
                    try {
                        result = dbMain.verifyData();
                    } catch (Throwable e) {
                        try {
                            dbMain.close();
                        } catch (Throwable ignored) {
                        }
                        throw e;
                    }
                    dbMain.close();
                    return result;
                } catch (Exception ignored) {
                    return "";
                }
            }

            // Reached when the activity was already collected, which is treated like a failed
            // check.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            // A null result also fails this test and takes the reset branch.
            if ("VERIFY_OK".equalsIgnoreCase(result)) {

                if (listener != null)
                    listener.onVerifyResult("DC_VERIFY_OK");
            } else {

                // The preference is cleared before the listener hears DC_DB_RESET, and the
                // listener is told even if clearing was skipped.
                boolean dbVersionRemoved = clearDbVersion(activityRef.get());

                if (listener != null)
                    listener.onVerifyResult("DC_DB_RESET");

                showVerifyDialog(activityRef.get(), dbVersionRemoved);
            }
        }
    }

    private static boolean clearDbVersion(final BaseActivity activity) {

        if (activity == null || activity.isFinishing())
            return false;

        // isDestroyed exists only from API 17, so older devices rely on the isFinishing check
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
            return false;

        Context context = activity.getApplicationContext();

        if (context != null) {

            // apply() writes in the background, so true means the removal was queued, not that it
            // reached storage.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("dbVersion").apply();

            return true;
        }

        return false;
    }

    private static void showVerifyDialog(final BaseActivity activity, final boolean dbVersionRemoved) {

        if (activity == null || activity.isFinishing())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
            return;

        MainActivity.applyDialogBackground(activity);

        // The two dialogs differ only in their message, which is picked by whether the preference
        // was cleared.
        if (dbVersionRemoved) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.msg_db_verify_cap)
                    .setMessage(activity.getString(R.string.msg_db_verify_reset))
                    .setCancelable(false)
                    .setNegativeButton(R.string.mnu_exit, (dialog, which) -> activity.finish())
                    .show();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.msg_db_verify_cap)
                    .setMessage(activity.getString(R.string.msg_db_verify_check))
                    .setCancelable(false)
                    .setNegativeButton(R.string.mnu_exit, (dialog, which) -> activity.finish())
                    .show();
        }
    }
}
