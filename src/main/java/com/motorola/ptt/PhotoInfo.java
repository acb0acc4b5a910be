/*
 * Immutable pair of list position and photo id; both are fixed at construction, so rebinding a row
 * needs a new instance.
 */
package com.motorola.ptt;

/**
 * Tag of a list row's photo view: the row it was bound for and the photo it waits for, so a late
 * photo is not drawn into a reused row.
 */
public final class PhotoInfo {
    public final int position;

    public final long photoId;

    public PhotoInfo(int position, long photoId) {
        this.position = position;
        this.photoId = photoId;
    }
}
