package jp.syronor.backup;

import java.nio.ByteBuffer;

/**
 * Implemented by the game, which hands it to CloudBackup's entry points.
 */
public interface CloudBackupInterface {

    /** Downloaded save data and its save-data version. */
    void requestDownload(byte[] saveData, String savedataVersion);

    /** The same download, as Unity takes it. */
    void requestDownloadForUnity(ByteBuffer saveData, String savedataVersion);

    /** A device-change upload succeeded: the game clears its data on this device. */
    void requestClearAllData();

    /** The backup screen has closed. */
    void onFinish();

    /** The user confirmed a device-change upload: the game calls startUploadDeviceChangeSave. */
    void requestDeviceChangeUpload();
}
