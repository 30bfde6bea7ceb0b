/*
 * Wraps a non-cancelable dialog that shows a message, a progress bar and a percentage label. The
 * views are inflated once in the constructor and reused afterwards. show, updateProgress,
 * updateMessage and dismiss each post their work to the main looper, so worker threads can call
 * them and the updates apply in call order. isShowing reads the dialog directly instead of
 * posting.
 */
package com.telverel.sms;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogHelper {
    private AlertDialog dialog;
    private ProgressBar progressBar;
    private TextView tvPercentage;
    private TextView tvMessage;
    /**
     * Bound to the main looper, so posted view changes run on the UI thread whichever thread calls
     * in.
     */
    private android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    public ProgressDialogHelper(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress_with_percentage, null);
        progressBar = view.findViewById(R.id.progress_bar);
        tvPercentage = view.findViewById(R.id.tv_progress_percentage);
        tvMessage = view.findViewById(R.id.tv_progress_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // Not cancelable, so the dialog stays up until dismiss is called.
        builder.setCancelable(false);
        dialog = builder.create();
    }

    public void show(String message) {
        mainHandler.post(() -> {
            tvMessage.setText(message);
            // Every show resets the bar and text to 0%, so reusing one helper for a second task
            // starts clean. If the dialog is already up, only the message and progress change.
            progressBar.setProgress(0);
            tvPercentage.setText("0%");
            if (!dialog.isShowing()) {
                dialog.show();
            }
        });
    }

    public void updateProgress(int percentage) {
        mainHandler.post(() -> {
            // The value is used as given: the bar stays within its own range while the text shows
            // the raw number, so 150 gives a full bar labelled 150%.
            progressBar.setProgress(percentage);
            tvPercentage.setText(percentage + "%");
        });
    }

    public void updateMessage(String message) {
        mainHandler.post(() -> {
            if (tvMessage != null) {
                tvMessage.setText(message);
            }
        });
    }

    public void dismiss() {
        mainHandler.post(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });
    }

    /**
     * This is not posted, so right after show or dismiss is called from another thread it can
     * still report the old state until the queued task runs.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
