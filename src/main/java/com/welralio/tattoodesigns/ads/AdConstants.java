package com.welralio.tattoodesigns.ads;

/**
 * Request codes shared by the screens.
 */
public class AdConstants {
    public static final int PERMISSION_REQUEST_CODE = 301;
    public static final int AD_REQUEST_CODE = 302;
    public static final int SHARE_REQUEST_CODE = 303;
    /** Asset read when the install check fails; no such asset ships, so the read finds nothing. */
    public static final String CHECK_FAILED = "check_failed";
}
