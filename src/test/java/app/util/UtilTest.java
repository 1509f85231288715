/*
 * Tests the util helpers under Robolectric: FileLogger's file output and its size reset, LogUtil's
 * logcat output and on/off switch, StorageUtil's view of external storage, and ViewUtil's density
 * and Base64 image helpers. DeviceStandIn.setUpDevice supplies a mounted storage folder. The file
 * logger and the storage checks reach that folder through Environment.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import app.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileLogAppendsWhenEnabledAndStartsOverPastTheLimit() throws Exception {
        File storage = DeviceStandIn.setUpDevice();
        FileLogger logger = new FileLogger();
        logger.enabled = true;
        // Before initFileName there is no file name, so write must neither create a file nor
        // throw.
        logger.write("no file name, so no file");
        logger.enabled = false;
        logger.initFileName(app);
        // The log goes to demoStore/log on external storage, in a file whose name initFileName
        // builds with the app.installer_ prefix.
        File file = new File(storage, "demoStore/log/" + logger.fileName);
        assertTrue(logger.fileName.startsWith("app.installer_"));
        logger.log("off");
        // While enabled is false, log writes nothing, so the file has not been created.
        assertFalse(file.exists());

        logger.enabled = true;
        logger.log("a", 1);
        logger.write("b");
        String text = new String(Files.readAllBytes(file.toPath()));
        // Each entry starts with CRLF, then a 10-character date, an 8-character time, a colon and
        // the message. log puts " , " after every argument, so log("a", 1) gives "a , 1 , ".
        assertTrue(text, text.matches("\r\n[-0-9]{10} [:0-9]{8}: a , 1 , \r\n[-0-9]{10} [:0-9]{8}: b"));

        // A tracked size just over 200 MB makes the next write start the file over, so afterwards
        // the file holds only entry c.
        logger.fileSize = 200 * 1024 * 1024 + 1;
        logger.write("c");
        text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text, text.matches("\r\n[-0-9]{10} [:0-9]{8}: c"));
        logger.close();
    }

    @Test
    public void logcatLogOnlyWhenEnabled() {
        LogUtil.log("x");
        LogUtil.logInfo(1, 2);
        // LogUtil writes under the tag Logger unless a tag is given, and logInfo writes at info
        // level.
        assertEquals("x", ShadowLog.getLogsForTag("Logger").get(0).msg);
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("Logger").get(1).type);
        assertEquals("1 , 2 , ", ShadowLog.getLogsForTag("Logger").get(1).msg);
        LogUtil.enabled = false;
        LogUtil.logDebug("t", "y");
        // enabled is static, so it is set back to true here; otherwise the switch-off would carry
        // into other tests.
        LogUtil.enabled = true;
        assertTrue(ShadowLog.getLogsForTag("t").isEmpty());
    }

    @Test
    public void storageFacts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(StorageUtil.isExternalStorageMounted());
        // When the medium is removed, the available size is reported as -1.
        assertEquals(-1, StorageUtil.getAvailableExternalSize());
        File storage = DeviceStandIn.setUpDevice();
        ShadowStatFs.registerStats(storage, 10, 3, 2);
        assertTrue(StorageUtil.isExternalStorageMounted());
        // The stats register 10 total, 3 free and 2 available blocks. The expected 8192 is the 2
        // available blocks times the 4096-byte block, which shows that available blocks are used
        // rather than free ones.
        assertEquals(2 * 4096, StorageUtil.getAvailableExternalSize());
        assertEquals(storage.getAbsolutePath(), StorageUtil.getExternalStoragePath());
    }

    @Test
    @Config(qualifiers = "hdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewHelpers() {
        // hdpi has a scale of 1.5, so 3 dip is 4.5 px, which rounds to 5.
        assertEquals(5, ViewUtil.dipToPx(app, 3));
        assertNotEquals(ViewUtil.generateViewId(), ViewUtil.generateViewId());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String base64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        Bitmap bitmap = ViewUtil.decodeBase64Bitmap(base64);
        assertEquals(320, bitmap.getDensity());
        // The 4-pixel-wide image comes out 6 wide as a drawable, which is 4 scaled by hdpi's 1.5.
        assertEquals(6, ViewUtil.decodeBase64Drawable(base64).getIntrinsicWidth());
        // Bytes that are not an image decode to null rather than throwing.
        assertNull(ViewUtil.decodeBase64Bitmap(Base64.encodeToString("no image".getBytes(), Base64.DEFAULT)));
    }
}
