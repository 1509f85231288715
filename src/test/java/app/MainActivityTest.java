/*
 * Runs MainActivity under Robolectric on the storage folder from DeviceStandIn.setUpDevice. setUp
 * already grants both storage permissions and the obb tree. One test also grants the data tree and
 * waits for the whole copy. The other leaves data ungranted and checks the folder prompt that
 * results.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.dialog.MessageDialog;
import app.document.DocumentAccess;
import app.obb.ObbCopier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    File storage;

    @Before
    public void setUp() {
        storage = DeviceStandIn.setUpDevice();
        // Clears the shared copier so that no listener or state carries over from an earlier test.
        ObbCopier.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grant(DocumentAccess.obbPath);
    }

    void grant(String path) {
        app.getContentResolver().takePersistableUriPermission(DocumentAccess.getTreeUri(path),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Test
    public void copiesTheBundleWhenAllIsGranted() throws Exception {
        grant(DocumentAccess.dataPath);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The copy does not finish synchronously, so the test sleeps and idles the main looper
        // until the status reads Copy done. It gives up after 1000 rounds of 5 ms.
        for (int i = 0; i < 1000 && !activity.statusView.getText().toString().startsWith("Copy done"); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Copy done: " + new File(app.getExternalCacheDir(), "APK/infoplay.apk"), activity.statusView.getText().toString());
        // The obb keeps the game's package name and its own folder, as the document-based copy
        // places it.
        assertEquals("OBB-DATA", new String(Files.readAllBytes(
                new File(storage, "Android/obb/com.example.game/main.1.com.example.game.obb").toPath())));
        assertEquals(4, new File(storage, "Android/data/com.example.game/files/sub/b.dat").length());
    }

    @Test
    public void asksForTheFolderThatIsNotGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.message, dialog.isShowing() && dialog.message.contains("Android/data"));
        // Only obb is granted, so the dialog asks for Android/data, and Allow opens the folder
        // picker at that folder.
        dialog.positiveButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, intent.getAction());
        assertEquals(DocumentAccess.getDocumentUri(DocumentAccess.dataPath), intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    }
}
