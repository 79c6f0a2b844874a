package com.fennolor.art.studio.download;

import com.fennolor.art.studio.task.BackgroundTask;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unpacks a downloaded archive with its key.
 */
public class UnzipTask extends BackgroundTask<String, Void, List<String>> {
    private AtomicBoolean cancelFlag;
    private Listener listener;

    public void setCancelFlag(AtomicBoolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected List<String> doInBackground(String... params) {
        return null;
    }

    public interface Listener {
        void onUnzipped(List<String> files);

        void onUnzipFailed();
    }
}
