package app;

import android.os.Environment;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Stand-in for the device, run by Robolectric: mounted storage with its volume, this machine's
 * real free space for it, and the system's external storage documents provider.
 */
public class DeviceStandIn {

    /**
     * Returns the storage, which is also Environment.getExternalStorageDirectory().
     */
    public static File setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = ShadowEnvironment.addExternalDir("storage" + System.nanoTime());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        int total = (int) Math.min(Integer.MAX_VALUE, storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(storage, total, free, free);
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        return storage;
    }
}
