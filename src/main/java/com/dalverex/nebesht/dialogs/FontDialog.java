/*
 * Lets the user pick the typeface and the normal or fake bold weight for image text, and previews
 * the choice on a sample verse read from DBMain. Two radio groups drive the state: each checked
 * change updates fontName or fakeBold and refreshes the preview, which reads the groups' checked
 * ids rather than the fields. onCreate checks the buttons that match the constructor values, and
 * the sample text is loaded in a later main-thread message. Select reads the groups again and
 * hands the font key and bold flag to the listener before dismissing, while Default restores the
 * initial values passed in.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.render.FontLoader;

public class FontDialog extends Dialog {
    /**
     * May be null, in which case Select only dismisses the dialog.
     */
    private final OnFontSelectedListener listener;
    private final boolean showDefault;
    /**
     * Used together with initialFakeBold by Default, and only when showDefault is true.
     */
    private final String initialFont;
    private final boolean initialFakeBold;
    private RadioGroup styleGroup;
    private RadioGroup fakeBoldGroup;
    private TextView sampleView;
    private String sampleText;
    /**
     * Font key: "vazir" and "DEFAULT" name built-in faces, and every other key is a file name
     * passed to FontLoader.loadFromFile.
     */
    private String fontName;
    private boolean fakeBold;

    public FontDialog(@NonNull Context context, String font, boolean fakeBold, boolean showDefault,
                      String initialFont, boolean initialFakeBold,
                      OnFontSelectedListener listener) {
        super(context);
        this.fontName = font;
        this.fakeBold = fakeBold;
        this.showDefault = showDefault;
        this.initialFont = initialFont;
        this.initialFakeBold = initialFakeBold;
        this.listener = listener;
    }

    private void onStyleChecked(RadioGroup group, int checkedId) {
        // An id that is not listed, such as -1 when the group is cleared, leaves fontName
        // unchanged, but the preview is still refreshed.
        if (checkedId == R.id.rb_dtf_Vazir)
            fontName = "vazir";
        else if (checkedId == R.id.rb_dtf_Nastaligh1)
            fontName = "iran_nastaliq_1.ttf";
        else if (checkedId == R.id.rb_dtf_Nastaligh2)
            fontName = "iran_nastaliq_2.ttf";
        else if (checkedId == R.id.rb_dtf_Nastaligh3)
            fontName = "miremad.ttf";
        else if (checkedId == R.id.rb_dtf_Android)
            fontName = "DEFAULT";
        else if (checkedId == R.id.rb_dtf_Google)
            fontName = "google.ttf";

        updatePreview();
    }

    private void onFakeBoldChecked(RadioGroup group, int checkedId) {
        // Any id other than the fake bold button, including -1, counts as normal weight.
        fakeBold = (checkedId == R.id.rb_dtf_FakeBold);
        updatePreview();
    }

    private void onSelectClicked(View view) {
        if (listener != null) {
            // Reads the checked ids instead of fontName and fakeBold, so the result matches what
            // the buttons show; with no style button checked the font falls back to "vazir".
            int checkedId = styleGroup.getCheckedRadioButtonId();
            String font = "vazir";
            if (checkedId == R.id.rb_dtf_Vazir)
                font = "vazir";
            else if (checkedId == R.id.rb_dtf_Nastaligh1)
                font = "iran_nastaliq_1.ttf";
            else if (checkedId == R.id.rb_dtf_Nastaligh2)
                font = "iran_nastaliq_2.ttf";
            else if (checkedId == R.id.rb_dtf_Nastaligh3)
                font = "miremad.ttf";
            else if (checkedId == R.id.rb_dtf_Android)
                font = "DEFAULT";
            else if (checkedId == R.id.rb_dtf_Google)
                font = "google.ttf";

            checkedId = fakeBoldGroup.getCheckedRadioButtonId();
            boolean fakeBold = (checkedId == R.id.rb_dtf_FakeBold);

            listener.onFontSelected(font, fakeBold);
        }
        // Dismisses whether or not a listener is set.
        dismiss();
    }

    private void onDefaultClicked(View view) {
        if (showDefault) {
            int styleId = R.id.rb_dct_ColType1;
            switch (initialFont) {
                case "vazir": styleId = R.id.rb_dtf_Vazir;      break;
                case "iran_nastaliq_1.ttf": styleId = R.id.rb_dtf_Nastaligh1;   break;
                case "iran_nastaliq_2.ttf": styleId = R.id.rb_dtf_Nastaligh2;   break;
                case "miremad.ttf": styleId = R.id.rb_dtf_Nastaligh3;   break;
                case "DEFAULT": styleId = R.id.rb_dtf_Android;  break;
                case "google.ttf": styleId = R.id.rb_dtf_Google; break;
            }
            // check fires the group's listener when the id changes, so onStyleChecked also
            // refreshes the preview. The fields are assigned directly as well, which keeps them
            // equal to the initial values even when the id was already checked.
            styleGroup.check(styleId);
            fontName = initialFont;

            fakeBoldGroup.check((initialFakeBold? R.id.rb_dtf_FakeBold: R.id.rb_dtf_Normal));
            fakeBold = initialFakeBold;
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void loadSampleText() {
        DBMain helper = new DBMain(getContext());
        // The helper is closed in finally, so the database is released even if the query throws.
        // The preview is refreshed only after a successful read.
        try {
            sampleText = helper.getImageVerseSample();
        } finally {
            helper.close();
        }
        updatePreview();
    }

    private void updatePreview() {
        // sampleText is null until loadSampleText has run, and setText(null) shows empty text.
        sampleView.setText(sampleText);

        String font;
        int styleId = styleGroup.getCheckedRadioButtonId();
        // An unchecked group (-1) or an unlisted id falls back to "vazir", the same default that
        // Select uses.
        if (styleId == R.id.rb_dtf_Vazir)
            font = "vazir";
        else if (styleId == R.id.rb_dtf_Nastaligh1)
            font = "iran_nastaliq_1.ttf";
        else if (styleId == R.id.rb_dtf_Nastaligh2)
            font = "iran_nastaliq_2.ttf";
        else if (styleId == R.id.rb_dtf_Nastaligh3)
            font = "miremad.ttf";
        else if (styleId == R.id.rb_dtf_Android)
            font = "DEFAULT";
        else if (styleId == R.id.rb_dtf_Google)
            font = "google.ttf";
        else
            font = "vazir";

        // The bold choice is passed as the style argument of setTypeface, and TextView applies
        // synthetic bolding when the face has no bold variant.
        int typefaceStyle = Typeface.NORMAL;
        int fakeBoldId = fakeBoldGroup.getCheckedRadioButtonId();
        if (fakeBoldId == R.id.rb_dtf_Normal)
            typefaceStyle = Typeface.NORMAL;
        else if (fakeBoldId == R.id.rb_dtf_FakeBold)
            typefaceStyle = Typeface.BOLD;

        // "vazir" comes from the bundled font resource, "DEFAULT" is the platform face, and any
        // other key is loaded from a file by its name.
        if (font.equalsIgnoreCase("vazir"))
            sampleView.setTypeface(FontLoader.loadFromResource(getContext().getApplicationContext(), R.font.vazir), typefaceStyle);
        else if (font.equalsIgnoreCase("DEFAULT"))
            sampleView.setTypeface(Typeface.DEFAULT, typefaceStyle);
        else
            sampleView.setTypeface(FontLoader.loadFromFile(getContext().getApplicationContext(), font), typefaceStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_text_font);
        findViewById(R.id.dialog_text_font).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        setTitle(R.string.image_font);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        sampleView = findViewById(R.id.tv_dtf_Sample);
        styleGroup = findViewById(R.id.rg_dtf_Style);
        // The listeners are registered before the initial check calls, so those calls already run
        // onStyleChecked and onFakeBoldChecked and draw the first preview.
        styleGroup.setOnCheckedChangeListener((group, checkedId) -> onStyleChecked(group, checkedId));
        fakeBoldGroup = findViewById(R.id.rg_dtf_FakeBold);
        fakeBoldGroup.setOnCheckedChangeListener((group, checkedId) -> onFakeBoldChecked(group, checkedId));

        int checkedStyleId = R.id.rb_dts_Fill;
        switch (fontName) {
            case "vazir":
                checkedStyleId = R.id.rb_dtf_Vazir;     break;
            case "iran_nastaliq_1.ttf":
                checkedStyleId = R.id.rb_dtf_Nastaligh1;    break;
            case "iran_nastaliq_2.ttf":
                checkedStyleId = R.id.rb_dtf_Nastaligh2;    break;
            case "miremad.ttf":
                checkedStyleId = R.id.rb_dtf_Nastaligh3;    break;
            case "DEFAULT":
                checkedStyleId = R.id.rb_dtf_Android;   break;
            case "google.ttf":  checkedStyleId = R.id.rb_dtf_Google; break;
        }
        styleGroup.check(checkedStyleId);

        fakeBoldGroup.check((fakeBold? R.id.rb_dtf_FakeBold: R.id.rb_dtf_Normal));

        Button button = findViewById(R.id.btn_dtf_Select);
        button.setOnClickListener(view -> onSelectClicked(view));

        button = findViewById(R.id.btn_dtf_Default);
        button.setOnClickListener(view -> onDefaultClicked(view));
        button.setVisibility((showDefault? View.VISIBLE: View.GONE));

        button = findViewById(R.id.btn_dtf_Close);
        button.setOnClickListener(view -> onCloseClicked(view));

        // Posting defers the database read until onCreate has returned, and the views are set up
        // by the time it runs.
        new Handler(Looper.getMainLooper()).post(() -> loadSampleText());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
    }

    /**
     * Receives the font key and whether fake bold was chosen.
     */
    public interface OnFontSelectedListener {
        void onFontSelected(String font, boolean fakeBold);
    }
}
