/*
 * Collects an error description plus a name and an email, then sends them through
 * BugReportService.ErrorReportRequest together with the title and numeric user id given to the
 * constructor. Send validates the input first. It then disables the form and shows a progress bar
 * until the request's callback reaches onReportResult, which shows a success, not-connected or
 * failure alert and re-enables the form. An empty email opens a confirmation alert. Choosing to
 * skip there sets emailSkipped and clicks Send again, so validation accepts the empty email once.
 * Name and email are saved after validation and pre-filled on the next open through static helpers
 * on BugReportDialog.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BugReportService;

// ============================================================
// Bug/error report dialog.
// Collects a description, name and email and sends them together
// with the given title and id via BugReportService.
// ============================================================
public class ErrorReportDialog extends Dialog {

    /**
     * Cleared by validateInput on the next pass that accepts an empty email, so each skip covers
     * exactly one send.
     */
    private boolean emailSkipped = false;  // Set true when user accepts "continue without email".
    private TextInputEditText descriptionInput, nameInput, emailInput;
    private ProgressBar  progressBar;
    private RelativeLayout rootLayout;
    private LinearLayout   controlsLayout;
    private Button         sendButton, closeButton;
    private final String title;
    /**
     * Must be at least 1, or validateInput refuses to send.
     */
    private final long   userId;

    public ErrorReportDialog(Context context, long userId, String title) {
        super(context);
        this.title  = title;
        this.userId = userId;
    }


    // ── Helpers ───────────────────────────────────────────────
    private String readText(EditText field) {
        // Null text counts as empty and whitespace is trimmed, so "  " is empty and padded values
        // are sent trimmed.
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    // ── Server callback ───────────────────────────────────────
    private void onReportResult(String result) {
        // Matching ignores case. Any other result, including null, is shown as the failure
        // message.
        if ("NOT_CONNECTED".equalsIgnoreCase(result)) {
            showNotConnected();
        } else if ("SUCCESS".equalsIgnoreCase(result)) {
            showSuccess();
        } else {
            showFailure(result);
        }
        // Runs on every outcome so the user can retry or close.
        setFormEnabled(true);
    }

    // ── Button handlers ───────────────────────────────────────
    private void onSendClicked(View v) {
        // On failure validateInput has already shown a snackbar or the email alert, and nothing is
        // sent.
        if (!validateInput()) return;
        // The form is disabled before the request starts, so Send cannot be tapped again while
        // this send is pending.
        setFormEnabled(false);
        // The request object is not kept; the lambda is its only link back to this dialog. The
        // fixed string arguments are passed unchanged on every send.
        new BugReportService.ErrorReportRequest(
                MainActivity.appName, "6.1",
                "69691", getContext().getPackageName(),
                "1", title, String.valueOf(userId),
                readText(descriptionInput), readText(nameInput), readText(emailInput),
                result -> onReportResult(result));
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    // ── Email confirm dialog ──────────────────────────────────
    private void onSkipEmail(android.content.DialogInterface d, int w) {
        // The flag must be set before Send is re-clicked so that validateInput accepts the empty
        // email on that pass.
        emailSkipped = true;
        d.dismiss();
        // callOnClick runs onSendClicked again, which repeats every validation check from the
        // start.
        sendButton.callOnClick();
    }

    private void onAddEmail(android.content.DialogInterface d, int w) {
        // emailSkipped stays false, so if the email is still empty the next Send asks again.
        emailInput.requestFocus();
        d.dismiss();
    }

    // ── Success dialog ────────────────────────────────────────
    private void onSuccessClosed(android.content.DialogInterface d, int w) {
        dismiss();
        this.dismiss();
    }

    // ── UI helpers ────────────────────────────────────────────
    private void confirmEmail() {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.msg_warning);
        b.setMessage(R.string.bug_msg_email_request);
        b.setNegativeButton(R.string.msg_not_interested, (d, w) -> onSkipEmail(d, w));
        b.setPositiveButton(R.string.msg_add_email, (d, w) -> onAddEmail(d, w));
        // Not cancelable, so the user has to choose one of the two buttons.
        b.setCancelable(false);
        // If show throws, no alert appears and nothing is sent until Send is pressed again.
        try { b.show(); } catch (Exception ignored) {}
    }

    private void showMessage(int messageRes) {
        // The snackbar is anchored to this dialog's own content view.
        AppUtils.showSnackbar(findViewById(android.R.id.content),
                getContext().getString(messageRes), Snackbar.LENGTH_LONG);
    }

    private void showFailure(String error) {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.bug_msg_send_failed);
        b.setMessage(error);
        // With no listener, Close only dismisses the alert and leaves the form open for a retry.
        b.setNeutralButton(R.string.msg_close, null);
        b.setCancelable(true);
        try { b.show(); } catch (Exception ignored) {}
    }

    private void showNotConnected() {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.msg_error);
        b.setMessage(R.string.bug_msg_not_connected);
        b.setNeutralButton(R.string.msg_close, null);
        b.setCancelable(true);
        try { b.show(); } catch (Exception ignored) {}
    }

    private void showSuccess() {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.bug_msg_send_success);
        b.setMessage(R.string.bug_msg_send_success_thanks);
        // Closing the success alert also closes the report dialog.
        b.setNeutralButton(R.string.msg_close, (d, w) -> onSuccessClosed(d, w));
        b.setCancelable(true);
        try { b.show(); } catch (Exception ignored) {}
    }

    private boolean validateInput() {
        // Checks run in this order and stop at the first failure: user id, title, description,
        // then email.
        if (this.userId < 1) {
            showMessage(R.string.error_msg_error_no_name_id);
            return false;
        }
        if (this.title == null || this.title.trim().isEmpty()) {
            showMessage(R.string.error_msg_error_no_title);
            return false;
        }
        String description = readText(descriptionInput);
        // After trimming, the description needs at least four characters and a space. For example,
        // "crash" fails because it has no space, while "app crash" passes.
        if (description.isEmpty() || description.length() < 4 || !description.contains(" ")) {
            descriptionInput.requestFocus();
            showMessage(R.string.error_msg_error_no_desc);
            return false;
        }
        String email = readText(emailInput);
        if (email.isEmpty()) {
            // Path for an empty email: the first Send shows confirmEmail and returns false. After
            // "not interested" the flag is true, so this pass clears it and returns true. This
            // early return also skips saving the name.
            if (emailSkipped) { emailSkipped = false; return true; }
            confirmEmail();
            return false;
        }
        // The rules for a valid email belong to AppUtils.isValidEmail.
        if (!AppUtils.isValidEmail(email)) {
            emailInput.requestFocus();
            showMessage(R.string.bug_msg_error_email);
            return false;
        }
        // Remember name and email for next time.
        BugReportDialog.saveUserName(getContext().getApplicationContext(), readText(nameInput));
        BugReportDialog.saveUserEmail(getContext().getApplicationContext(), readText(emailInput));
        return true;
    }

    private void setFormEnabled(boolean enabled) {
        // The progress bar is visible exactly while the form is disabled.
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        rootLayout.setEnabled(enabled);
        descriptionInput.setEnabled(enabled);
        nameInput.setEnabled(enabled);
        emailInput.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        controlsLayout.setEnabled(enabled);
        // Controls are dimmed to half opacity while a send is pending.
        controlsLayout.setAlpha(enabled ? 1f : 0.5f);
    }

    // ── Lifecycle ─────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_error_report);

        findViewById(R.id.dialog_error_report)
                .setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        if (getWindow() != null) {
            // The report form fills the whole screen.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        setTitle(R.string.mnu_error_report);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        rootLayout     = findViewById(R.id.dialog_error_report);
        controlsLayout = findViewById(R.id.ll_der_Controls);
        progressBar    = findViewById(R.id.pb_der_Wait);
        descriptionInput   = findViewById(R.id.tiet_der_ErrorDesc);
        nameInput          = findViewById(R.id.tiet_der_UserName);
        emailInput         = findViewById(R.id.tiet_der_UserEmail);

        // Pre-fill name and email from saved values.
        nameInput.setText(BugReportDialog.getSavedName(getContext().getApplicationContext()));
        emailInput.setText(BugReportDialog.getSavedEmail(getContext().getApplicationContext()));

        sendButton = findViewById(R.id.btn_der_Send);
        sendButton.setOnClickListener(v -> onSendClicked(v));

        closeButton = findViewById(R.id.btn_der_Close);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            // The full-screen size is applied again on every start, along with the background.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}
