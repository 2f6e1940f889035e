/*
 * Collects a feedback text plus a name and an email, then sends them through
 * BugReportService.FeedbackRequest. Send validates the input first, then disables the form and
 * shows a progress bar. When the request's callback reaches onReportResult, it shows a success,
 * not-connected or failure alert and re-enables the form. An empty email opens a confirmation
 * alert. Choosing to skip there sets emailSkipped and clicks Send again, so that pass accepts the
 * empty email. Name and email are stored through BugReportDialog's static helpers and pre-filled
 * when the dialog opens.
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
// Feedback dialog.
// Collects a feedback text, name and email and sends them
// via BugReportService.
// ============================================================
public class FeedbackDialog extends Dialog {

    /**
     * Set by onSkipEmail and cleared by the next validateInput pass that accepts an empty email,
     * so one skip covers one send.
     */
    private boolean emailSkipped = false;
    private RelativeLayout rootLayout;
    private LinearLayout controlsLayout;
    private TextInputEditText feedbackInput, nameInput, emailInput;
    private ProgressBar progressBar;
    private Button sendButton, closeButton;

    public FeedbackDialog(Context context) {
        super(context);
    }

    // ── Helpers ───────────────────────────────────────────────
    private String readText(EditText field) {
        // Null text becomes "" and surrounding whitespace is trimmed before any check or send.
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    // ── Server callback ───────────────────────────────────────
    private void onReportResult(String result) {
        // Matching ignores case; any other result, including null, becomes the body of the failure
        // alert.
        if ("NOT_CONNECTED".equalsIgnoreCase(result)) {
            showNotConnected();
        } else if ("SUCCESS".equalsIgnoreCase(result)) {
            showSuccess();
        } else {
            showFailure(result);
        }
        // Runs on every outcome so the form can be retried or closed.
        setFormEnabled(true);
    }

    // ── Button handlers ───────────────────────────────────────
    private void onSendClicked(View v) {
        // Validation may have opened the email alert or shown a snackbar; in either case nothing
        // is sent.
        if (!validateInput()) return;
        // Disabling the form first keeps a second tap from starting another request while one is
        // pending.
        setFormEnabled(false);
        // Unlike the error report, no title or user id is sent; the fixed strings are passed
        // unchanged each time.
        new BugReportService.FeedbackRequest(
                MainActivity.appName, "6.1",
                "69691", getContext().getPackageName(),
                "1",
                readText(feedbackInput), readText(nameInput), readText(emailInput),
                result -> onReportResult(result));
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    // ── Email confirm dialog ──────────────────────────────────
    private void onSkipEmail(android.content.DialogInterface d, int w) {
        // Order matters: the flag is set, the alert is closed, and only then does callOnClick
        // rerun onSendClicked with the flag in place.
        emailSkipped = true; d.dismiss(); sendButton.callOnClick();
    }
    private void onAddEmail(android.content.DialogInterface d, int w) {
        // The flag stays false, so the next Send asks again if the email is still empty.
        emailInput.requestFocus(); d.dismiss();
    }

    // ── Success dialog ────────────────────────────────────────
    private void onSuccessClosed(android.content.DialogInterface d, int w) {
        // Closing the success alert also closes the feedback dialog.
        dismiss(); this.dismiss();
    }

    // ── UI helpers ────────────────────────────────────────────
    private void confirmEmail() {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.msg_warning);
        b.setMessage(R.string.bug_msg_email_request);
        b.setNegativeButton(R.string.msg_not_interested, (d, w) -> onSkipEmail(d, w));
        b.setPositiveButton(R.string.msg_add_email, (d, w) -> onAddEmail(d, w));
        // The confirmation cannot be cancelled, so one of its two buttons must be chosen.
        b.setCancelable(false);
        // If show throws, no alert appears and the send stays off until Send is pressed again.
        try { b.show(); } catch (Exception ignored) {}
    }

    private void showMessage(int messageRes) {
        // The snackbar appears over this dialog's own content view.
        AppUtils.showSnackbar(findViewById(android.R.id.content),
                getContext().getString(messageRes), Snackbar.LENGTH_LONG);
    }

    private void showFailure(String error) {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.bug_msg_send_failed);
        b.setMessage(error);
        // With no listener, the button only closes the alert and the form stays open.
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
        // Only the success alert's button leads on to closing the dialog.
        b.setNeutralButton(R.string.msg_close, (d, w) -> onSuccessClosed(d, w));
        b.setCancelable(true);
        try { b.show(); } catch (Exception ignored) {}
    }

    private boolean validateInput() {
        String feedback = readText(feedbackInput);
        // After trimming, the text needs four or more characters and a space. For example, "good"
        // fails and "good app" passes.
        if (feedback.isEmpty() || feedback.length() < 4 || !feedback.contains(" ")) {
            feedbackInput.requestFocus();
            showMessage(R.string.feedback_msg_error_empty);
            return false;
        }
        String email = readText(emailInput);
        if (email.isEmpty()) {
            // A pass that returns here skips the name and email save below.
            if (emailSkipped) { emailSkipped = false; return true; }
            confirmEmail();
            return false;
        }
        // The email format rules belong to AppUtils.isValidEmail.
        if (!AppUtils.isValidEmail(email)) {
            emailInput.requestFocus();
            showMessage(R.string.bug_msg_error_email);
            return false;
        }
        // Reached only with a non-empty email that passed validation.
        BugReportDialog.saveUserName(getContext().getApplicationContext(), readText(nameInput));
        BugReportDialog.saveUserEmail(getContext().getApplicationContext(), readText(emailInput));
        return true;
    }

    private void setFormEnabled(boolean enabled) {
        // The progress bar is shown exactly while the form is disabled.
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        rootLayout.setEnabled(enabled);
        feedbackInput.setEnabled(enabled);
        nameInput.setEnabled(enabled);
        emailInput.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
        controlsLayout.setEnabled(enabled);
        // Half opacity marks the controls as inactive during a send.
        controlsLayout.setAlpha(enabled ? 1f : 0.5f);
    }

    // ── Lifecycle ─────────────────────────────────────────────
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_feedback);

        findViewById(R.id.dialog_feedback)
                .setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        // Uses the same title resource as ErrorReportDialog.
        setTitle(R.string.mnu_error_report);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        rootLayout     = findViewById(R.id.dialog_feedback);
        controlsLayout = findViewById(R.id.ll_dfb_Controls);
        progressBar    = findViewById(R.id.pb_dfb_Wait);
        feedbackInput   = findViewById(R.id.tiet_dfb_FeedbackDesc);
        nameInput       = findViewById(R.id.tiet_dfb_UserName);
        emailInput      = findViewById(R.id.tiet_dfb_UserEmail);

        // Reads the same saved values that ErrorReportDialog reads, and both dialogs write them.
        nameInput.setText(BugReportDialog.getSavedName(getContext().getApplicationContext()));
        emailInput.setText(BugReportDialog.getSavedEmail(getContext().getApplicationContext()));

        sendButton = findViewById(R.id.btn_dfb_Send);
        sendButton.setOnClickListener(v -> onSendClicked(v));

        closeButton = findViewById(R.id.btn_dfb_Close);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            // Full-screen size and background are applied again on each start.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawable(
                    new ColorDrawable(
                            ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}
