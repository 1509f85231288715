/*
 * Runs pre-copy checks and sizing helpers for ObbCopier. checkStorageState tests storage
 * permissions, access to the scoped obb and data folders, and free space. It reports each result
 * to the callback in that fixed order, then all three together in onCheckFinished. The other
 * static helpers format byte counts, read the expected copy size, and fill the shared assetPaths
 * list by walking the sdcard asset folder.
 */
package app.obb;

import app.document.DocumentAccess;
import app.util.PermissionHelper;
import app.util.LogUtil;
import app.util.StorageUtil;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.gamein.i.a.I;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StorageUtils {
    /**
     * Filled by scanAssetDir and emptied at the start of reloadSdcardPaths; one list shared by all
     * callers.
     */
    public static List<String> assetPaths;

    static {
        assetPaths = new ArrayList<>();
    }


    /**
     * Runs synchronously and calls every callback method on the current thread.
     */
    public static void checkStorageState(Context context, StorageCheckCallback checkCallback) {
        //权限检查
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean permissionCheckPass;
        if (PermissionHelper.hasPermissions(context, permissions)) {
            permissionCheckPass = true;
            checkCallback.onPermissionResult(true);
        } else {
            permissionCheckPass = false;
            checkCallback.onPermissionResult(false);
        }

        //Android11以上检查是否可以访问Android/obb和Android/data目录
        boolean scopedPath = true;
        // Folder access is checked only on Android 11+ and when this package differs from
        // I.APK_PACKAGE_NAME; otherwise it counts as granted.
        if (!isApkPackage(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean[] dirs = ObbCopier.hasObbAndDataDirs(context);
            boolean obbPathPer = DocumentAccess.hasPermission(context, DocumentAccess.obbPath);
            boolean dataPathPer = DocumentAccess.hasPermission(context, DocumentAccess.dataPath);
            // Each bundled folder needs its own grant: both folders need both, one folder needs
            // only its own, and neither gives false; e.g. obb only, with obb access, gives true.
            if (dirs[0] && dirs[1]) {
                scopedPath = obbPathPer && dataPathPer;
            } else {
                scopedPath = false;
                if (dirs[0]) {
                    scopedPath = obbPathPer;
                }
                if (dirs[1]) {
                    scopedPath = dataPathPer;
                }
            }
        }
        checkCallback.onScopedStorage(scopedPath);

        //空间检查
        boolean spaceEnough = true;
        // Compares the expected copy size with free external space; equal values pass.
        long obbSize = getObbTotalSize(context);
        long freeSize = StorageUtil.getAvailableExternalSize();
        if (obbSize <= freeSize) {
            spaceEnough = true;
            checkCallback.onSpaceResult(true, obbSize, freeSize);
        } else {
            spaceEnough = false;
            checkCallback.onSpaceResult(false, obbSize, freeSize);
        }

        checkCallback.onCheckFinished(permissionCheckPass, spaceEnough, scopedPath);
    }



    /**
     * Steps by 1024 with one decimal above bytes, e.g. 1536 gives 1.5K and 1572864 gives 1.5M;
     * negative counts fall to the G branch, and the decimal mark follows the default locale.
     */
    public static String formatSize(long byteCount) {
        if (byteCount >= 0 && byteCount < 1024) {
            return String.format(Locale.getDefault(), "%sB", byteCount);
        } else if (byteCount >= 1024 && byteCount < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1fK", byteCount / (float) 1024);
        } else if (byteCount >= 1024 * 1024 && byteCount < 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1fM", byteCount / 1024 / (float) 1024);
        } else {
            return String.format(Locale.getDefault(), "%.1fG", byteCount / 1024 / 1024 / (float) 1024);
        }
    }

    public interface StorageCheckCallback {
        void onPermissionResult(boolean isPass);
        void onScopedStorage(boolean isPass);
        void onSpaceResult(boolean isPass, long totalSpace, long freeSpace);
        void onCheckFinished(boolean permissionPass, boolean sizePass, boolean scopedPass);
    }

    /**
     * Parses I.getITotalSize() as a long; any failure leaves the size at 0.
     */
    public static long getObbTotalSize(Context context) {
        long obbSize = 0L;
        try {
            obbSize = Long.valueOf(I.getITotalSize());
        } catch (Exception e) {
        }
        LogUtil.logDebug("pzl", "getTotalSize obbSize:" + obbSize);
        return obbSize;
    }

    public static void refreshSdcardPaths(Context context) {
        reloadSdcardPaths(context);
    }

    /**
     * Clears, then rebuilds assetPaths from the sdcard asset root, giving entries such as
     * sdcard/Android/obb/x.obb.
     */
    public static void reloadSdcardPaths(Context context) {
        if (!assetPaths.isEmpty()) {
            assetPaths.clear();
        }
        AssetManager am = context.getAssets();
        scanAssetDir(am, "sdcard");
    }

    /**
     * A path that lists no children is taken as a file and added to assetPaths.
     */
    public static void scanAssetDir(AssetManager am, String path) {
        try {
            // An IOException at any level is printed, and only that subtree is skipped; an empty
            // folder is recorded as though it were a file.
            String[] children = am.list(path);
            if (children == null || children.length == 0) {
                assetPaths.add(path);
                return;
            }
            for (String child : children) {
                scanAssetDir(am, path + "/" + child);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public static boolean isApkPackage(Context context) {
        return context.getPackageName().equals(I.APK_PACKAGE_NAME);
    }
}
