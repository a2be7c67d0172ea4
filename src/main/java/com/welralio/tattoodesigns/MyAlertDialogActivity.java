/*
 * Acts as a see-through pass-through screen launched with intent extras, likely from a
 * notification. It records in a preference whether the intent carried "notify_open", logs the
 * title, message, app_url and icon_url extras, and then opens app_url. Without a URL it simply
 * finishes.
 */
package com.welralio.tattoodesigns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AppShareHelper;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;

public class MyAlertDialogActivity extends BaseActivity {

    /*
    * function to save notification
    * */
    private void saveNotificationOpen() {
        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }
        if (getIntent().hasExtra("notify_open")) {
            AppUtils.putPreference(getActivity(), "notification_open", 1);
        } else {
            AppUtils.putPreference(getActivity(), "notification_open", 0);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_alert_dialog);
        // A transparent window background keeps the screen from covering what is behind it while
        // it opens the URL and finishes.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        saveNotificationOpen();
        // Starts empty; getStringExtra can still set it to null, which the check below also treats
        // as "no URL".
        String url = "";
        if (getIntent() != null && getIntent().hasExtra("title")) {
            Logger.debug("MyAlertDialogActivity", "title: " + getIntent().getStringExtra("title"));
        }
        if (getIntent() != null && getIntent().hasExtra("message")) {
            Logger.debug("MyAlertDialogActivity", "message: " + getIntent().getStringExtra("message"));
        }
        if (getIntent() != null && getIntent().hasExtra("app_url")) {
            url = getIntent().getStringExtra("app_url");
            Logger.debug("MyAlertDialogActivity", "app_url: " + url);
        }
        if (getIntent() != null && getIntent().hasExtra("icon_url")) {
            Logger.debug("MyAlertDialogActivity", "icon_url: " + getIntent().getStringExtra("icon_url"));
        }
        // With no usable URL there is nothing to open, so the screen closes at once.
        if (url == null || url.length() == 0) {
            finish();
        } else {
            openUrl(url);
        }
    }

    /*
    * function to open an url
    * */
	public void openUrl(String url) {
        try {
            Intent intent;
            if (url.contains("play.google.com")) {
                Uri uri = Uri.parse(url);
                String packageName = uri.getQueryParameter("id");
                try {
                    if (packageName != null && packageName.length() != 0) {
                        if (!AppUtils.isAppInstalled(getActivity(), packageName)) {
                            AppShareHelper.openStoreListing(getActivity(), packageName);
                        } else {
                            AppShareHelper.openAppByPackage(getActivity(), packageName);
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivityForResult(intent, 108);
                    }

                } catch (Exception e) {
                    Logger.logError(e);
                }
            } else {
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivityForResult(intent, 108);
                } catch (Exception e) {
                    Logger.logError(e);
                }
            }
            finish();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

}
