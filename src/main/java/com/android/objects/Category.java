package com.android.objects;

import java.util.ArrayList;

/**
 * One page of the ideas gallery: statuscode 1 with images, 0 past the end.
 */
public class Category {
    public int statuscode;
    public String total_count;
    public ArrayList<ImageData> imageData;
}
