/*
 * Shows a two-button language choice and reports one string to LanguageListener per dismissal: the
 * button's code, or an empty string when the dialog closes without a button press. The chosen flag
 * links the click handler to the dismiss listener, so a button press is not followed by a second,
 * empty report.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;

// ============================================================
// First-run language choice.
// Reports "fa" or "en" from the two buttons. Closing the dialog
// any other way (back, tap outside) reports "", which the caller
// takes as no choice.
// ============================================================
public class LanguageDialog extends Dialog {

    /** Set once a button reported its language, so the dismiss listener stays silent. */
    private boolean chosen = false;
    private final LanguageListener listener;

    // ── Interface ─────────────────────────────────────────────
    public interface LanguageListener {
        void onLanguageSelected(String language);
    }

    // ── Constructor ───────────────────────────────────────────
    public LanguageDialog(Context context, LanguageListener listener) {
        super(context);
        this.listener = listener;
    }

    // ── Button handlers ───────────────────────────────────────
    private void onLanguageClicked(String language) {
        // This must be set before dismiss, because dismiss runs onDismissed, which checks it.
        chosen = true;
        if (listener != null) listener.onLanguageSelected(language);
        dismiss();
    }

    private void onDismissed() {
        // This is reached by a back press and by any dismiss not started by a button; the empty
        // string is the no-choice signal.
        if (!chosen && listener != null) listener.onLanguageSelected("");
    }

    // ── Lifecycle ─────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language);

        findViewById(R.id.dialog_language)
                .setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        setCancelable(true);
        // Taps outside do not close the dialog. Back still cancels it, and cancelling dismisses
        // it, which reports the empty string.
        setCanceledOnTouchOutside(false);
        // Installing the listener here makes every way of closing, cancel included, pass through
        // onDismissed.
        setOnDismissListener(d -> onDismissed());

        Button btnPersian = findViewById(R.id.btn_dlang_Persian);
        btnPersian.setOnClickListener(v -> onLanguageClicked("fa"));

        Button btnEnglish = findViewById(R.id.btn_dlang_English);
        btnEnglish.setOnClickListener(v -> onLanguageClicked("en"));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}
