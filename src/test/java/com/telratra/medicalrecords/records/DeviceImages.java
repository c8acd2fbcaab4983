package com.telratra.medicalrecords.records;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's picture library (MediaStore "media") under Robolectric: the photo files added with
 * {@link #add}, newest first, as the system's media provider lists them.
 */
public class DeviceImages extends ContentProvider {

    private static final List<File> FILES = new ArrayList<>();

    /** Mounts the external storage and puts the media provider in place, with no photos yet. */
    static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FILES.clear();
        Robolectric.setupContentProvider(DeviceImages.class, MediaStore.AUTHORITY);
    }

    /** A photo taken with the camera: a file in DCIM/<folder> that the media provider lists. */
    static File add(String folder, String name) throws Exception {
        File file = Records.photo(new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder), name, 0);
        FILES.add(0, file);
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_MODIFIED});
        for (int i = 0; i < FILES.size(); i++) {
            File f = FILES.get(i);
            cursor.addRow(new Object[]{i + 1, f.getAbsolutePath(), "image/png", FILES.size() - i});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
