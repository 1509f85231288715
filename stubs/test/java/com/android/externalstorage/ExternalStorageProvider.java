package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's external storage documents provider
 * (com.android.externalstorage.documents), over Environment.getExternalStorageDirectory(). It
 * answers what DocumentsContract asks: a document and its children, creation of files and
 * folders (a name already taken gets " (1)", " (2)"... as the system's does), and opening a file. Document ids are "primary:" and the path under the storage.
 * Register it with Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY).
 */
public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Only these four columns are given by default. The system's provider also reports flags and
     * last-modified time, so a lookup for COLUMN_FLAGS finds no column here.
     */
    public static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    public static File getFile(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = getFile(documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                addRow(cursor, documentId + "/" + children[i].getName(), children[i]);
            }
        } else if (file.exists()) {
            addRow(cursor, documentId, file);
        }
        return cursor;
    }

    public void addRow(MatrixCursor cursor, String documentId, File file) {
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, getType(file))
                .add(Document.COLUMN_SIZE, file.length());
    }

    /**
     * DocumentsContract.createDocument: extras hold the parent's uri, the mime type and the name.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only createDocument is served. The system's DocumentsProvider also handles calls such as
        // renaming and deleting documents, which here fall through to ContentProvider.call.
        if (!"android:createDocument".equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri parent = extras.getParcelable("uri");
        boolean directory = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        int dot = directory || name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        String documentId = DocumentsContract.getDocumentId(parent) + "/" + name;
        for (int n = 1; getFile(documentId).exists(); n++) {
            documentId = DocumentsContract.getDocumentId(parent) + "/" + name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
        }
        File file = getFile(documentId);
        try {
            if (!(directory ? file.mkdirs() : file.createNewFile())) {
                throw new IllegalStateException("Failed to create " + documentId);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, documentId));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    public String getType(File file) {
        // Every file gets application/octet-stream here, whereas the system's provider takes the
        // type from the file's extension.
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public String getType(Uri uri) {
        return getType(getFile(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
