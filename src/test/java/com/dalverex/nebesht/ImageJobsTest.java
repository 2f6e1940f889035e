/*
 * Drives the image maker screen end to end under Robolectric with native graphics, so the preview
 * is really drawn and its pixels can be compared. Each test starts ImageActivity with an intent
 * that carries a poem id and an optional text. It then performs AppRunner steps and checks three
 * things: the preview bitmap, the shared preference each setting is kept under, and the bytes that
 * save and share produce. open prepares the preferences and the database before start builds the
 * activity, and start waits for the first render. change snapshots the preview before its steps
 * and asserts the new image differs, so each setting check proves both a re-render and a stored
 * value.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ferdosi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Image maker jobs J62-J72: open, preview, each style setting, file format, save and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageJobsTest {

    /**
     * Default preferences of the application under test; every stored-setting assertion reads
     * them, and within one test they keep whatever earlier steps wrote.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The image maker as the lines page opens it, with the database in place as after the first start. */
    private static ImageActivity open(String text, boolean firstVisit) throws Exception {
        // commit writes synchronously, so the language and first-visit flag are stored before the
        // activity reads them; j63 opens with firstVisit true and then ticks the sheet's
        // don't-show box.
        prefs().edit().putString("appLang", "en").putBoolean("imageFirstInfo", firstVisit).commit();
        // The database is prepared before the activity is built, as it would be after the app's
        // first start, so the poem id passed below can be opened.
        new DBMain(RuntimeEnvironment.getApplication()).ensureDatabase(null);
        // An empty ARG_TEXT is what the lines page sends for the whole poem (j62 asserts this), so
        // "" here means the full poem 101.
        return start(new Intent().putExtra("ARG_NAME_ID", 101L).putExtra("ARG_TEXT", text));
    }

    private static ImageActivity start(Intent intent) throws Exception {
        // An explicit component lets the same helper start intents captured from other screens,
        // such as those MainActivity fires in j62.
        intent.setClassName(RuntimeEnvironment.getApplication(), ImageActivity.class.getName());
        ImageActivity a = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        AppRunner.settle();
        // Only a poem intent produces a preview; the intent without a poem in j62 ends in an error
        // dialog, and waiting for the size label there would fail.
        if (intent.hasExtra("ARG_NAME_ID")) rendered(a);
        return a;
    }

    /** Settles until done, as long as background work needs on a slow machine. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 20 settles; the final assertion turns a condition that never came true into a test
        // failure instead of a silent return.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) AppRunner.settle();
        assertTrue(done.getAsBoolean());
    }

    private static void rendered(Activity a) throws InterruptedException {
        // The size label is filled only once a render has finished, so a non-empty text is the
        // sign the preview is ready.
        await(() -> ((TextView) a.findViewById(R.id.tv_ia_BitmapSize)).getText().length() > 0);
    }

    private static Bitmap shown(Activity a) {
        // The cast assumes the preview ImageView holds a BitmapDrawable; its bitmap is the image
        // the tests compare and save.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_ia_Preview)).getDrawable()).getBitmap();
    }

    private static String text(String id) {
        return ((TextView) AppRunner.find(id)).getText().toString();
    }

    private static String message() {
        // Reads the message text of whichever dialog opened last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** AppRunner steps, and "sb_ID=N" slides a seek bar by touch; each followed by a settle. */
    private static void run(String... steps) throws Exception {
        for (String s : steps) {
            // A step such as "sb_dcp_Red=255" splits into the view id sb_dcp_Red and progress 255;
            // seek bars are moved by touch so the change arrives as a user change.
            if (s.startsWith("sb_")) slide((SeekBar) AppRunner.find(s.split("=")[0]), Integer.parseInt(s.split("=")[1]));
            else AppRunner.perform(s);
            AppRunner.settle();
        }
    }

    /** Runs the steps, then asserts the preview was drawn anew. */
    private static Bitmap change(Activity a, String... steps) throws Exception {
        // A copy freezes the pixels before the steps, so the comparison still holds if the same
        // Bitmap object is drawn into again.
        Bitmap before = shown(a).copy(Bitmap.Config.ARGB_8888, false);
        run(steps);
        rendered(a);
        Bitmap after = shown(a);
        // The joined steps are the failure message, naming the setting that left the image
        // unchanged.
        assertFalse(String.join(" ", steps), after.sameAs(before));
        return after;
    }

    /** The image maker with one settings section opened by tapping its caption. */
    private static ImageActivity section(String cap) throws Exception {
        ImageActivity a = open("", false);
        run("tap:" + cap);
        return a;
    }

    /** Picks pure red in the colour dialog of the label; the value is kept under key. */
    private static Bitmap red(Activity a, String label, String key) throws Exception {
        // Full red, zero green and blue give opaque red, 0xFFFF0000, which must be both drawn and
        // stored under key.
        Bitmap b = change(a, "tap:" + label, "sb_dcp_Red=255", "sb_dcp_Green=0", "sb_dcp_Blue=0", "tap:btn_dcp_Select");
        assertEquals(0xFFFF0000, prefs().getInt(key, 0));
        return b;
    }

    /** Turning a section's switch off re-renders and is kept. */
    private static Bitmap off(Activity a, String name) throws Exception {
        Bitmap b = change(a, "tap:sw_ia_Settings" + name);
        // Keys spell "Verse" as "Vere", so off(a, "VerseLine") checks imageSettingVereLine while
        // the switch id keeps sw_ia_SettingsVerseLine; the default true makes a missing key fail.
        assertFalse(prefs().getBoolean("imageSetting" + name.replace("Verse", "Vere"), true));
        return b;
    }

    private static void slide(SeekBar bar, int progress) {
        // x is the left padding plus the progress fraction of the track width; for example, a
        // width of 400, paddings of 20 and progress 255 of max 255 give x = 20 + 360 = 380, the
        // right end of the track.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * (float) progress / bar.getMax();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, are a tap on the track; the assertion
        // afterwards catches a touch that lands on a neighbouring value.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        assertEquals(progress, bar.getProgress());
    }

    private static int count(Bitmap b, int color) {
        // Reads every pixel into one array; only exact ARGB matches count, so blended edge pixels
        // of a different shade are left out.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int p : px) if (p == color) n++;
        return n;
    }

    private static void assertImageFile(byte[] bytes, boolean png, Bitmap rendered) {
        // Checks the start of the file against the PNG signature (four bytes) or the JPEG start
        // marker (three bytes), depending on the expected format.
        assertArrayEquals(png ? new byte[]{(byte) 0x89, 'P', 'N', 'G'} : new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF},
                java.util.Arrays.copyOf(bytes, png ? 4 : 3));
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(rendered.getWidth(), decoded.getWidth());
        assertEquals(rendered.getHeight(), decoded.getHeight());
        // Only PNG is compared pixel by pixel, since JPEG is lossy; for JPEG, matching dimensions
        // are all that is checked.
        if (png) assertTrue(decoded.sameAs(rendered));
    }


    @Test
    public void j62_fromPoemWholeOrSelectedLinesAndFromReaderHint() throws Exception {
        // With the floating toolbar sheet marked as seen, the first dialog in the reader is the
        // image maker hint, which is answered below.
        prefs().edit().putBoolean("floatToolbarInfo", false).commit();
        MainActivity m = AppRunner.launch(null);
        run("tap:ll_fs_Poets");
        ((ViewGroup) AppRunner.find("rv_fp_Poets")).getChildAt(3).performClick();
        AppRunner.settle();
        ((ViewGroup) AppRunner.find("rv_fn_Names")).getChildAt(0).performClick();
        AppRunner.settle();
        // the reader's hint: "Yes" opens the image maker on a poem ImageHelper picks
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The image maker is started asynchronously after the dialog click, so the test waits for
        // the started intent.
        await(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent picked = shadowOf(m).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), picked.getComponent().getClassName());
        assertTrue(picked.getLongExtra("ARG_NAME_ID", -1) > 0);
        assertEquals("imageCreatorSeen", picked.getStringExtra("ARG_TEXT"));

        AppRunner.perform("tap:ib_fl_Image");
        Intent whole = shadowOf(m).getNextStartedActivity();
        assertEquals("", whole.getStringExtra("ARG_TEXT"));
        TextView lines = (TextView) AppRunner.find("tv_fl_Lines");
        String all = lines.getText().toString();
        // Selecting from the first "ساقی" to the end makes the image button send only that
        // selected part as ARG_TEXT.
        Selection.setSelection((Spannable) lines.getText(), all.indexOf("ساقی"), all.length());
        AppRunner.perform("tap:ib_fl_Image");
        Intent selected = shadowOf(m).getNextStartedActivity();
        assertEquals(all.substring(all.indexOf("ساقی")), selected.getStringExtra("ARG_TEXT"));
        // Rendering the selection must give a shorter image than the whole poem, so the text
        // really reaches the renderer.
        int wholeHeight = shown(start(whole)).getHeight();
        assertTrue(shown(start(selected)).getHeight() < wholeHeight);
    }

    @Test
    public void j62_newsDialogImageButtonOpensAPickedPoem() throws Exception {
        prefs().edit().putString("appLang", "en").commit();
        // A launcher intent makes MainActivity show its news dialog, whose positive button is
        // labelled with the image string.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AppRunner.settle();
        AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(m.getString(R.string.image), news.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(m).peekNextStartedActivity() != null);
        ImageActivity a = start(shadowOf(m).getNextStartedActivity());
        // Opening the image maker from the news dialog sets imageCreatorSeen.
        assertTrue(prefs().getBoolean("imageCreatorSeen", false));
        // The size label begins with "(" followed by the preview width and "x", showing the picked
        // poem rendered.
        assertTrue(text("tv_ia_BitmapSize").startsWith("(" + shown(a).getWidth() + "x"));
    }

    @Test
    public void j62_withoutPoemShowsItsOwnErrorAndCloses() throws Exception {
        // No ARG_NAME_ID, so start skips the render wait and the activity answers with its own
        // error dialog.
        ImageActivity a = start(new Intent());
        assertEquals(a.getString(R.string.msg_image_no_input), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.settle();
        // Confirming the error dialog finishes the activity.
        assertTrue(a.isFinishing());
    }


    @Test
    public void j63_previewZoomFullscreenSizeInfoAndInfoSheet() throws Exception {
        ImageActivity a = open("", true);
        run("tap:cb_sif_DontShow");
        assertFalse(prefs().getBoolean("imageFirstInfo", true));
        Bitmap b = shown(a);
        // A pixel near the corner holds the default background colour before any setting is
        // changed.
        assertEquals(-1645341, b.getPixel(2, 2));
        String size = text("tv_ia_BitmapSize");
        assertTrue(size, size.startsWith("(" + b.getWidth() + "x" + b.getHeight() + " ~ "));

        // Each zoom step is 10 percent: two steps in give 120%, and one step out returns to 110%.
        run("tap:ib_ia_ZoomIn", "tap:ib_ia_ZoomIn");
        assertEquals("120%", text("tv_ia_Zoom"));
        run("tap:ib_ia_ZoomOut");
        assertEquals("110%", text("tv_ia_Zoom"));

        run("tap:ib_ia_FullScreen");
        assertEquals(View.GONE, a.findViewById(R.id.ll_ia_SettingsAll).getVisibility());
        run("tap:ib_ia_FullScreenBack");
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_ia_SettingsAll).getVisibility());
        // Leaving full screen shows the settings again and resets zoom to 100%.
        assertEquals("100%", text("tv_ia_Zoom"));

        run("tap:tv_ia_BitmapSize");
        // Tapping the size label shows the info message followed by the same size text.
        assertEquals(a.getString(R.string.msg_image_info) + "\n" + size, message());
    }

    @Test
    public void j63_singleHalfLineFlowsWithoutLayoutChoice() throws Exception {
        ImageActivity a = open("که عشق آسان نمود اول ولی افتاد مشکل\u200cها", false);
        // A single half line has no couplet layout to choose, so the layout control is disabled.
        assertFalse(a.findViewById(R.id.tv_ia_ColType).isEnabled());
    }


    @Test
    public void j64_generalSettings() throws Exception {
        ImageActivity a = section("fl_ia_SettingsGeneralCap");
        change(a, "tap:tv_ia_Font", "tap:rb_dtf_Vazir", "tap:rb_dtf_FakeBold", "tap:btn_dtf_Select");
        assertEquals("vazir", prefs().getString("imageTextFont", ""));
        assertTrue(prefs().getBoolean("imageFakeBold", false));
        change(a, "tap:tv_ia_TextSize", "sb_dts_Size=22", "tap:btn_dts_Select");
        // The size dialog stores progress plus 8: slider 22 gives 30 (j67 shows the same, 40
        // giving 48).
        assertEquals(30f, prefs().getFloat("imageTextSize", 0), 0);
        red(a, "tv_ia_TextColor", "imageTextColor");
        Bitmap b = change(a, "tap:tv_ia_BgColor", "sb_dcp_Red=0", "sb_dcp_Green=0", "sb_dcp_Blue=255", "tap:btn_dcp_Select");
        // The corner pixel now shows the new blue background, 0xFF0000FF.
        assertEquals(0xFF0000FF, b.getPixel(2, 2));
        int height = b.getHeight(), width = b.getWidth();
        b = change(a, "tap:tv_ia_ImageMargin", "sb_dm_Top=150", "tap:btn_dm_Select");
        // A top margin of 150 adds 84 pixels to the image height; the width is kept for the layout
        // check below.
        assertEquals(height + 84, b.getHeight());
        assertEquals(150, prefs().getInt("imageMarginTop", 0));
        // layout 4: both halves on one row, 2.2 times the widest line against 1.1 times for layout 1
        b = change(a, "tap:tv_ia_ColType", "tap:rb_dct_ColType4", "tap:btn_dct_Select");
        assertEquals(4, prefs().getInt("imageColType", 0));
        // Subtracting the same constant from both widths leaves the text part, whose ratio should
        // be 2.2 / 1.1 = 2.0, allowed within 0.02.
        assertEquals(2.0, (b.getWidth() - 132) / (double) (width - 132), 0.02);
        int filled = count(shown(a), 0xFFFF0000);
        // The outline-only style draws far fewer solid red pixels than filled text, so under half
        // the earlier count.
        assertTrue(count(change(a, "tap:tv_ia_Style", "tap:rb_dts_Stroke", "tap:btn_dts_Select"), 0xFFFF0000) < filled / 2);
        assertEquals(2, prefs().getInt("imageTextStyle", 0));
        change(a, "tap:tv_ia_NumSpace", "sb_dns_NumSpace=4", "tap:btn_dns_Select");
        assertEquals(4, prefs().getInt("imageNumSpace", 0));
        change(a, "tap:tv_ia_LineSpacing", "sb_dsl_Value=40", "tap:btn_dsl_Select");
        // Line spacing slider 40 is stored as 2.5.
        assertEquals(2.5f, prefs().getFloat("imageLineSpace", 0), 0.001);
        change(a, "tap:tv_ia_VerseSpacing", "sb_dls_Space=60", "tap:btn_dls_Select");
        assertEquals(60f, prefs().getFloat("imageVerseSpace", 0), 0);
        // A fresh activity reads every stored setting and must draw exactly the same image as the
        // edited one.
        assertTrue(shown(open("", false)).sameAs(shown(a)));
    }

    @Test
    public void j65_textStroke() throws Exception {
        ImageActivity a = section("fl_ia_SettingsStrokeCap");
        // Stroke width slider 8 is stored as 8.
        change(a, "tap:tv_ia_StrokeWidth", "sb_dsl_Value=8", "tap:btn_dsl_Select");
        assertEquals(8f, prefs().getFloat("imageStrokeWidth", 0), 0);
        red(a, "tv_ia_StrokeColor", "imageStrokeColor");
        // The stroke section switch turns off, re-renders and is stored as false.
        off(a, "Stroke");
    }

    @Test
    public void j66_textShadow() throws Exception {
        ImageActivity a = section("fl_ia_SettingsShadowCap");
        change(a, "tap:tv_ia_ShadowRadius", "sb_dsl_Value=20", "tap:btn_dsl_Select");
        assertEquals(20f, prefs().getFloat("imageShadowRadius", 0), 0);
        change(a, "tap:tv_ia_ShadowYOffset", "sb_dso_X=40", "sb_dso_Y=0", "tap:btn_dso_Select");
        // The offset sliders store progress minus 20: X at 40 gives 20, and Y at 0 gives -20.
        assertEquals(20f, prefs().getFloat("imageShadowOffsetX", 0), 0);
        assertEquals(-20f, prefs().getFloat("imageShadowOffsetY", 0), 0);
        red(a, "tv_ia_ShadowColor", "imageShadowColor");
        off(a, "Shadow");
    }

    @Test
    public void j67_titleCaption() throws Exception {
        ImageActivity a = section("fl_ia_SettingsTitleCap");
        int height = shown(a).getHeight();
        // A larger title size makes the image taller than before.
        assertTrue(change(a, "tap:tv_ia_TitleSize", "sb_dts_Size=40", "tap:btn_dts_Select").getHeight() > height);
        assertEquals(48f, prefs().getFloat("imageTitleSize", 0), 0);
        red(a, "tv_ia_TitleColor", "imageTitleColor");
        // With the title turned off, the image is shorter than at the start, before the title was
        // enlarged.
        assertTrue(off(a, "Title").getHeight() < height);
    }

    @Test
    public void j68_border() throws Exception {
        ImageActivity a = section("fl_ia_SettingsBorderCap");
        red(a, "tv_ia_BorderColor", "imageBorderColor");
        Bitmap b = change(a, "tap:tv_ia_BorderOptions", "sb_dib_Width=20", "sb_dib_Space=0", "sb_dib_Radius=0", "tap:btn_dib_Select");
        // Pixel x = 10 at mid-height lies inside a 20-wide border with no space or rounding, so it
        // must be the red border colour.
        assertEquals(0xFFFF0000, b.getPixel(10, b.getHeight() / 2));
        assertEquals(20f, prefs().getFloat("imageBorderWidth", 0), 0);
        // The default -1 makes a missing key fail instead of passing as 0.
        assertEquals(0f, prefs().getFloat("imageBorderSpace", -1), 0);
        off(a, "Border");
    }

    @Test
    public void j69_verseDivider() throws Exception {
        ImageActivity a = section("fl_ia_SettingsVerseLineCap");
        change(a, "tap:tv_ia_VerseLineWidth", "sb_dsl_Value=10", "tap:btn_dsl_Select");
        assertEquals(10f, prefs().getFloat("imageVereLineWidth", 0), 0);
        red(a, "tv_ia_VerseLineColor", "imageVereLineColor");
        off(a, "VerseLine");
    }


    /** Save, answering the create-document picker with a file; returns the bytes written there. */
    private static byte[] save(ImageActivity a, String ext) throws Exception {
        // Save first asks for a place through the create-document picker, which the shadow records
        // as a start for result.
        AppRunner.perform("tap:btn_ia_Save");
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(115, request.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        // The suggested file name carries a timestamp and the extension of the chosen format.
        assertTrue(request.intent.getStringExtra(Intent.EXTRA_TITLE)
                .matches("Nebesht_\\d{4}_\\d\\d_\\d\\d-\\d\\d_\\d\\d_\\d\\d\\." + ext));
        File file = new File(a.getCacheDir(), "saved." + ext);
        // Answers the picker with a file URI in the cache directory, so the written bytes can be
        // read back.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // A short idle rather than a full settle keeps the success snackbar on screen long enough
        // to read it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(a.getString(R.string.msg_image_task_success), text("snackbar_text"));
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void j70_pngFormatIsKeptAndUsedForTheSavedFile() throws Exception {
        ImageActivity a = open("", false);
        Bitmap before = shown(a);
        run("tap:ib_ia_FileFormat", "tap:rb_dif_Png", "tap:btn_dif_Select");
        // Choosing PNG stores format 1.
        assertEquals(1, prefs().getInt("imageFileFormat", 0));
        // Changing only the file format keeps the very same preview bitmap, with no re-render.
        assertSame(before, shown(a));
        assertImageFile(save(a, "png"), true, shown(a));
    }

    @Test
    public void j71_saveAsJpegThroughCreateDocument() throws Exception {
        ImageActivity a = open("", false);
        // Without a stored format, saving produces a JPEG file.
        assertImageFile(save(a, "jpg"), false, shown(a));
    }

    @Test
    public void j72_shareThroughFileProvider() throws Exception {
        ImageActivity a = open("", false);
        AppRunner.perform("tap:btn_ia_Share");
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Share starts a chooser that wraps the actual send intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant flag lets the receiving app open the shared content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.nebesht.ferdosi.provider", uri.getAuthority());
        assertEquals("image/jpeg", send.getType());
        // Reading the URI back through the content resolver proves the shared file holds the JPEG
        // of the current preview.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertImageFile(in.readAllBytes(), false, shown(a));
        }
    }
}
