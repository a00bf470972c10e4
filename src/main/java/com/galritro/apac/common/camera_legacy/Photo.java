package com.galritro.apac.common.camera_legacy;

/**
 * One photo: its file name, notes, rotation in degrees, JPEG size in bytes and the JPEG bytes.
 */
public class Photo {
    public final String name;
    public final String notes;
    public final int rotation;
    /**
     * Stored as passed, not derived from data, so callers keep the two matching.
     */
    public final int size;
    public final byte[] data;

    public Photo(String name, String notes, int rotation, int size, byte[] data) {
        this.name = name;
        this.notes = notes;
        this.rotation = rotation;
        this.size = size;
        this.data = data;
    }
}
