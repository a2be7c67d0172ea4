package com.android.objects;

/**
 * A download waiting to finish; share_type 0 save, 1 set as, 2 share.
 */
public class MyQueue {
    public ImageData photo;
    public int share_type;
}
