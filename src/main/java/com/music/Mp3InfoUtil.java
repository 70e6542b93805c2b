/*
 * Looks up one audio file in the external media store by its exact path and copies that row's
 * columns into an Mp3Info. It also loads cover art as a Bitmap through the store's album-art
 * content URIs. getArtwork tries the album's art first and then the per-song art, and decode turns
 * any failure to open or read a stream into null. The id and album_id that getMp3Infos reads are
 * the kind of ids getArtwork takes.
 */
package com.music;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

/**
 * Reads a track's metadata and cover from the device's media store.
 */
public class Mp3InfoUtil {
    /**
     * Base of the album-art URIs: an album id is appended to it to address that album's cover.
     */
    private static final Uri ALBUMART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Returns null when the media store does not know the path.
     */
    public static Mp3Info getMp3Infos(Context context, String path) {
        // The selection compares the DATA column exactly with the path, so a path spelt
        // differently from the store's, such as in another case or with an extra slash, finds
        // nothing. The projection's order fixes the column indexes read below, so adding or moving
        // a column means renumbering every getter.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATA
                },
                MediaStore.Audio.Media.DATA + "=?", new String[] {path}, null);
        // A null cursor is handled the same way as no matching row.
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is used, so any further rows for the same path are
            // ignored.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Mp3Info info = new Mp3Info();
            info.id = cursor.getLong(0);
            info.title = cursor.getString(1);
            info.artist = cursor.getString(2);
            info.album = cursor.getString(3);
            info.album_id = cursor.getLong(4);
            info.duration = cursor.getInt(5);
            info.size = cursor.getLong(6);
            info.url = cursor.getString(7);
            return info;
        } finally {
            // Closing in finally releases the cursor on every return, including the early null
            // when there is no row.
            cursor.close();
        }
    }

    /**
     * The album's cover, else the song's own, else null.
     */
    public static Bitmap getArtwork(Context context, long songId, long albumId) {
        ContentResolver resolver = context.getContentResolver();
        Bitmap bitmap = null;
        if (albumId >= 0) {
            bitmap = decode(resolver, ContentUris.withAppendedId(ALBUMART_URI, albumId));
        }
        if (bitmap == null && songId >= 0) {
            bitmap = decode(resolver, Uri.parse("content://media/external/audio/media/" + songId + "/albumart"));
        }
        return bitmap;
    }

    /**
     * Returns null both when the stream cannot be opened and when its bytes do not decode, because
     * decodeStream gives null for undecodable data and any exception is caught here.
     */
    private static Bitmap decode(ContentResolver resolver, Uri uri) {
        try {
            InputStream in = resolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
