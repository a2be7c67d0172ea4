package com.android.objects;

/**
 * One image of the ideas gallery as the image server lists it.
 */
public class ImageData {
    public String id;
    public String name;
}
