package com.dalverex.nebesht.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a file against its expected SHA-256 digest, written as 64 hex digits.
 */
public class HashChecker {

    /**
     * @return true when the file's SHA-256 equals expectedHash (hex, either case).
     * @throws UncheckedIOException when the file cannot be read.
     */
    public static boolean verify(String expectedHash, File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            // %02x writes each byte as two lowercase digits, with a negative byte shown as its
            // unsigned value, e.g. -1 as ff.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            // A null expectedHash compares unequal, so the result is false.
            return hex.toString().equalsIgnoreCase(expectedHash);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
