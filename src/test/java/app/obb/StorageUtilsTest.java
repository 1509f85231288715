/*
 * Runs StorageUtils on the device from DeviceStandIn.setUpDevice, with the test itself as the
 * StorageCheckCallback. calls records every callback as a line of text, so one assertion covers
 * both the order of the callbacks and their values. Other tests cover the asset scan, the bundle
 * size and formatSize.
 */
package app.obb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.DeviceStandIn;
import app.document.DocumentAccess;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilsTest implements StorageUtils.StorageCheckCallback {

    Application app = RuntimeEnvironment.getApplication();
    File storage;
    List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        storage = DeviceStandIn.setUpDevice();
    }

    @Override
    public void onPermissionResult(boolean isPass) {
        calls.add("permission " + isPass);
    }

    @Override
    public void onScopedStorage(boolean isPass) {
        calls.add("scoped " + isPass);
    }

    @Override
    public void onSpaceResult(boolean isPass, long totalSpace, long freeSpace) {
        calls.add("space " + isPass + " " + totalSpace + " " + freeSpace);
    }

    @Override
    public void onCheckFinished(boolean permissionPass, boolean sizePass, boolean scopedPass) {
        calls.add("finished " + permissionPass + " " + sizePass + " " + scopedPass);
    }

    void grant(String path, int flags) {
        app.getContentResolver().takePersistableUriPermission(DocumentAccess.getTreeUri(path), flags);
    }

    @Test
    public void checksPermissionThenScopedAccessThenSpace() {
        // Robolectric's StatFs uses 4096-byte blocks, so four available blocks give 16384 free
        // bytes, enough for the 17 the bundle needs.
        ShadowStatFs.registerStats(storage, 100, 4, 4);
        grant(DocumentAccess.obbPath, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        StorageUtils.checkStorageState(app, this);
        // Only obb is granted and no runtime permission is held yet, so permission and scoped
        // access fail while space passes. onCheckFinished takes its flags in the order permission,
        // size, scoped.
        assertEquals(Arrays.asList("permission false", "scoped false", "space true 17 16384",
                "finished false true false"), calls);

        calls.clear();
        ShadowStatFs.registerStats(storage, 100, 0, 0);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A read-only grant is not enough.
        grant(DocumentAccess.dataPath, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        StorageUtils.checkStorageState(app, this);
        // Zero free blocks now fail the space check, while permission passes.
        assertEquals(Arrays.asList("permission true", "scoped false", "space false 17 0",
                "finished true false false"), calls);

        calls.clear();
        grant(DocumentAccess.dataPath, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        StorageUtils.checkStorageState(app, this);
        // With obb and data both holding read and write grants, scoped access passes.
        assertEquals("scoped true", calls.get(1));
    }

    @Test
    public void scansEveryAssetFileUnderSdcard() {
        StorageUtils.assetPaths.add("stale");
        // The list is rebuilt rather than appended to, so stale is gone. Only file paths appear,
        // without the assets/ prefix.
        StorageUtils.refreshSdcardPaths(app);
        assertEquals(Arrays.asList("sdcard/Android/data/com.example.game/files/a.dat",
                "sdcard/Android/data/com.example.game/files/sub/b.dat",
                "sdcard/Android/obb/com.example.game/main.1.com.example.game.obb"), StorageUtils.assetPaths);
    }

    @Test
    public void sizes() {
        assertEquals(17, StorageUtils.getObbTotalSize(app));
        assertEquals("512B", StorageUtils.formatSize(512));
        // Each unit step divides by 1024 and shows one decimal, so 1536 is 1.5K. Below 1024, the
        // byte count is shown whole with B.
        assertEquals("1.5K", StorageUtils.formatSize(1536));
        assertEquals("1.5M", StorageUtils.formatSize(1536 * 1024));
        assertEquals("2.0G", StorageUtils.formatSize(2048L * 1024 * 1024));
    }
}
