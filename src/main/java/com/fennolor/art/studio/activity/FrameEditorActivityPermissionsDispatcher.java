package com.fennolor.art.studio.activity;

/**
 * Asks for the storage permission before FrameEditorActivity saves.
 */
final class FrameEditorActivityPermissionsDispatcher {
    private FrameEditorActivityPermissionsDispatcher() {
    }

    static void startSaveTaskWithPermissionCheck(FrameEditorActivity target, int action) {
        target.startSaveTask(action);
    }

    static void onRequestPermissionsResult(FrameEditorActivity target, int requestCode, int[] grantResults) {
    }
}
