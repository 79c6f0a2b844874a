package com.fennolor.art.studio.helper;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The download progress dialog with a cancel button.
 */
public class DownloadProgressDialog {
    public DownloadProgressDialog(Context context) {
    }

    public void setTitleText(String title) {
    }

    public void setProgress(int progress) {
    }

    public void setProgressText(String text) {
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
    }

    public void show() {
    }

    public void dismiss() {
    }
}
