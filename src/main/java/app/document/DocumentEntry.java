/*
 * Each entry carries its tree URI next to its own URI, so every child it finds or creates is
 * addressed under the same granted tree. Provider failures are logged and returned as null or
 * false instead of being thrown.
 */
package app.document;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * A document, file or folder, within a granted tree. Lookups and creation go to its provider
 * through the ContentResolver.
 */
public class DocumentEntry {

    public Context context;
    public Uri treeUri;
    public Uri uri;

    public DocumentEntry(Context context, Uri treeUri, Uri uri) {
        this.context = context;
        this.treeUri = treeUri;
        this.uri = uri;
    }

    /**
     * The child with that display name, or null.
     */
    public DocumentEntry findFile(String name) {
        // Lists this document's children through the tree, fetching only the ID and display name
        // columns.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                DocumentsContract.getDocumentId(uri));
        String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(childrenUri, projection, null, null, null)) {
            // A null cursor simply means there are no children to search.
            while (cursor != null && cursor.moveToNext()) {
                // Column 1 is the display name and column 0 is the ID, in projection order. The
                // first exact, case-sensitive match wins.
                if (name.equals(cursor.getString(1))) {
                    return new DocumentEntry(context, treeUri,
                            DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public DocumentEntry createDirectory(String name) {
        // A folder is a document with the directory MIME type.
        return createFile(DocumentsContract.Document.MIME_TYPE_DIR, name);
    }

    /**
     * The new document, or null when the provider refuses it.
     */
    public DocumentEntry createFile(String mimeType, String name) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, name);
            if (created != null) {
                return new DocumentEntry(context, treeUri, created);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean exists() {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            // A document whose query returns a row exists, and any query failure counts as not
            // existing.
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
