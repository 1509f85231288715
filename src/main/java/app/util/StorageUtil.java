/*
 * Reads the external storage mount state, its path and its free space.
 */
package app.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {
    /**
     * Computed once, when the class is first loaded.
     */
    public static final String externalSdPath = getExternalStoragePath() + "/external_sd";

    public static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableExternalSize() {

        try {
            if (isExternalStorageMounted()) {
                StatFs stat = new StatFs(getExternalStoragePath());
                // The cast to long comes before the multiply, so 1,000,000 blocks of 4096 bytes
                // give 4,096,000,000 and do not overflow int. The method returns -1 when storage
                // is not mounted or when any exception is thrown.
                return (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
        } catch (Exception e) {

        }

        return -1;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
