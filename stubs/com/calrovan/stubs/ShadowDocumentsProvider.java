package com.calrovan.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Part of the storage stand-in (StandInDocuments): Robolectric's ContentResolver asks providers in
 * the query form from before Android O, which DocumentsProvider refuses; this hands such a query on
 * in the current form, as Android's ContentResolver does.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return realProvider.query(uri, projection,
            ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
