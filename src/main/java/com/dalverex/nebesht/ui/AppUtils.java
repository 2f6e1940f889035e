/*
 * Small static helpers for strings, views and device state: counting and filtering characters,
 * converting between ASCII, Persian and Arabic-Indic digits, formatting sizes, checking input,
 * capturing a view as a bitmap, and showing styled snackbars or the soft keyboard. Digit
 * conversion runs through the private convertDigits. toLocalDigits picks Persian or ASCII digits
 * from MainActivity.appLang, while toEnglishDigits and toPersianDigits force one form. The
 * normalize helpers build on these to bring stored and typed values into one comparable form.
 */
package com.dalverex.nebesht.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.ferdosi.R;

import java.util.Locale;

public class AppUtils {

    /**
     * Null or empty input gives 0.
     */
    public static int countChar(String str, char c) {
        int count = 0;
        if (str == null || str.isEmpty())
            return count;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c)
                count++;
        }
        return count;
    }

    /**
     * Counts non-overlapping matches because each search resumes past the last hit, so "aaaa" with
     * "aa" gives 2, not 3. An empty substr returns 0, which also keeps the index from never
     * advancing.
     */
    public static int countSubstring(String str, String substr) {
        int count = 0;
        if (str == null || str.isEmpty() || substr == null || substr.isEmpty())
            return count;
        int index = 0;
        while (index != -1) {
            index = str.indexOf(substr, index);
            if (index != -1) {
                count++;
                index += substr.length();
            }
        }
        return count;
    }

    /**
     * Returns null for a view with zero width or height, such as one not yet laid out, since
     * createBitmap rejects such sizes. The background is painted first, so transparent parts of
     * the view come out in that color.
     */
    public static Bitmap captureView(View view, int background) {
        if (view == null) return null;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width < 1 || height < 1) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * dest 1 gives Persian, 2 ASCII and 3 Arabic-Indic digits, and any other value gives null.
     * Each char is looked up by position in the two other digit sets, so Arabic '٣' at index 3
     * becomes Persian '۳' for dest 1. Chars found in neither set pass through unchanged.
     */
    private static String convertDigits(String s, byte dest) {
        if (s == null || dest < 1 || dest > 3) return null;
        if (s.equals("")) return "";
        String src = "";
        String otherSrc = "";
        String persian = "۰۱۲۳۴۵۶۷۸۹";
        //Arabic and Persian digits code ranges:
        //Arabic 0xFE70-0xFEFF, 0x0600–0x06FF
        //Looks like: 0x0660 to 0x0669 are Arabic, 0x06F0 to 0x06F9 are Persian
        String arabic = "٠١٢٣٤٥٦٧٨٩";
        String english = "0123456789";
        String glyph = "";
        switch (dest) {
            case 1: glyph = persian; src = english; otherSrc = arabic; break; //Persian
            case 2: glyph = english; src = persian; otherSrc = arabic; break; //English
            case 3: glyph = arabic; src = persian; otherSrc = english; break; //Arabic
        }
        // The output has the same length as s because each char maps to exactly one char.
        char[] chars = new char[s.length()];
        for (int i = 0 ; i < s.length(); i++) {
            char ch = s.charAt(i);
            int indexP = src.indexOf(ch);
            int indexA = otherSrc.indexOf(ch);
            if (indexP >= 0) {
                ch = glyph.charAt(indexP);
            } else if (indexA >= 0) {
                ch = glyph.charAt(indexA);
            }
            chars[i] = ch;
        }
        return new String(chars);
    }

    /**
     * Persian and Arabic digits are made ASCII first so they survive the filter, and everything
     * else is dropped, so "۱۲-۳" gives "123". Blank input gives "".
     */
    public static String digitsOnly(String s) {
        if (s == null || s.trim().isEmpty()) return "";
        s = AppUtils.toEnglishDigits(s).trim();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c))
                builder.append(c);
        }
        return builder.toString();
    }

    /**
     * content URIs ask the ContentResolver; any other URI is judged by the file extension in its
     * text, lower-cased to match MimeTypeMap's keys. Either way an unknown type gives null.
     */
    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (uri == null) return null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * From API 30 on, this reads the real metrics of the activity's display and gives 0 when the
     * activity has no display. Older versions read the default display through getMetrics, so the
     * two branches use different measuring calls.
     */
    public static int getScreenWidth(BaseActivity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Display display = activity.getDisplay();
            if (display != null) {
                display.getRealMetrics(displayMetrics);
                width = displayMetrics.widthPixels;
            } else
                width = 0;
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
        }
        return width;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * exp is the largest power of unit not above bytes: 1536 with si false gives exp 1, prefix
     * "Ki" and "1.5 KiB", while 1500 with si true gives "1.5 kB". Values below one unit print as
     * plain bytes.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * True only when parseInt accepts the whole string as a 32-bit decimal; null, blank and
     * out-of-range input give false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch(NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Whitespace-only text is rejected before the pattern runs.
     */
    public static boolean isValidEmail(CharSequence target) {
        return target != null &&
                !target.toString().trim().isEmpty() &&
                !TextUtils.isEmpty(target) &&
                android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Styles the Material snackbar with a semi-transparent black background and centered text; the
     * overload below does the same for a plain string.
     */
    public static void showSnackbar(View root, int resId, int duration) {
        Snackbar snackbar = Snackbar.make(root, root.getResources().getText(resId), duration);
        View snackView = snackbar.getView();
        snackView.setBackgroundColor(Color.parseColor("#CC000000"));
        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        textView.setLineSpacing(0.5f, 1);
        snackbar.show();
    }

    public static void showSnackbar(View root, String message, int duration) {
        Snackbar snackbar = Snackbar.make(root, message, duration);
        View snackView = snackbar.getView();
        snackView.setBackgroundColor(Color.parseColor("#CC000000"));
        TextView textView = snackView.findViewById(R.id.snackbar_text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        textView.setLineSpacing(0.5f, 1);
        snackbar.show();
    }

    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Drops every char of source that appears anywhere in filter, so ("a-b c", "- ") gives "abc".
     * A blank source gives "", and an empty filter returns source as is, untrimmed.
     */
    public static String removeChars(String source, String filter) {
        if (source == null || source.trim().isEmpty()) return "";
        if (filter == null || filter.isEmpty()) return source;
        StringBuilder builder = new StringBuilder();
        for (char ch : source.toCharArray()) {
            if (filter.indexOf(ch) == -1) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    public static String toEnglishDigits(String s) {
        return convertDigits(s, (byte)2);
    }

    /**
     * Persian digits are used only when MainActivity.appLang equals "fa" in any case; any other
     * value, null included, gives ASCII digits.
     */
    public static String toLocalDigits(int i) {
        return convertDigits(String.valueOf(i), "fa".equalsIgnoreCase(MainActivity.appLang)
                ? (byte)1 : (byte)2);
    }

    public static String toLocalDigits(long l) {
        return convertDigits(String.valueOf(l), "fa".equalsIgnoreCase(MainActivity.appLang)
                ? (byte)1 : (byte)2);
    }

    public static String toLocalDigits(String s) {
        return convertDigits(s, "fa".equalsIgnoreCase(MainActivity.appLang)
                ? (byte)1 : (byte)2);
    }

    public static String toPersianDigits(String s) {
        return convertDigits(s, (byte)1);
    }

    /**
     * Compares char by char, so a String and a StringBuilder holding the same text count as equal.
     * Two nulls are equal through a == b, while one null is not.
     */
    public static boolean contentEquals(CharSequence a, CharSequence b) {
        if (a == b) return true;
        if (a != null && b != null) {
            int length;
            if ((length = a.length()) == b.length()) {
                if (a instanceof String && b instanceof String) {
                    return a.equals(b);
                } else {
                    for (int i = 0; i < length; i++) {
                        if (a.charAt(i) != b.charAt(i)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Brings typed text to the form the poems are stored in: trimmed, Arabic yeh and kaf as the
     * Persian letters, Persian digits. Null gives "".
     */
    public static String normalizeText(String s) {
        if (s == null) return "";
        return toPersianDigits(s.trim().replace('\u064A', '\u06CC').replace('\u0643', '\u06A9'));
    }

    /**
     * A stored date in the form DateFormatter writes with Persian digits, so it compares equal
     * to today's text. Null gives "".
     */
    public static String normalizeDate(String s) {
        if (s == null) return "";
        return toPersianDigits(s.trim());
    }

    /**
     * A language code trimmed and in lower case ("fa", "en"); null gives "", meaning no language
     * was chosen yet.
     */
    public static String normalizeLang(String s) {
        if (s == null) return "";
        return s.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * An id list as "(1,5,7)": digits made ASCII, spaces and empty or non-numeric entries
     * dropped. No valid id gives "".
     */
    public static String normalizePoetIds(String s) {
        if (s == null || s.trim().isEmpty()) return "";
        StringBuilder builder = new StringBuilder();
        // Spaces and parentheses are stripped before splitting, so " (۱, 5 ,x)" yields "1", "5"
        // and "x"; "x" fails the \d+ test and the result is "(1,5)".
        for (String id : toEnglishDigits(s).replaceAll("[\\s()]", "").split(",")) {
            if (!id.isEmpty() && id.matches("\\d+"))
                builder.append(builder.length() == 0 ? "(" : ",").append(id);
        }
        return builder.length() == 0 ? "" : builder.append(")").toString();
    }

}
