package com.dalverex.nebesht.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Copies a database shipped in the assets into the app's databases folder.
 */
public class DatabaseCopier {

    public interface CopyProgressListener {
        /** @param percent 0 to 100 */
        void onProgress(int percent);
    }

    /**
     * Copies assets/assetName to destDir + assetName, reporting each new whole percent.
     *
     * @param destDir the target folder, ending with a separator.
     * @throws UncheckedIOException when the asset cannot be read or the file written.
     */
    public static void copyDatabase(Context context, String assetName, String destDir, CopyProgressListener listener) {
        // The mkdirs result is ignored. A folder that cannot be made shows up as FileOutputStream
        // failing, which becomes an UncheckedIOException.
        new File(destDir).mkdirs();
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(destDir + assetName)) {
            // available() gives the whole uncompressed length of an asset stream before reading.
            long total = in.available();
            long done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                // For example, 50,000 of 200,000 bytes gives 25. min keeps the value at 100 if
                // more bytes arrive than available reported, and a zero total keeps it at 0.
                int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                if (percent != lastPercent && listener != null) {
                    lastPercent = percent;
                    listener.onProgress(percent);
                }
            }
            // Guarantees a final 100, also for an empty asset or a zero total.
            if (lastPercent != 100 && listener != null) listener.onProgress(100);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
