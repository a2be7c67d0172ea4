/*
 * Shows the start layout for one second, then opens SplashActivity and finishes; leaving earlier
 * cancels that switch.
 */
package com.welralio.tattoodesigns;

import android.content.Intent;
import android.os.Bundle;

import com.pixel.car.photo.editor.app.R;

public class StartActivity extends BaseActivity {
    private String logTag = "StartActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        handler.removeCallbacks(splashRunnable);
        // The delay is in milliseconds, so splashRunnable runs on handler one second after
        // creation.
        handler.postDelayed(splashRunnable, 1000);
    }

    Runnable splashRunnable = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(splashRunnable);
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 9824);
            // Finishing right after the start removes this screen, so back from the splash cannot
            // return to it.
            finish();
        }
    };


    @Override
    public void onBackPressed() {
        // Back and destroy both drop the pending runnable, so no SplashActivity starts after the
        // user has left.
        handler.removeCallbacks(splashRunnable);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(splashRunnable);
        super.onDestroy();
    }
}
