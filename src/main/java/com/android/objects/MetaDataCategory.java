package com.android.objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The meta data that the image server serves and pref "meta_data" keeps: image paths per picker
 * and the more-apps list.
 */
public class MetaDataCategory {
    @SerializedName("body_parts")
    public ArrayList<String> bodyPartsDatas;
    @SerializedName("borders")
    public ArrayList<String> bordersDatas;
    @SerializedName("backgrounds")
    public ArrayList<String> backgroundsDatas;
    @SerializedName("stickers")
    public ArrayList<String> stickersDatas;
    @SerializedName("textures")
    public ArrayList<String> textureDatas;
    @SerializedName("tattoos")
    public ArrayList<String> tattoosDatas;
    @SerializedName("more_apps")
    public ArrayList<MoreAppData> moreAppsDatas;
}
