/*
 * Maps each image kind to an id string and a pixel size, and builds image URLs from an image id
 * plus that size. valueOfId turns a stored id string back into a constant.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import android.support.annotation.NonNull;

public enum TidalImage {

    NONE("0", ""),
    ALBUM("1", "320x320"),
    ALBUM_BIG("2", "750x750"),
    ARTIST("3", "320x320"),
    MOOD("4", "320x320"),
    GENRE("5", "320x320"),
    PLAYLIST("6", "480x320"),
    CATEGORY("7", "140x140"),
    USER("8", "210x210");

    // The system property akconnect.tidal.images points image URLs at another server.
    private static final String IMAGE_URL = System.getProperty("akconnect.tidal.images", "http://resources.tidal.com/images/");

    private String mId;
    private String mSize;

    TidalImage(String id, String size) {
        mId = id;
        mSize = size;
    }

    /**
     * Returns null when the id is null or empty, or when image is null. Otherwise dashes in the id
     * become path separators, so id "ab-cd" with ALBUM gives IMAGE_URL + "ab/cd/320x320.jpg".
     */
    public static String getImageUrl(String id, TidalImage image) {
        String imageUrl = null;
        if (id != null && !id.isEmpty() && image != null) {
            imageUrl = IMAGE_URL + id.replace("-", "/") + "/" +
                    image.getSize() + ".jpg";
        }
        return imageUrl;
    }

    @NonNull
    public static TidalImage valueOfId(String id) {
        // Null or unknown ids fall back to NONE, so the result is never null. The first constant
        // whose id matches wins.
        TidalImage image = NONE;
        if (id != null) {
            for (TidalImage tidalImage : values()) {
                if (id.equals(tidalImage.getId())) {
                    image = tidalImage;
                    break;
                }
            }
        }
        return image;
    }

    public String getId() {
        return mId;
    }

    public String getSize() {
        return mSize;
    }
}
