/*
 * Maps Media objects to rows behind NdmContract.MEDIA_URI, and deletes the files that rows point
 * to. Rows are written with getContentValues and read back by column position with
 * getMedia(Cursor). Lookups by id, remote id or file path all take the first matching row. The two
 * delete methods remove files on disk only and leave the rows in the provider.
 */
package com.motorola.ptt.conversation;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.ptt.data.NdmContract;

import java.io.File;

public class MediaDAO {
    /**
     * Ordinals must follow the column order in MEDIA_PROJECTION, which getMedia(Cursor) relies on.
     */
    public enum MediaProjectionIndexes {
        Id,
        RemoteId,
        Text,
        Path,
        Status
    }

    public static String[] MEDIA_PROJECTION = new String[] {
            "_id",
            "remote_id",
            "text",
            "path",
            "status"
    };

    /**
     * Adds a Media element to the database and sets its id.
     * 
     * @return true if saved
     */
    boolean addMedia(Context context, Media media) {
        // The media's status must be set before saving, because getContentValues reads its
        // ordinal.
        Uri mediaUri = context.getContentResolver().insert(NdmContract.MEDIA_URI,
                getContentValues(media));
        if (mediaUri != null) {
            media.setId(ContentUris.parseId(mediaUri));
        }
        return mediaUri != null && media.getId() >= 0;
    }

    /**
     * Looks up the stored path for one row and deletes that file; the database row itself is not
     * removed.
     */
    boolean deleteMediaContent(Context context, long id) {
        final int pathIdx = 0;
        final String[] projection = new String[] {
                "path"
        };
        Uri mediaUri = ContentUris.withAppendedId(NdmContract.MEDIA_URI, id);
        Cursor cursor = null;
        boolean ok = true;
        try {
            cursor = context.getContentResolver().query(mediaUri, projection,
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                final String contentPath = cursor.getString(pathIdx);
                // A row whose path is null has no file to delete.
                if (contentPath != null) {
                    File file = new File(contentPath);
                    // The result of File.delete is not checked, so a file that is missing or
                    // locked goes unnoticed.
                    file.delete();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ok;
    }

    void deleteAllMediaContent(Context context) {
        final int pathIdx = 0;
        // Limiting the query to rows with a path keeps getString from returning null in the loop
        // below.
        final String selection = "path"
                + " IS NOT NULL";
        final String[] projection = new String[] {
                "path"
        };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(NdmContract.MEDIA_URI,
                    projection, selection, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final String contentPath = cursor
                            .getString(pathIdx);
                    File file = new File(contentPath);
                    file.delete();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Works only for media that already have a stored id; success means exactly one row changed.
     */
    public boolean updateMedia(Context context, Media media) {
        Uri mediaUri = ContentUris.withAppendedId(NdmContract.MEDIA_URI,
                media.getId());
        int updatedRows = context.getContentResolver().update(mediaUri,
                getContentValues(media), null, null);
        return updatedRows == 1;
    }

    /**
     * Returns null when no row has this id; the cursor is always closed.
     */
    public Media getMedia(Context context, long id) {
        Media media = null;
        final Uri mediaUri = ContentUris.withAppendedId(NdmContract.MEDIA_URI,
                id);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(mediaUri,
                    MEDIA_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                media = getMedia(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return media;
    }

    /**
     * Shared reader for the URI-based lookups: the first row returned by the provider is used and
     * any others are ignored.
     */
    private Media getMedia(Context context, Uri mediaUri) {
        Media media = null;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(mediaUri,
                    MEDIA_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                media = getMedia(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return media;
    }

    /**
     * Filters by a remote_id query parameter on the media URI, so the provider is expected to
     * apply that filter.
     */
    public Media getMedia(Context context, String id) {
        Uri mediaUri = NdmContract.MEDIA_URI.buildUpon()
                .appendQueryParameter("remote_id", id).build();
        return getMedia(context, mediaUri);

    }

    /**
     * Same approach as the remote id lookup, using a media_path query parameter.
     */
    public Media getMediaByFilePath(Context context, String path) {
        Uri mediaUri = NdmContract.MEDIA_URI.buildUpon()
                .appendQueryParameter("media_path", path)
                .build();

        return getMedia(context, mediaUri);
    }

    private static ContentValues getContentValues(Media media) {
        ContentValues values = new ContentValues();

        values.put("remote_id", media.getRemoteId());
        values.put("text", media.getText());
        values.put("path", media.getPath());
        // Status is stored as its enum ordinal; a null status throws NullPointerException here.
        values.put("status", media.getStatus().ordinal());
        return values;
    }

    public static Media getMedia(Cursor cursor) {
        Media media = new Media();
        media.setId(cursor.getLong(MediaProjectionIndexes.Id.ordinal()));
        media.setRemoteId(cursor.getString(MediaProjectionIndexes.RemoteId.ordinal()));
        media.setText(cursor.getString(MediaProjectionIndexes.Text.ordinal()));
        media.setPath(cursor.getString(MediaProjectionIndexes.Path.ordinal()));
        // Converts the stored ordinal back to an enum; a value outside MediaStatus's range throws
        // ArrayIndexOutOfBoundsException.
        media.setStatus(Media.MediaStatus.values()[cursor.getInt(MediaProjectionIndexes.Status.ordinal())]);
        return media;
    }
}
