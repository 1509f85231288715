/*
 * Turns folder paths such as Android/obb into tree and document URIs of the external storage
 * provider, and checks for a persisted grant on that tree. It also finds or creates a package's
 * folder inside the tree as a DocumentEntry. Files are then written by opening a descriptor on an
 * entry's URI.
 */
package app.document;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;

/**
 * Scoped-storage access (API 30+) to the Android/obb and Android/data folders, through the
 * system's external storage documents provider and a tree the user has granted.
 */
public class DocumentAccess {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String obbPath = "Android/obb";
    public static final String dataPath = "Android/data";

    public static String getDocumentId(String path) {
        // Document IDs on the primary volume are the path after primary:, so Android/obb becomes
        // primary:Android/obb.
        return "primary:" + path;
    }

    public static Uri getTreeUri(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, getDocumentId(path));
    }

    /**
     * The folder as a document, for ACTION_OPEN_DOCUMENT_TREE's EXTRA_INITIAL_URI.
     */
    public static Uri getDocumentUri(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, getDocumentId(path));
    }

    /**
     * True only when a persisted read and write grant on the folder's tree is held.
     */
    public static boolean hasPermission(Context context, String path) {
        Uri treeUri = getTreeUri(path);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Only an exact tree URI match counts, so a grant on another tree, even one containing
            // this folder, is ignored.
            if (permission.getUri().equals(treeUri) && permission.isReadPermission()
                    && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    public static DocumentEntry getObbDirectory(Context context, String packageName) {
        return getDirectory(context, obbPath, packageName);
    }

    public static DocumentEntry getDataDirectory(Context context, String packageName) {
        return getDirectory(context, dataPath, packageName);
    }

    /**
     * path/packageName within the tree of path, created when missing.
     */
    public static DocumentEntry getDirectory(Context context, String path, String packageName) {
        Uri treeUri = getTreeUri(path);
        // The root document is addressed through the tree URI so that child queries and creation
        // fall under the tree's grant.
        DocumentEntry root = new DocumentEntry(context, treeUri,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, getDocumentId(path)));
        DocumentEntry directory = root.findFile(packageName);
        // A missing folder is created, and the result is still null if the provider refuses.
        if (directory == null) {
            directory = root.createDirectory(packageName);
        }
        return directory;
    }

    public static ParcelFileDescriptor openFileDescriptor(Context context, DocumentEntry entry)
            throws FileNotFoundException {
        // Mode "w" opens for writing, and the caller owns and closes the descriptor.
        return context.getContentResolver().openFileDescriptor(entry.uri, "w");
    }
}
