/*
 * Stand-in for the Cast SDK's MediaMetadata (not served here): titles and images of an item.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST";
    public static final String KEY_ALBUM_ARTIST = "com.google.android.gms.cast.metadata.ALBUM_ARTIST";
    public static final String KEY_ALBUM_TITLE = "com.google.android.gms.cast.metadata.ALBUM_TITLE";
    public static final String KEY_TRACK_NUMBER = "com.google.android.gms.cast.metadata.TRACK_NUMBER";

    private final Bundle values = new Bundle();
    private final List<WebImage> images = new ArrayList<>();

    /**
     * The media type is ignored in this stub, unlike the Cast SDK, whose MediaMetadata keeps it
     * for getMediaType.
     */
    public MediaMetadata(int type) {}

    public void putString(String key, String value) { values.putString(key, value); }

    public String getString(String key) { return values.getString(key); }

    public void putInt(String key, int value) { values.putInt(key, value); }

    public void addImage(WebImage image) { images.add(image); }

    public List<WebImage> getImages() { return images; }
}
