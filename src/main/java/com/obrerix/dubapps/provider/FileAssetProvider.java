/*
 * Maps the path of a content URI to an asset name and answers opens, MIME type lookups and
 * name-and-size queries from the AssetManager. Every write throws UnsupportedOperationException.
 */
package com.obrerix.dubapps.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets read-only to other apps: content://&lt;authority&gt;/&lt;asset path&gt;.
 */
public class FileAssetProvider extends ContentProvider {

    private static String assetPath(Uri uri) {
        return uri.getPath().substring(1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored; openFd fails for assets stored compressed, and those then report
        // FileNotFoundException just like missing ones.
        try {
            return getContext().getAssets().openFd(assetPath(uri));
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // The extension is taken from the whole URI string and then mapped through MimeTypeMap.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored: the cursor always has a display name
        // and a size column and one row for the asset.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try (AssetFileDescriptor file = openAssetFile(uri, "r")) {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file.getLength()});
        } catch (IOException e) {
            // The result is null, not an empty cursor, when the asset cannot be opened.
            return null;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
