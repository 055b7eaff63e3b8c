/*
 * A MediaStore provider registered under MediaStore.AUTHORITY that records its calls for tests to
 * inspect. Deletes store their first selection argument in deleted; every call() stores its arg in
 * scanned and answers with a numbered content URI. Query, insert, update and getType are inert.
 */
package com.zenmelix.shou.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The media store the host lacks (HOST.md): it keeps the selection arguments of each delete, and
 * the files it scans when the system hands a camera app a content URI for an app's file URI.
 */
public final class MediaStoreProvider extends ContentProvider {
    /**
     * Public lists that tests read directly; entries are added in call order and duplicates are
     * kept.
     */
    public final List<String> deleted = new ArrayList<>();
    public final List<String> scanned = new ArrayList<>();

    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        deleted.add(selectionArgs[0]);
        // Always reports one row deleted, whatever the selection matches.
        return 1;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Records arg whatever the method name is.
        scanned.add(arg);
        Bundle out = new Bundle();
        // The URI is numbered by the number of scans so far: the first returns
        // .../external/file/1, the second .../external/file/2.
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + MediaStore.AUTHORITY + "/external/file/" + scanned.size()));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows are ever served; a query gets null.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
