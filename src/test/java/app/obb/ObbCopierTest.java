/*
 * Runs ObbCopier end to end, in both legacy and scoped mode, on the bundle from
 * DeviceStandIn.setUpDevice or on one built by useBundle. The test is its own CopyListener: events
 * records start and progress calls, and result receives the APK path or "failed". copy() polls
 * result until it is set. Further tests cover the bundle inspection helpers and how the cache path
 * follows the storage state.
 */
package app.obb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Environment;
import android.os.Looper;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ObbCopierTest implements ObbCopier.CopyListener {

    Application app = RuntimeEnvironment.getApplication();
    File storage;
    List<String> events = new ArrayList<>();
    String result;
    /**
     * When set, onStart cancels the copy as soon as it begins.
     */
    boolean cancelOnStart;

    @Before
    public void setUp() {
        storage = DeviceStandIn.setUpDevice();
        // Drops the shared copier so each test gets a new one with its own listener.
        ObbCopier.instance = null;
    }

    @Override
    public void onStart(long totalSize) {
        events.add("start " + totalSize);
        if (cancelOnStart) {
            ObbCopier.getInstance().cancel();
        }
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {
        events.add("progress " + currentSize + "/" + totalSize);
    }

    @Override
    public void onFailed() {
        result = "failed";
    }

    @Override
    public void onSuccess(String apkPath) {
        result = apkPath;
    }

    String copy(boolean scoped) throws InterruptedException {
        result = null;
        ObbCopier.getInstance().setListener(this).startCopy(app, scoped);
        // The copy ends asynchronously, so the loop sleeps and idles the main looper until a
        // listener sets result. It stops after 1000 rounds of 5 ms, and a timeout returns null.
        for (int i = 0; result == null && i < 1000; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Packs entries (name, content, ...) as the app's APK. */
    void useBundle(String... entries) throws Exception {
        // The entries go into a zip in the cache folder, and sourceDir is pointed at it so the
        // copier reads the zip as the app's APK.
        File apk = new File(app.getCacheDir(), "bundle.apk");
        try (ZipFile zip = new ZipFile(apk)) {
            // entries alternates name and content, so i steps by two.
            for (int i = 0; i < entries.length; i += 2) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(entries[i]);
                zip.addStream(new ByteArrayInputStream(entries[i + 1].getBytes()), parameters);
            }
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void legacyCopyPlacesApkObbAndDataFiles() throws Exception {
        String apkPath = copy(false);
        assertEquals(new File(app.getExternalCacheDir(), "APK/infoplay.apk").getPath(), apkPath);
        assertEquals("APK", read(new File(apkPath)));
        // The obb takes the app's package in its name, and lands in the app's obb folder.
        assertEquals("OBB-DATA", read(new File(app.getObbDir(), "main.1.app.installer.obb")));
        // Another package's data stays at its path under the storage.
        assertEquals("BBBB", read(new File(storage, "Android/data/com.example.game/files/sub/b.dat")));
        // Progress counts bytes: the first event gives the bundle total of 17, and the last event
        // reaches it.
        assertEquals("start 17", events.get(0));
        assertEquals("progress 17/17", events.get(events.size() - 1));
    }

    @Test
    public void legacyCopyRemapsTheAppsDataAndKeepsOwnObbNames() throws Exception {
        useBundle("assets/sdcard/Android/data/app.installer/files/c.dat", "C",
                "assets/sdcard/Android/obb/x/main.2.app.installer.obb", "O",
                "assets/sdcard/Android/obb/x/patch.obb", "P");
        // This bundle holds no APK entry, and the run succeeds with an empty path.
        assertEquals("", copy(false));
        // getExternalFilesDir("files") is files/files under the app's data folder, so going two
        // parents up reaches that folder.
        File dataDir = app.getExternalFilesDir("files").getParentFile().getParentFile();
        assertEquals("C", read(new File(dataDir, "files/c.dat")));
        // An obb already named for the app keeps its name in the app's obb folder, and so does one
        // without a package name.
        assertEquals("O", read(new File(app.getObbDir(), "main.2.app.installer.obb")));
        assertEquals("P", read(new File(app.getObbDir(), "patch.obb")));
    }

    @Test
    public void scopedCopyWritesTheGamesFoldersAndReusesFoundOnes() throws Exception {
        useBundle("assets/sdcard/Android/obb/com.example.game/main.1.com.example.game.obb", "OBB",
                "assets/sdcard/Android/data/com.example.game/files/a/b.dat", "B",
                "assets/sdcard/Android/data/com.example.game/files/a/c.dat", "C",
                "assets/sdcard/Download/skipped.txt", "S");
        // Running twice checks that the second run reuses the folders it finds, so each listing
        // below shows one folder and no duplicates.
        assertEquals("", copy(true));
        assertEquals("", copy(true));
        File obb = new File(storage, "Android/obb/com.example.game");
        assertArrayEquals(new String[]{"main.1.com.example.game.obb"}, obb.list());
        assertEquals("OBB", read(new File(obb, "main.1.com.example.game.obb")));
        File data = new File(storage, "Android/data/com.example.game");
        assertArrayEquals(new String[]{"files"}, data.list());
        assertArrayEquals(new String[]{"a"}, new File(data, "files").list());
        assertEquals(2, new File(data, "files/a").list().length);
        assertEquals("C", read(new File(data, "files/a/c.dat")));
        // Only Android/obb and Android/data entries are copied, so Download is left out.
        assertFalse(new File(storage, "Download").exists());
    }

    @Test
    public void cancelStopsTheCopyAndReportsAnEmptyPath() throws Exception {
        cancelOnStart = true;
        // A cancelled copy still ends through onSuccess with an empty path, and nothing is
        // written.
        assertEquals("", copy(false));
        assertFalse(new File(app.getObbDir(), "main.1.app.installer.obb").exists());
    }

    @Test
    public void aTargetThatCannotBeWrittenFails() throws Exception {
        // A plain file named APK takes the place of the folder the APK goes into, so the copy
        // reports failure.
        new File(app.getExternalCacheDir(), "APK").createNewFile();
        assertEquals("failed", copy(false));
    }

    @Test
    public void inspectsTheBundle() throws Exception {
        assertArrayEquals(new boolean[]{true, true}, ObbCopier.hasObbAndDataDirs(app));
        // listSdcardEntries is keyed by file name alone, not by the full entry path.
        assertEquals("assets/sdcard/Android/data/com.example.game/files/sub/b.dat",
                ObbCopier.listSdcardEntries(app).get("b.dat").getFileName());
        assertEquals(3, ObbCopier.listSdcardEntries(app).size());
    }

    @Test
    public void cachePathFollowsTheStorageState() {
        assertEquals(app.getExternalCacheDir().getPath(), ObbCopier.getCachePath(app));
        // When the reported external cache folder does not exist, the result is an empty path.
        assertEquals("", ObbCopier.getExternalCachePath(new ContextWrapper(app) {
            @Override
            public File getExternalCacheDir() {
                return new File(storage, "missing");
            }
        }));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShadowEnvironment.setExternalStorageRemovable(storage, true);
        // With removable storage taken out, the path falls back to the internal cache folder.
        assertEquals(app.getCacheDir().getPath(), ObbCopier.getExternalCachePath(app));
    }
}
