/*
 * Routes FrameEditorActivity's save through a check for the write-storage permission, keeping the
 * requested save action in static pendingAction while the system dialog or the rationale is
 * showing. The activity must forward its onRequestPermissionsResult here, because that is the only
 * place a granted request turns the stored action into startSaveTask. The rationale path hands the
 * activity a StartSaveTaskRequest, whose proceed and cancel either continue the request or drop
 * the stored action.
 */
package com.fennolor.art.studio.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;

/**
 * Asks for the storage permission before FrameEditorActivity saves: saves at once when it is
 * granted, otherwise shows the rationale or asks, and saves with the pending action once granted.
 */
final class FrameEditorActivityPermissionsDispatcher {
    private static final int REQUEST_STARTSAVETASK = 0;
    private static final String[] PERMISSION_STARTSAVETASK = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Static, so it outlives any one activity instance, and it holds a single pending save; a
     * second request before the result arrives replaces the first action.
     */
    private static Integer pendingAction;

    private FrameEditorActivityPermissionsDispatcher() {
    }

    static void startSaveTaskWithPermissionCheck(FrameEditorActivity target, int action) {
        if (ContextCompat.checkSelfPermission(target, PERMISSION_STARTSAVETASK[0]) == PackageManager.PERMISSION_GRANTED) {
            target.startSaveTask(action);
            return;
        }
        // Stored before any prompt, because the grant arrives later in a separate callback that
        // has no other way to learn which save was asked for.
        pendingAction = action;
        if (ActivityCompat.shouldShowRequestPermissionRationale(target, PERMISSION_STARTSAVETASK[0])) {
            target.showPermissionRationale(new StartSaveTaskRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTSAVETASK, REQUEST_STARTSAVETASK);
        }
    }

    static void onRequestPermissionsResult(FrameEditorActivity target, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_STARTSAVETASK) {
            return;
        }
        Integer action = pendingAction;
        // Cleared before use, so a repeated or late result for the same request code cannot start
        // the same save twice.
        pendingAction = null;
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before reading index 0; a denial only discards the action.
        if (action != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            target.startSaveTask(action);
        }
    }

    /** The rationale's answer: proceed asks for the permission, cancel drops the pending save. */
    private static final class StartSaveTaskRequest implements PermissionRequest {
        /**
         * Weak, so a rationale left open does not keep a destroyed activity alive; proceed then
         * does nothing.
         */
        private final WeakReference<FrameEditorActivity> target;

        StartSaveTaskRequest(FrameEditorActivity target) {
            this.target = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            FrameEditorActivity activity = target.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, PERMISSION_STARTSAVETASK, REQUEST_STARTSAVETASK);
            }
        }

        @Override
        public void cancel() {
            // After a cancel, a later result for this request code finds no action and saves
            // nothing.
            pendingAction = null;
        }
    }
}
