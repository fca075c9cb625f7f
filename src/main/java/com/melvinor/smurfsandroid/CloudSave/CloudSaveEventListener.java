/*
 * Declares the callbacks an implementer receives for cloud save outcomes: conflict preview and
 * resolution, migration, snapshot loading and writes, each outcome as its own method with no
 * return value.
 */
package com.melvinor.smurfsandroid.CloudSave;

public interface CloudSaveEventListener {
    void onCloudSaveConflictPreviewReady(String previewImageRelativePath);

    /**
     * Carries the selected resolution type, so one success callback serves every choice.
     */
    void onCloudSaveConflictResolutionSuccess(CloudSave.CloudSaveResolutionType selectedResolutionType);

    void onCloudSaveConflictResolutionFailure();

    void onCloudSaveMigrationSuccess();
    void onCloudSaveMigrationFailure();

    /**
     * Each snapshot outcome has its own method rather than a status code, so adding an outcome
     * means every implementer must add a method.
     */
    void onCloudSaveSnapshotConflict();
    void onCloudSaveSnapshotLoadingSuccess();
    void onCloudSaveSnapshotNoData();
    void onCloudSaveSnapshotContentsUnavailable();
    void onCloudSaveSnapshotStateKeyNotFound();
    void onCloudSaveSnapshotInternalError();
    void onCloudSaveSnapshotReconnectionRequired();
    void onCloudSaveSnapshotStaleData();
    void onCloudSaveSnapshotNotFound();

    void onCloudSaveWriteSuccess();
    void onCloudSaveWriteFailure();
}
