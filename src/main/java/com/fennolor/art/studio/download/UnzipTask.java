/*
 * Extracts a keyed zip archive with zip4j on a background task and reports to a listener.
 * doInBackground checks the cancel flag before each entry and once more at the end, and deletes
 * the archive in every case. onPostExecute turns null into onUnzipFailed and a list into
 * onUnzipped. The flag and listener must be set before execute; the flag may be set from another
 * thread.
 */
package com.fennolor.art.studio.download;

import com.fennolor.art.studio.task.BackgroundTask;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unpacks a downloaded archive with its key: execute(key, folder, archiveName) extracts
 * folder + archiveName into folder and deletes the archive. Any error, or the cancel flag, ends in
 * onUnzipFailed; otherwise onUnzipped gets the extracted files' absolute paths.
 */
public class UnzipTask extends BackgroundTask<String, Void, List<String>> {
    /**
     * AtomicBoolean, so a cancel set on another thread is seen between entries.
     */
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
        // params: 0 the key, 1 the target folder, 2 the archive file name in that folder.
        File archive = new File(params[1], params[2]);
        try (ZipFile zip = new ZipFile(archive, params[0].toCharArray())) {
            List<String> files = new ArrayList<>();
            for (FileHeader header : zip.getFileHeaders()) {
                if (cancelFlag != null && cancelFlag.get()) {
                    return null;
                }
                // Entries land under the folder with their archive paths; directory entries are
                // created but not listed.
                zip.extractFile(header, params[1]);
                if (!header.isDirectory()) {
                    files.add(new File(params[1], header.getFileName()).getAbsolutePath());
                }
            }
            // A cancel during the last entry still fails the task, and files already extracted
            // stay on disk.
            return cancelFlag != null && cancelFlag.get() ? null : files;
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions from opening or extracting are caught as well, so any failure
            // ends in onUnzipFailed.
            return null;
        } finally {
            // Deleted even on failure or cancel, so a failed pack must be downloaded again.
            archive.delete();
        }
    }

    @Override
    protected void onPostExecute(List<String> files) {
        // Without a listener the result is dropped.
        if (listener == null) {
            return;
        }
        if (files == null) {
            listener.onUnzipFailed();
        } else {
            listener.onUnzipped(files);
        }
    }

    public interface Listener {
        void onUnzipped(List<String> files);

        void onUnzipFailed();
    }
}
