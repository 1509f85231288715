/*
 * Runs a retry loop. checkStorage asks StorageUtils for results on runtime permission, folder
 * grant and free space. onCheckFinished then either prompts for the first thing that failed or
 * starts ObbCopier. Every way back re-enters checkStorage, so all checks run fresh before a copy:
 * a granted permission, a closed folder picker, or a retry button. Copy progress and the resulting
 * APK path go to the single TextView.
 */
package app;

import app.dialog.MessageDialog;
import app.document.DocumentAccess;
import app.obb.ObbCopier;
import app.obb.StorageUtils;
import app.util.FileLogger;
import app.util.PermissionHelper;
import app.util.ViewUtil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

/**
 * The launcher: checks storage, asks for what is missing, copies the bundle with progress on
 * screen, and shows the outcome.
 */
public class MainActivity extends Activity implements StorageUtils.StorageCheckCallback,
        PermissionHelper.PermissionCallback, ObbCopier.CopyListener {

    /**
     * Request code for the runtime storage permission prompt, which PermissionHelper hands back to
     * onGranted and onDenied.
     */
    public static final int REQUEST_PERMISSIONS = 1;
    public static final int REQUEST_TREE = 2;

    public TextView statusView;
    public PermissionHelper permissionHelper = new PermissionHelper();
    /**
     * Needed and free bytes from the last space check, kept so the not-enough-space dialog can
     * show them.
     */
    public long totalSpace, freeSpace;
    /**
     * Shared by every retry button: it reruns the whole check chain rather than only the step that
     * failed.
     */
    public final View.OnClickListener checkAgain = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkStorage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        statusView.setTextSize(16);
        int padding = ViewUtil.dipToPx(this, 16);
        statusView.setPadding(padding, padding, padding, padding);
        setContentView(statusView);
        FileLogger.getInstance().initFileName(this);
        checkStorage();
    }

    public void checkStorage() {
        statusView.setText("Checking storage");
        // StorageUtils reports through onPermissionResult, onScopedStorage and onSpaceResult, then
        // one onCheckFinished call that carries all three outcomes.
        StorageUtils.checkStorageState(this, this);
    }

    /**
     * Nothing to do here, because onCheckFinished receives the same outcome and makes the
     * decision.
     */
    @Override
    public void onPermissionResult(boolean isPass) {
    }

    @Override
    public void onScopedStorage(boolean isPass) {
    }

    @Override
    public void onSpaceResult(boolean isPass, long totalSpace, long freeSpace) {
        this.totalSpace = totalSpace;
        this.freeSpace = freeSpace;
    }

    /**
     * Acts on the first failing check in a fixed order: runtime permission, then folder grant,
     * then space. The copy starts only when all three pass, and every other branch ends in a
     * prompt that leads back to checkStorage.
     */
    @Override
    public void onCheckFinished(boolean permissionPass, boolean sizePass, boolean scopedPass) {
        if (!permissionPass) {
            permissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS, this);
        } else if (!scopedPass) {
            boolean[] dirs = ObbCopier.hasObbAndDataDirs(this);
            // Asks for obb first when the bundle has an obb folder that is not granted yet, and
            // for data otherwise. Example: obb is already granted, so the dialog names
            // Android/data.
            final String path = dirs[0] && !DocumentAccess.hasPermission(this, DocumentAccess.obbPath)
                    ? DocumentAccess.obbPath : DocumentAccess.dataPath;
            showDialog("Folder access", "Allow access to " + path + " so that the game's files can be copied there.",
                    "Allow", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the system folder picker at that folder, and the answer comes
                            // back in onActivityResult under REQUEST_TREE.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentAccess.getDocumentUri(path));
                            startActivityForResult(intent, REQUEST_TREE);
                        }
                    });
        } else if (!sizePass) {
            showDialog("Not enough space", "Needed: " + StorageUtils.formatSize(totalSpace) + ", free: "
                    + StorageUtils.formatSize(freeSpace), "Check again", checkAgain);
        } else {
            // The scoped, document-based copy is used on API 30 (R) and above unless
            // StorageUtils.isApkPackage is true; otherwise the legacy copy runs.
            ObbCopier.getInstance().setListener(this).startCopy(this,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !StorageUtils.isApkPackage(this));
        }
    }

    /**
     * The negative button closes the app.
     */
    public void showDialog(String title, String message, String positiveText, View.OnClickListener positiveListener) {
        new MessageDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveText(positiveText).setPositiveColor(Color.parseColor("#007AFF"))
                .setPositiveListener(positiveListener)
                .setNegativeText("Exit").setNegativeColor(Color.parseColor("#666666"))
                .setNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).build().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onGranted(int requestCode) {
        // Permission is only one of the checks, so they all run again instead of going straight to
        // the copy.
        checkStorage();
    }

    @Override
    public void onDenied(int requestCode) {
        showDialog("Storage permission", "The game's files can't be copied without storage permission.",
                "Ask again", checkAgain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TREE) {
            // The grant is made persistable because DocumentAccess.hasPermission reads only
            // persisted grants.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // Runs even when the picker was cancelled, so the same check asks the user again.
            checkStorage();
        }
    }

    @Override
    public void onStart(long totalSize) {
        onProgress(0, totalSize);
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {
        statusView.setText("Copying " + StorageUtils.formatSize(currentSize) + " / " + StorageUtils.formatSize(totalSize));
    }

    @Override
    public void onFailed() {
        showDialog("Copy failed", "The game's files could not be copied.", "Try again", checkAgain);
    }

    @Override
    public void onSuccess(String apkPath) {
        statusView.setText("Copy done: " + apkPath);
    }

    @Override
    protected void onDestroy() {
        // The copier is shared through getInstance(), so its work is cancelled here when this
        // screen is destroyed.
        ObbCopier.getInstance().cancel();
        super.onDestroy();
    }
}
