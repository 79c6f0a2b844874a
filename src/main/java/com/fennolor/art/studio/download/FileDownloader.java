/*
 * Downloads an archive while showing a progress dialog, unpacks it with an UnzipTask, and reports
 * the unpacked file list or a failure through DownloadCallback. A preview image is fetched
 * alongside, and its outcome is ignored. One AtomicBoolean is shared by the dialog's cancel button
 * and the unzip task. A cancel during download stops the client's requests, and a cancel seen when
 * unzipping fails removes the preview and the unpack directory.
 */
package com.fennolor.art.studio.download;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import cas.royal.bridal.suit.editor.R;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.fennolor.art.studio.config.AppConfig;
import com.fennolor.art.studio.helper.DownloadProgressDialog;
import com.fennolor.art.studio.model.FileNameUtils;
import com.fennolor.art.studio.utils.CommonUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileDownloader {


    /**
     * Used for the archive location and the success toast; the context passed to startDownload is
     * used for the dialog, the requests, the preview path and the failure toasts.
     */
    private Context context;

    public FileDownloader(Context context) {
        this.context = context;
    }

    public void startDownload(
            final Context context,
            String pngFileUrl,
            String zipFileUrl,
            String downloadString,
            final String filename,
            final DownloadCallback callback,
            final boolean frames) {

        FileAsyncHttpResponseHandler httpResponseHandler;

        // Frame archives go under "/f/" and others under "/s/"; the archive itself is stored as
        // filename + ".io" under that folder plus filename.
        String materialType = "/s/";
        if (frames) {
            materialType = "/f/";
        }
        File file = CommonUtils.getFile(filename + ".io", this.context, materialType + filename, "");
        final AtomicBoolean cancellationSignal = new AtomicBoolean(false);
        // On this early return no dialog is shown and the callback is never called.
        if (file == null || !file.getParentFile().isDirectory()) {
            return;
        }

        final File previewFile = CommonUtils.getFile(FileNameUtils.getPreviewName(filename), context, materialType, "");

        final DownloadProgressDialog progressDialog = new DownloadProgressDialog(context);

        progressDialog.setTitleText(downloadString);
        progressDialog.setProgress(0);

        progressDialog.setOnCancelClickListener(
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the first tap cancels the client's requests; later taps just set
                        // the flag again.
                        if (!cancellationSignal.get()) {
                            DownloadClient.cancelAll(context);
                        }
                        cancellationSignal.set(true);
                    }
                });
        progressDialog.show();

        FileAsyncHttpResponseHandler previewDownloadHandler = new FileAsyncHttpResponseHandler(previewFile) {
            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, File binaryData) {
                // ignore
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, Throwable error, File errorResponse) {
                // ignore
            }
        };
        DownloadClient.download(context, pngFileUrl, null, previewDownloadHandler);

        httpResponseHandler = new FileAsyncHttpResponseHandler(file) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (totalSize > 0) {
                    // Example: 512 of 2048 bytes gives 100.0F * 512 / 2048 = 25. A zero or unknown
                    // total leaves the bar where it is, while the text still updates.
                    progressDialog.setProgress((int) (100.0F * bytesWritten / totalSize));
                }
                progressDialog.setProgressText(CommonUtils.formatProgress(bytesWritten, totalSize));
            }

            @Override
            public void onSuccess(int httpStatusCode, Header[] headers, File binaryData) {
                final String absolutePath = binaryData.getAbsolutePath();
                // Keeps everything up to and including the last separator, so "/x/y/name.io" gives
                // "/x/y/".
                final String unpackDirName = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator) + 1);

                UnzipTask unzipTask = new UnzipTask();
                unzipTask.setCancelFlag(cancellationSignal);
                unzipTask.setListener(new UnzipTask.Listener() {
                    @Override
                    public void onUnzipped(List<String> files) {
                        if (callback != null) {
                            // A null list counts as a failure; in either case the dialog is
                            // dismissed after the callback.
                            if (files == null) {
                                callback.onFailure();
                            } else {
                                if (FileDownloader.this.context != null) {
                                    Toast.makeText(FileDownloader.this.context, FileDownloader.this.context.getString(R.string.download_completed), Toast.LENGTH_SHORT).show();
                                }
                                callback.onSuccess(files);
                            }
                        }
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onUnzipFailed() {
                        if (callback != null) {
                            callback.onFailure();
                        }
                        // A cancelled download is cleaned up without a toast; otherwise a failure
                        // toast is shown.
                        if (cancellationSignal.get()) {
                            // abort was requested
                            CommonUtils.cleanUp(previewFile, unpackDirName);
                        } else if (context != null) {
                            Toast.makeText(context, R.string.download_failure, Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                    }
                });
                AppConfig config = AppConfig.getInstance();
                String archiveKey = config.getArchiveKey(context);
                // The arguments are the archive key, the directory to unpack into and the
                // archive's file name.
                unzipTask.execute(archiveKey, unpackDirName, filename + ".io");
            }

            @Override
            public void onFailure(int httpStatusCode, Header[] headers, Throwable error, File errorResponse) {
                // The callback may be null, in which case only the toast and the dismissal happen.
                if (callback != null) {
                    callback.onFailure();
                }
                if (context != null) {
                    Toast.makeText(context, R.string.download_failure, Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            }
        };

        // Started after the preview request; the two run independently, and only this one drives
        // the dialog.
        DownloadClient.download(context, zipFileUrl, null, httpResponseHandler);
    }


    public interface DownloadCallback {
        void onSuccess(List<String> resources);
        void onFailure();
    }
}
