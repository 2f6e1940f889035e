package com.dalverex.nebesht.ui;

import android.os.Bundle;

import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.db.DBMain;

import java.lang.ref.WeakReference;

/**
 * Picks the poem the image maker opens with.
 */
public class ImageHelper {

    public interface SelectCallback {
        /**
         * On success error is null and result holds the poem id under "ARG_IMAGE_NAME_ID".
         */
        void onSelected(boolean success, String error, Bundle result);
    }

    /**
     * Looks up a random poem of 4 to 14 verse lines off the main thread; the callback runs on the
     * main thread afterwards.
     */
    public static void selectPoem(BaseActivity activity, SelectCallback callback) {
        new SelectTask(activity, callback).execute();
    }

    private static class SelectTask extends BackgroundTask<Void, Void, Long> {
        /**
         * Weak, so a lookup still pending does not keep a closed activity alive. An activity
         * already collected yields -1.
         */
        private final WeakReference<BaseActivity> activityRef;
        private final SelectCallback callback;

        SelectTask(BaseActivity activity, SelectCallback callback) {
            this.activityRef = new WeakReference<>(activity);
            this.callback = callback;
        }

        @Override
        protected Long doInBackground(Void... voids) {
            BaseActivity activity = activityRef.get();
            if (activity == null) return -1L;
            DBMain db = new DBMain(activity.getApplicationContext());
            // Any lookup failure becomes -1, and the database is closed either way.
            try {
                return db.getRandomPoemId();
            } catch (Exception e) {
                return -1L;
            } finally {
                db.close();
            }
        }

        @Override
        protected void onPostExecute(Long nameId) {
            if (callback == null) return;
            // Ids below 1 mean nothing was found, which covers the -1 results above. A cancelled
            // task gets onCancelled instead and never calls back.
            if (nameId == null || nameId < 1) {
                callback.onSelected(false, "No poem found", null);
                return;
            }
            Bundle result = new Bundle();
            result.putLong("ARG_IMAGE_NAME_ID", nameId);
            callback.onSelected(true, null, result);
        }
    }
}
