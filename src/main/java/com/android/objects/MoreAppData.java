package com.android.objects;

/**
 * One entry of the more-apps list in the meta data.
 */
public class MoreAppData {
    public String app_name;
    public String app_icon_url;
    public String app_package;
}
