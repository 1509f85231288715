/*
 * Copies files bundled inside the app's own APK out to device storage on a background thread, and
 * reports progress to a CopyListener on the main thread. startCopy reads the APK's zip headers. It
 * first extracts an assets/infoplay entry to the external cache as APK/infoplay.apk, then writes
 * each assets/sdcard/ entry to the path it names, remapping obb and data paths to this app's
 * directories or, on Android 11+ with scoped storage, through DocumentAccess entries. The worker
 * and the main-thread handler share currentSize, totalSize and the volatile copying flag, which
 * cancel clears.
 */
package app.obb;

import app.document.DocumentAccess;
import app.document.DocumentEntry;
import app.document.StreamUtils;
import app.util.FileLogger;
import app.util.LogUtil;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import com.gamein.i.a.I;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObbCopier {

    /**
     * Gets onStart on the thread that calls startCopy and every other callback on the main thread
     * through handler; when null, events are dropped.
     */
    public CopyListener listener;

    //当前复制的大小
    public long currentSize = 0;
    //复制总大小
    public long totalSize = 0;
    /**
     * Shared run flag: startCopy sets it, cancel and the handler's 101 and 102 branches clear it,
     * and the worker polls it between buffers and between entries.
     */
    public volatile boolean copying = false;
    /**
     * Built lazily by getInstance with double-checked locking; volatile so a thread reading
     * outside the lock sees a fully constructed object.
     */
    public static volatile ObbCopier instance;


    /**
     * Delegates to getExternalCachePath, so it can return an empty string when the external cache
     * directory is missing.
     */
    public static String getCachePath(Context context) {
       return  getExternalCachePath(context);
    }

    public static ObbCopier getInstance() {
        if (instance == null) {
            synchronized (ObbCopier.class) {
                if (instance == null) {
                    instance = new ObbCopier();
                }
            }
        }
        return instance;
    }



    /**
     * Returns this so it can be chained with startCopy; a listener set mid-copy receives the
     * remaining callbacks.
     */
    public ObbCopier setListener(CopyListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Bridges the worker thread to the listener on the main thread. 100 is progress, 101 is
     * success with the apk path (or "") in obj, and 102 is failure; either ends the copy, so
     * startCopy runs again. Progress reads currentSize when the message is handled, not when it is
     * sent, so a late message shows the newer value.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                if (listener != null) {
                    listener.onProgress(currentSize, totalSize);
                }
            } else if (msg.what == 101) {
                copying = false;
                if (listener != null) {
                    String path = "";
                    if (msg.obj != null && msg.obj instanceof String) {
                        path = (String) msg.obj;
                    }
                    listener.onSuccess(path);
                }
            } else if (msg.what == 102) {
                copying = false;
                if (listener != null) {
                    listener.onFailed();
                }
            }
        }
    };

    /**
     * Returns at once while a copy is running. Otherwise it resets currentSize, takes totalSize
     * from StorageUtils.getObbTotalSize rather than from the zip entry sizes, calls onStart
     * synchronously, and starts one thread that does all the file I/O. isScopedStorage selects the
     * DocumentAccess path only on Android 11 and later; below that it only switches off the obb
     * and data remapping.
     */
    public void startCopy(final Context context, final boolean isScopedStorage) {
        if (copying) {
            return;
        }
        copying = true;
        currentSize = 0;
        totalSize = StorageUtils.getObbTotalSize(context);
        if (listener != null) {
            listener.onStart(totalSize);
        }
        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // One 16 KiB buffer is reused for the apk and for every plain-file copy.
                    byte[] buffer = new byte[16 * 1024];
                    List<FileHeader> items = new ArrayList<>();
                    FileHeader apkEntry = null;

                    // Opens the installed APK itself as a zip; if several headers start with
                    // assets/infoplay, the last one wins, and every assets/sdcard/ header is
                    // queued in zip order.
                    ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
                    try {
                        for (FileHeader entry : zipFile.getFileHeaders()) {
                            String fileName = entry.getFileName();
                            LogUtil.logInfo("ZipFile", "fileName:", fileName);
                            if (fileName.startsWith("assets/infoplay")) {
                                apkEntry = entry;
                            } else if (fileName.startsWith("assets/sdcard/")) {
                                items.add(entry);
                            }
                        }
                    } catch (Exception e) {
                        // A failure while listing headers is only printed; the copy goes on with
                        // whatever was collected so far.
                        e.printStackTrace();
                    }
                    LogUtil.logDebug("CopyObbHelper", "copy infoplay " + apkEntry);
                    InputStream is;
                    RandomAccessFile os;
                    int len;

                    String apkFilePath = "";
                    // 先指向apk文件，之后指向最后写入的文件
                    File targetFile = null;
                    if (apkEntry != null) {
                        FileLogger.getInstance().log("CopyObbHelper", "copy infoplay");
                        targetFile = new File(getCachePath(context) + "/APK", "infoplay.apk");
                        // Deleted first because RandomAccessFile in rw mode does not truncate, so
                        // a shorter new copy would otherwise keep stale trailing bytes.
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        targetFile.getParentFile().mkdirs();
                        apkFilePath = targetFile.getAbsolutePath();
                        is = zipFile.getInputStream(apkEntry);
                        os = new RandomAccessFile(targetFile, "rw");
                        // copying is checked before every read so cancel stops mid-file; the
                        // partial file stays on disk.
                        while (copying && (len = is.read(buffer)) > -1) {
                            if (!copying) {
                                break;
                            }
                            os.write(buffer, 0, len);

                            currentSize += len;
                            LogUtil.logDebug("CopyObbHelper", "infoplay read size:" + len);
                            FileLogger.getInstance().log("CopyObbHelper", "infoplay read size:" + len);
                            handler.obtainMessage(100).sendToTarget();
                        }
                        is.close();
                        os.close();
                    }

                    LogUtil.logDebug("CopyObbHelper", "copy obb data");
                    FileLogger.getInstance().log("CopyObbHelper", "copy obb data");
                    // Finishes early with success when cancelled or when nothing sits under
                    // assets/sdcard/; a cancel blanks the apk path so the listener is not handed a
                    // half-written apk.
                    if (!copying || items.isEmpty()) {
                        LogUtil.logDebug("CopyObbHelper", "333:" + (targetFile != null && targetFile.exists()));
                        if (!copying) {
                            apkFilePath = "";
                        }
                        handler.obtainMessage(101, apkFilePath).sendToTarget();
                        return;
                    }
                    String pkgName = context.getPackageName();
                    // Marks entries bound for this app's own data directory in the non-scoped
                    // remap below.
                    String startPath = "Android/data/" + pkgName;
                    // Caches the DocumentEntry of each data subdirectory already found or created,
                    // keyed by the absolute path of its relative File, so later files in the same
                    // folder skip the lookups.
                    Map<String, DocumentEntry> directAssetFileMap = new HashMap<>();
                    DocumentEntry dataRoot = null;

                    for (FileHeader entry : items) {
                        if (!copying) {
                            break;
                        }
                        LogUtil.logDebug("CopyObbHelper", "open filePath:" + entry.getFileName());
                        FileLogger.getInstance().log("CopyObbHelper", "open filePath:" + entry.getFileName());
                        is = zipFile.getInputStream(entry);
                        // Drops the 14-character assets/sdcard/ prefix, e.g.
                        // assets/sdcard/Android/obb/x.obb becomes Android/obb/x.obb.
                        String filePath = entry.getFileName().substring(14);
                        if (isScopedStorage) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                File assetFile = new File(filePath);
                                DocumentEntry parent;
                                DocumentEntry target;
                                // Obb files go flat into the DocumentAccess obb directory for
                                // I.APK_PACKAGE_NAME, matched by file name only.
                                if (filePath.contains("Android/obb/")) {
                                    parent = DocumentAccess.getObbDirectory(context, I.APK_PACKAGE_NAME);
                                    target = parent.findFile(assetFile.getName());
                                } else if (filePath.contains("Android/data/")) {
                                    if (dataRoot == null) {
                                        dataRoot = DocumentAccess.getDataDirectory(context, I.APK_PACKAGE_NAME);
                                    }
                                    // Strips Android/data/<I.APK_PACKAGE_NAME>/ by its length,
                                    // e.g. Android/data/<that name>/files/a.dat gives files/a.dat,
                                    // whose parent is files.
                                    String relativePath = filePath.substring(("Android/data/" + I.APK_PACKAGE_NAME + "/").length());
                                    LogUtil.logDebug("CopyObbHelper", "test filePath: " + relativePath);
                                    File fileParent = new File(relativePath).getParentFile();
                                    List<File> parents = new ArrayList<>();
                                    parent = null;
                                    if (fileParent != null) {
                                        parent = directAssetFileMap.get(fileParent.getAbsolutePath());
                                    }
                                    // On a cache miss every ancestor is collected from nearest to
                                    // outermost, then reversed so folders are found or created
                                    // from dataRoot downward; for files/sub/a.dat that is files,
                                    // then files/sub.
                                    if (parent == null) {
                                        while (fileParent != null) {
                                            parents.add(fileParent);
                                            fileParent = fileParent.getParentFile();
                                        }
                                        // No ancestors means the file sits directly in dataRoot.
                                        if (parents.isEmpty()) {
                                            target = dataRoot.findFile(assetFile.getName());
                                            parent = dataRoot;
                                        } else {
                                            Collections.reverse(parents);
                                            DocumentEntry temp = dataRoot;
                                            for (File fileP : parents) {
                                                parent = directAssetFileMap.get(fileP.getAbsolutePath());
                                                if (parent == null) {
                                                    parent = temp.findFile(fileP.getName());
                                                    if (parent == null) {
                                                        parent = temp.createDirectory(fileP.getName());
                                                    }
                                                    directAssetFileMap.put(fileP.getAbsolutePath(), parent);
                                                }
                                                temp = parent;
                                            }
                                            // If the last folder could be neither found nor
                                            // created, this entry is skipped.
                                            if (parent == null) {
                                                continue;
                                            }
                                            target = parent.findFile(assetFile.getName());
                                        }
                                    } else {
                                        target = parent.findFile(assetFile.getName());
                                    }
                                } else {
                                    // 可以忽略
                                    continue;
                                }

                                // Covers a file that does not exist yet, so one that does is written over.
                                if(target == null || !target.exists()){
                                    target = parent.createFile("*/*", assetFile.getName());
                                }
                                // StreamUtils reports bytes relative to this file, so they are
                                // added to the total reached before it began; e.g. 5000 bytes
                                // before plus now=2000 gives currentSize 7000.
                                long startBytes  = currentSize;
                                ParcelFileDescriptor parcelFileDescriptor = DocumentAccess.openFileDescriptor(context, target);
                                FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                                StreamUtils.copy(is, fileOutputStream, new StreamUtils.ProgressCallback() {
                                    @Override
                                    public boolean onProgress(long now, long total) {
                                        // Answers false once cancel has cleared copying.
                                        if(!copying){
                                            return false;
                                        }
                                        currentSize = startBytes + now;
                                        handler.obtainMessage(100).sendToTarget();
                                        return true;
                                    }
                                });
                                parcelFileDescriptor.close();
                                is.close();
                                fileOutputStream.close();
                                // Skips the plain-file code below, which serves all other
                                // branches.
                                continue;
                            } else {
                                // Scoped storage below Android 11 writes straight to the path
                                // under the storage root, with no obb renaming or data remap.
                                targetFile = new File(Environment.getExternalStorageDirectory(), filePath);
                            }
                        } else {
                            targetFile = new File(Environment.getExternalStorageDirectory(), filePath);
                            // Obb files move into this app's own obb directory. If the name lacks
                            // the package, the text between the second dot and .obb is replaced
                            // with it; e.g. main.1.com.old.obb with package com.new becomes
                            // main.1.com.new.obb.
                            if (filePath.contains("Android/obb/")) {
                                String obbName = targetFile.getName();
                                if (!obbName.contains(pkgName)) {
                                    int firstIndex = obbName.indexOf(".");
                                    if (firstIndex > -1) {
                                        int secondIndex = obbName.indexOf(".", firstIndex + 1);
                                        if (secondIndex > -1) {
                                            int endIndex = obbName.lastIndexOf(".obb");
                                            if (endIndex > -1) {
                                                String str = obbName.substring(secondIndex + 1, endIndex);
                                                if (!TextUtils.isEmpty(str)) {
                                                    obbName = obbName.replace(str, pkgName);
                                                }
                                            }
                                        }
                                    }
                                }
                                targetFile = new File(context.getObbDir(), obbName);
                            } else if (filePath.contains(startPath)) {
                                int index = filePath.indexOf(startPath);
                                if (index > -1) {
                                    String tempPath = filePath.substring(index + startPath.length());
                                    if (!TextUtils.isEmpty(tempPath)) {
                                        // getExternalFilesDir("files") is
                                        // Android/data/<pkg>/files/files, so two getParentFile
                                        // calls reach Android/data/<pkg>; tempPath keeps its
                                        // leading slash, e.g. /files/a.dat.
                                        File dataDir = context.getExternalFilesDir("files").getParentFile().getParentFile();
                                        LogUtil.logDebug("CopyObbHelper", "dataFile: " + dataDir.getAbsolutePath());
                                        LogUtil.logDebug("CopyObbHelper", "tempPath: " + tempPath);
                                        targetFile = new File(dataDir, tempPath);
                                    }
                                }
                            }
                        }

                        // As with the apk, deleting first stops a shorter new copy from keeping
                        // old trailing bytes.
                        if (targetFile.exists()) {
                            targetFile.delete();
                        }
                        LogUtil.logDebug("CopyObbHelper", "========================================>");
                        LogUtil.logDebug("CopyObbHelper", "filePath:" + filePath);
                        LogUtil.logDebug("CopyObbHelper", "file path:" + targetFile.getAbsolutePath());
                        File parent = targetFile.getParentFile();
                        LogUtil.logDebug("CopyObbHelper", "had parent file:" + parent.exists() + ", " + parent.getAbsolutePath());
                        // A plain file sitting where the folder must go is replaced by a folder so
                        // the write can proceed.
                        if (parent.exists()) {
                            if (parent.isFile()) {
                                parent.delete();
                                parent.mkdirs();
                            }
                        } else {
                            boolean result = parent.mkdirs();
                            LogUtil.logDebug("CopyObbHelper", "create parent dir:" + result);
                        }
                        LogUtil.logDebug("CopyObbHelper", "had parent file after:" + parent.exists());
                        LogUtil.log("<========================================");
                        os = new RandomAccessFile(targetFile, "rw");
                        while (copying && (len = is.read(buffer)) > -1) {
                            if (!copying) {
                                break;
                            }
                            os.write(buffer, 0, len);

                            currentSize += len;
                            LogUtil.logDebug("CopyObbHelper", "read size:" + len);
                            LogUtil.logDebug("CopyObbHelper", "mCurrentSize:" + currentSize);
                            LogUtil.logDebug("CopyObbHelper", "copy obb:" + targetFile.getAbsolutePath());
                            handler.obtainMessage(100).sendToTarget();
                        }
                        is.close();
                        os.close();
                        LogUtil.logDebug("CopyObbHelper", "aaa:" + targetFile.exists());
                    }
                    LogUtil.logDebug("CopyObbHelper", "333:" + (targetFile != null && targetFile.exists()));
                    // Reached after the last entry or after a cancel broke the loop; both send
                    // 101, with an empty path when cancelled.
                    if (!copying) {
                        apkFilePath = "";
                    }
                    handler.obtainMessage(101, apkFilePath).sendToTarget();
                } catch (Exception e) {
                    Log.i("CopyObbHelper", "startCopy", e);
                    e.printStackTrace();
                    if (!TextUtils.isEmpty(e.toString())) {
                        LogUtil.logDebug("CopyObbHelper", "startCopy Exception:" + e.toString());
                        FileLogger.getInstance().log("CopyObbHelper", "startCopy Exception:" + e.toString());
                    }
                    handler.obtainMessage(102).sendToTarget();
                }

            }
        }.start();
    }

    /**
     * Only clears the flag; the worker stops at its next check and then posts 101 with an empty
     * path, or 102 if an error comes first.
     */
    public void cancel() {
        copying = false;
    }

    //检查obb和data目录下面是否有文件
    public static boolean[] hasObbAndDataDirs(Context context) {
        // Matches header names by prefix, with no trailing slash, and returns {hasObb, hasData};
        // both stay false if listing fails.
        ZipFile sourceFile = new ZipFile(context.getApplicationInfo().sourceDir);
        boolean hasObb = false;
        boolean hasData = false;
        try {
            for (FileHeader entry : sourceFile.getFileHeaders()) {
                String name = entry.getFileName();
                if (name.startsWith("assets/sdcard/Android/obb")) {
                    hasObb = true;
                } else if (name.startsWith("assets/sdcard/Android/data")) {
                    hasData = true;
                }
            }
        } catch (Exception e) {
        }
        return new boolean[]{hasObb, hasData};
    }

    //Map<文件名, ZipEntry>
    public static Map<String, FileHeader> listSdcardEntries(Context context) throws ZipException {
        // Keys by bare file name, so entries with the same name in different folders keep only the
        // later one; any folder entry is keyed by its last path segment.
        Map<String, FileHeader> map = new HashMap<>();
        ZipFile sourceFile = new ZipFile(context.getApplicationInfo().sourceDir);
        for (FileHeader entry : sourceFile.getFileHeaders()) {
            String name = entry.getFileName();
            if (name.startsWith("assets/sdcard/")) {
                File file = new File(name);
                map.put(file.getName(), entry);
            }
        }
        return map;
    }


    /**
     * 获得外部缓存位置
     */
    public static String getExternalCachePath(Context context) {
        File cacheFile;
        // The external cache is used when storage is mounted or not removable, and gives an empty
        // string if that directory is null or missing; the internal cache is used only when
        // removable storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cacheFile = context.getExternalCacheDir();
            if (cacheFile == null || !cacheFile.exists()) {
                return "";
            }
        } else {
            cacheFile = context.getCacheDir();
        }
        return cacheFile.getPath();
    }

    /**
     * onStart runs on the caller of startCopy and the rest arrive on the main thread; onSuccess
     * gets an empty string when no infoplay entry existed or the copy was cancelled.
     */
    public interface CopyListener {
        void onStart(long totalSize);

        void onProgress(long currentSize, long totalSize);

        void onFailed();

        void onSuccess(String apkPath);
    }

}
