/*
 * Wraps an AlertDialog built from a custom layout and keeps its progress bar and text, so callers
 * can update them while it shows. The dialog cannot be closed by back or an outside tap. The
 * cancel button added through setOnCancelClickListener and the caller's dismiss are the only ways
 * to close it.
 */
package com.fennolor.art.studio.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cas.royal.bridal.suit.editor.R;

/**
 * The download progress dialog: a title, a progress bar, a progress text and a cancel button.
 */
public class DownloadProgressDialog {
    private final AlertDialog dialog;
    private final ProgressBar progressBar;
    private final TextView progressText;

    public DownloadProgressDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_download_progress, null);
        progressBar = view.findViewById(R.id.pgb_download);
        progressText = view.findViewById(R.id.txt_download_progress);
        // setCancelable(false) stops back presses and outside taps from closing the dialog.
        dialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
    }

    public void setTitleText(String title) {
        dialog.setTitle(title);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }

    /** Must be set before show(); the button dismisses the dialog. */
    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
        // The label comes from the platform's cancel string, so it follows the device language.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getString(android.R.string.cancel), listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Checked first, so calling dismiss on a dialog that never showed or is already closed
        // does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
