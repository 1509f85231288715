/*
 * Runs MainActivity under Robolectric on mounted fake storage, playing the user and printing each
 * new status until ten answers, ten minutes, the activity finishing or a "Copy done" status; then
 * prints each file under the storage with its size.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import app.dialog.MessageDialog;

/**
 * Stand-in for the device and its user, run by Robolectric: mounted storage with its volume, this
 * machine's real free space for it, and the system's external storage documents provider. run()
 * launches MainActivity and answers as a user would, printing what the app shows, then every
 * file under the storage. Start it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {

    /**
     * Returns the storage, which is also Environment.getExternalStorageDirectory().
     */
    public static File setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = ShadowEnvironment.addExternalDir("storage" + System.nanoTime());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Counts are capped at Integer.MAX_VALUE blocks, so a larger host disk reports less than
        // it has.
        int total = (int) Math.min(Integer.MAX_VALUE, storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(storage, total, free, free);
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        return storage;
    }

    @Test
    public void run() throws Exception {
        File storage = setUpDevice();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity device = shadowOf(activity);
        ShadowActivity.PermissionsRequest answered = null;
        Dialog seen = null;
        String status = "";
        long deadline = System.currentTimeMillis() + 10 * 60 * 1000;
        for (int answers = 0; answers < 10 && System.currentTimeMillis() < deadline && !activity.isFinishing()
                && !status.startsWith("Copy done"); ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!status.equals(activity.statusView.getText().toString())) {
                status = activity.statusView.getText().toString();
                System.out.println(status);
            }
            ShadowActivity.PermissionsRequest request = device.getLastRequestedPermission();
            ShadowActivity.IntentForResult treeRequest = device.getNextStartedActivityForResult();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Unlike a real user, this grants every permission, picks the offered initial folder
            // and presses only positive buttons.
            if (request != null && request != answered) {
                answered = request;
                answers++;
                System.out.println("[user grants " + Arrays.toString(request.requestedPermissions) + "]");
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            } else if (treeRequest != null) {
                answers++;
                Uri folder = treeRequest.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
                System.out.println("[user picks " + folder + "]");
                Uri tree = DocumentsContract.buildTreeDocumentUri(folder.getAuthority(), DocumentsContract.getDocumentId(folder));
                device.receiveResult(treeRequest.intent, Activity.RESULT_OK, new Intent().setData(tree));
            } else if (dialog instanceof MessageDialog && dialog.isShowing() && dialog != seen) {
                seen = dialog;
                answers++;
                MessageDialog messageDialog = (MessageDialog) dialog;
                System.out.println("[dialog] " + messageDialog.title + ": " + messageDialog.message);
                System.out.println("[user presses " + messageDialog.positiveText + "]");
                messageDialog.positiveButton.performClick();
            } else {
                Thread.sleep(10);
            }
        }
        try (Stream<Path> files = Files.walk(storage.toPath())) {
            files.filter(Files::isRegularFile).forEach(path -> System.out.println(
                    storage.toPath().relativize(path) + " " + path.toFile().length()));
        }
    }
}
