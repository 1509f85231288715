/*
 * Checks DocumentAccess and DocumentEntry against Robolectric's content resolver and the storage
 * folder from DeviceStandIn.setUpDevice, and checks how StreamUtils.copy stops early.
 */
package app.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DocumentAccessTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionNeedsAPersistedReadAndWriteGrantOnTheTree() {
        assertFalse(DocumentAccess.hasPermission(app, DocumentAccess.obbPath));
        app.getContentResolver().takePersistableUriPermission(DocumentAccess.getTreeUri(DocumentAccess.obbPath),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertTrue(DocumentAccess.hasPermission(app, DocumentAccess.obbPath));
        // The grant is on the obb tree only, so data stays without permission.
        assertFalse(DocumentAccess.hasPermission(app, DocumentAccess.dataPath));
    }

    @Test
    public void gamesFoldersFindCreateAndOpenFiles() throws Exception {
        File storage = DeviceStandIn.setUpDevice();
        DocumentEntry data = DocumentAccess.getDataDirectory(app, "com.example.game");
        assertTrue(new File(storage, "Android/data/com.example.game").isDirectory());
        // getDataDirectory has just created the package folder, so it starts empty.
        assertNull(data.findFile("files"));
        DocumentEntry files = data.createDirectory("files");
        DocumentEntry file = files.createFile("*/*", "a.dat");
        assertTrue(file.exists());
        // Walking down from the package folder finds the file under the same URI that createFile
        // returned.
        assertEquals(file.uri, data.findFile("files").findFile("a.dat").uri);

        ParcelFileDescriptor descriptor = DocumentAccess.openFileDescriptor(app, file);
        try (FileOutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            StreamUtils.copy(new ByteArrayInputStream("abc".getBytes()), out, null);
        }
        descriptor.close();
        assertEquals("abc", new String(Files.readAllBytes(new File(storage, "Android/data/com.example.game/files/a.dat").toPath())));
        // A second lookup finds the existing folder instead of creating another one.
        assertEquals(data.uri, DocumentAccess.getDataDirectory(app, "com.example.game").uri);
        assertTrue(DocumentAccess.getObbDirectory(app, "com.example.game").exists());
    }

    @Test
    public void copyStopsWhenTheCallbackSaysSo() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reads come in 16 KiB chunks. After the first, the count is 16384, below 20480, so
        // the copy goes on. After the second it is 32768, the callback returns false, and both
        // chunks are already written.
        StreamUtils.copy(new ByteArrayInputStream(new byte[40 * 1024]), out, (now, total) -> now < 20 * 1024);
        assertEquals(32 * 1024, out.size());
    }
}
