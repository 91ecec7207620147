/*
 * Maps DocumentsContract URIs onto a plain folder. install registers the provider and sets the
 * base folder in a static field that every later call reads, so install must come before any URI
 * is used, and the next install replaces the folder. file() turns a "primary:" document id into a
 * file under base, and id() turns a file back into an id. query answers single documents and child
 * listings, and call answers create and delete. Each listed or created document is also registered
 * with the shadow resolver, so opening an input or output stream on its URI reaches the file.
 */
package com.cyvivan.apk.activity.write.local_draft;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Test-only shared-storage documents provider: answers the document URIs that the system folder
 * picker (ACTION_OPEN_DOCUMENT_TREE) hands out under the external-storage authority, with
 * document ids "primary:&lt;path&gt;" over a plain folder. A plain ContentProvider, since
 * Robolectric's resolver queries providers in the form DocumentsProvider refuses. File contents
 * are served through the resolver's stream suppliers: closing a provider's file descriptor needs
 * java.io opened to Robolectric on this JDK.
 */
public class FolderDocumentsProvider extends ContentProvider {

    static final String AUTHORITY = "com.android.externalstorage.documents";
    private static File base;

    /** Registers the provider over folder and returns the tree URI the picker gives for its child path. */
    static Uri install(File folder, String path) {
        base = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // create(info) attaches the provider under AUTHORITY and calls onCreate.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // For path "Documents" this gives the tree URI whose root id is "primary:Documents".
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    private static File file(Uri documentUri) {
        // Strips the "primary:" prefix. For example, id "primary:Documents/云上写作草稿" maps to
        // base/Documents/云上写作草稿.
        return new File(base, DocumentsContract.getDocumentId(documentUri).substring("primary:".length()));
    }

    private static String id(File file) {
        // relativize gives a path relative to base, and a directory's URI ends in "/", which is
        // removed. For example, base/Documents/ becomes "primary:Documents".
        return "primary:" + base.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    /**
     * This is the projection used when a query passes null.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /** Lets the app's resolver read and write f under its document URI. */
    private static void serve(Uri documentUri, File f) {
        // Each supplier opens a new stream per request. A new FileOutputStream truncates the file,
        // so each write replaces its whole contents.
        ShadowContentResolver resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(documentUri, () -> {
            try {
                return new FileInputStream(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        resolver.registerOutputStreamSupplier(documentUri, () -> {
            try {
                return new FileOutputStream(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Adds f's values for the cursor's columns, in their order. */
    private static void addRow(MatrixCursor cursor, File f) {
        // RowBuilder.add by column name skips columns absent from the cursor's projection, so any
        // caller projection is filled correctly.
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id(f));
        row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
        row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
        row.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        row.add(Document.COLUMN_SIZE, f.length());
        // Every document can be written and deleted, and directories can also have children
        // created in them.
        row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document's row, or its children's rows for a ".../children" URI. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        File f = file(uri);
        // A children URI ends in "children". Each child gets a row and is registered for streams.
        // A folder that listFiles cannot read (null) yields an empty cursor.
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    addRow(cursor, child);
                    serve(DocumentsContract.buildDocumentUriUsingTree(uri, id(child)), child);
                }
            }
        } else if (f.exists()) {
            // A document that does not exist yields an empty cursor, which is how the
            // missing-folder test sees no folder.
            addRow(cursor, f);
        }
        return cursor;
    }

    /** DocumentsContract.createDocument and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // EXTRA_URI carries the parent for createDocument and the target for deleteDocument.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        Bundle out = new Bundle();
        if ("android:createDocument".equals(method)) {
            File f = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
            boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
            try {
                // mkdirs or createNewFile returns false when the file already exists or cannot be
                // made, and that failure is raised as IllegalStateException.
                if (dir ? !f.mkdirs() : !f.createNewFile()) {
                    throw new IllegalStateException("cannot create " + f);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The new document's URI is built under the caller's tree, registered for streams and
            // returned in EXTRA_URI.
            Uri created = DocumentsContract.buildDocumentUriUsingTree(uri, id(f));
            serve(created, f);
            out.putParcelable(DocumentsContract.EXTRA_URI, created);
        } else if ("android:deleteDocument".equals(method)) {
            delete(file(uri));
        } else {
            // Any other method goes to ContentProvider's default handling.
            return super.call(method, arg, extras);
        }
        return out;
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. Each delete's
     * result is ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the mapped file directly, with the mode string ("r", "w", "rw" and so on) parsed
        // into ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Directories get the documents directory MIME type, and every other file gets
        // "text/plain", matching the rows built in addRow.
        return file(uri).isDirectory() ? Document.MIME_TYPE_DIR : "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Rows are never inserted, deleted or updated through the table API; document changes go
        // through call.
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
