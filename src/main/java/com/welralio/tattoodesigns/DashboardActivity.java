/*
 * Hosts the dashboard screen. onCreate removes any existing "DashBoardFragmant" and installs a
 * fresh DashboardFragment, and switchFragment then stacks further fragments such as the image
 * details screen on the back stack using hide/show and custom animations. Fragments call
 * showImageDetails, onImageNavigated and onImageLoaded to tie navigation to interstitials and to a
 * delayed ad reload run by reloadRunnable on the inherited handler. The options menu covers
 * rating, more apps, sharing, cache clearing and an on/off push choice stored in "send_push".
 * onBackPressed pops the stack and reloads the dashboard once the stack is empty.
 */
package com.welralio.tattoodesigns;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppShareHelper;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.ads.ResultCallback;
import com.welralio.tattoodesigns.analytics.AnalyticsUtils;
import com.welralio.tattoodesigns.cache.CacheCleaner;
import com.welralio.tattoodesigns.imagedetails.DashboardFragment;
import com.welralio.tattoodesigns.imagedetails.ImageDetailsFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

public class DashboardActivity extends BaseActivity {

    private FragmentManager fragmentManager;
    private Fragment dashboardFragment;
    /**
     * The tag of the fragment switchFragment hides next. It only changes when a fragment is newly
     * added, not when an already-added one is shown again.
     */
    private String currentFragmentTag;
    /**
     * Shared by onCreate and switchFragment. Each use starts a new transaction before committing,
     * so a stale one is never reused.
     */
    private FragmentTransaction transaction;

    /**
     * Kept so dismissFrequencyDialog can close an earlier instance. It is null when no dialog is
     * open.
     */
    private AlertDialog frequencyDialog;

    private String tag = "DashboardActivity";

    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        initImageLoader();

        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setTitle(R.string.title_dashboard);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.header));
        }


        try
        {
            fragmentManager = getSupportFragmentManager();

            try
            {
                // A fragment restored under this tag, for example after recreation, is removed and
                // the back stack popped once before a new instance replaces the container content
                // below.
                DashboardFragment df = (DashboardFragment) fragmentManager.findFragmentByTag("DashBoardFragmant");
                if(df!=null)
                {
                    Logger.debug(tag, "onCreate DashBoardFragmant");
                    transaction = fragmentManager.beginTransaction();
                    transaction.remove(df);
                    transaction.commit();
                    fragmentManager.popBackStack();
                }
            }
            catch (Exception e)
            {
                Logger.logException(getActivity(), "DashBoardFragmant popBackStack", e);
            }

            dashboardFragment = new DashboardFragment();
            currentFragmentTag = "DashBoardFragmant";
            fragmentManager.beginTransaction().replace(R.id.frame_container, dashboardFragment, "DashBoardFragmant").commit();

        }catch (Exception e){
            Logger.logError(e);
        }

        // Banner and interstitial ads are requested only while a network is available.
        if(AppUtils.isNetworkAvailable(getActivity()))
        {
            loadAds();
            loadInterstitialAd();
        }
    }

    private void initImageLoader()
    {
        try
        {
            imageLoader = ImageLoader.getInstance();
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean returnValue = true;

        // Both rate items behave the same way. Offline, they show a connection alert. Online, they
        // log the event, set "rateus_count" to -1 and open the store.
        if(id == R.id.tvSettingRateus)
        {
            try
            {
                if(!AppUtils.isNetworkAvailable(getActivity()))
                {
                    alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                }
                else
                {
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store","Dashboard",getString(R.string.btn_rate_us));

                    AppUtils.putPreference(getActivity(), "rateus_count", -1);

                    AppShareHelper.rateApp(getActivity());
                }
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
        else if(id == R.id.action_rate_us)
        {
            try
            {
                if(!AppUtils.isNetworkAvailable(getActivity()))
                {
                    alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                }
                else
                {
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store","Dashboard",getString(R.string.btn_rate_us));

                    AppUtils.putPreference(getActivity(), "rateus_count", -1);

                    AppShareHelper.rateApp(getActivity());
                }
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
        else if(id == R.id.more_from_us)
        {
            try
            {
                if(!AppUtils.isNetworkAvailable(getActivity()))
                {
                    alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                }
                else
                {
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store","Dashboard",getString(R.string.btn_more_apps));

                    AppShareHelper.openDeveloperPage(getActivity());
                }
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
        else if(id == R.id.tell_a_friend_btn)
        {
            try
            {
                if(!AppUtils.isNetworkAvailable(getActivity()))
                {
                    alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
                }
                else
                {
                    AnalyticsUtils.logEvent(getActivity(), "Google Play Store","Dashboard",getString(R.string.btn_tell_a_friend));

                    AppShareHelper.shareApp(getActivity());
                }
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
        else if(id == R.id.tvClearCache)
        {
            try
            {
                AnalyticsUtils.logEvent(getActivity(), "Google Play Store","Dashboard",getString(R.string.title_clear_cache));

                clearCache();
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
        else if(id == R.id.tvSettingNotification)
        {
            try
            {
                AnalyticsUtils.logEvent(getActivity(), "Google Play Store","Dashboard",getString(R.string.title_notification));

                showFrequencyDialog();
            }
            catch (Exception e)
            {
                Logger.logError(e);
            }
        }
        else
        {
            // Other ids fall through to the base class. Handled ids return true even if their
            // action threw and was logged.
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Runs CacheCleaner on the app cache, then clears ImageLoader's memory and disk caches and
     * stops its pending tasks. It then stores today's date in "dd-MM-yyyy" form under
     * "last_user_update". The confirmation message is shown even when getInstance returns null.
     */
    public void clearCache()
    {
        try
        {
            CacheCleaner cacheCleaner = new CacheCleaner(getActivity());
            cacheCleaner.clean();

            ImageLoader imageLoader = ImageLoader.getInstance();

            if(imageLoader!=null)
            {
                imageLoader.clearMemoryCache();
                imageLoader.clearDiskCache();
                imageLoader.stop();

                AppUtils.putPreference(getApplicationContext(),
                        "last_user_update",
                        AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"));
            }

            alertHelper.showMessage(getActivity(), getString(R.string.message_cache_cleared));
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Does nothing when no dialog is held. Otherwise it dismisses and cancels the dialog and drops
     * the reference, so showFrequencyDialog always builds a fresh one.
     */
    private void dismissFrequencyDialog()
    {
        try
        {
            if(frequencyDialog!=null)
            {
                if(frequencyDialog.isShowing())
                {
                    frequencyDialog.dismiss();
                }

                frequencyDialog.cancel();
                frequencyDialog = null;
            }
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    private void showFrequencyDialog()
    {
        try
        {
            dismissFrequencyDialog();

            boolean sendPush = AppUtils.getBooleanPreference(getActivity(),"send_push",true);

            // In freq_notification, index 1 means pushes on and index 0 means off, matching the
            // click handler below. "send_push" defaults to true, so index 1 is preselected when
            // the preference is unset.
            int checkedItem = 1;

            if(!sendPush)
            {
                checkedItem =0;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getDialogContext(getActivity()));

            builder.setTitle(R.string.title_freq_notification);
            builder.setCancelable(true);

            builder.setSingleChoiceItems(R.array.freq_notification, checkedItem, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(which ==0)
                    {
                        AppUtils.putPreference(getActivity(), "send_push", false);
                    }
                    else
                    {
                        AppUtils.putPreference(getActivity(), "send_push", true);
                    }

                    // Notifications are rescheduled after every choice, even if the
                    // already-selected item is tapped again.
                    AppUtils.scheduleNotifications(true, getActivity());

                    dismissFrequencyDialog();
                }
            });

            frequencyDialog = builder.create();

            frequencyDialog.show();
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * Builds one transaction that hides the current fragment, then shows or adds the new one under
     * TAG and records it on the back stack. If the top entry is the details screen, that fragment
     * is removed and popped first, so details screens do not pile up. If the top entry already
     * carries TAG (ignoring case), the method returns without committing. With a null
     * switchFragment nothing is committed.
     */
    public void switchFragment(Fragment switchFragment, String TAG)
    {
        transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_out_right,R.anim.slide_in_left,R.anim.slide_in_left_rev,R.anim.slide_out_right_rev);

        //checking if already fragment in stack
        if (fragmentManager.getBackStackEntryCount() >= 1)
        {
            //last added fragment
            String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() -1).getName();

            if(tag.equals("ImageDetailsFragmant"))
            {
                try
                {
                    ImageDetailsFragment detailsFragment = (ImageDetailsFragment) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
                    if(detailsFragment!=null)
                    {
                        Logger.debug(this.tag, "switchFragment ImageDetailsFragmant");
                        FragmentTransaction removal = fragmentManager.beginTransaction();
                        removal.remove(detailsFragment);
                        removal.commit();
                        fragmentManager.popBackStack();
                    }
                }
                catch (Exception e)
                {
                    Logger.logException(getActivity(), "ImageDetailsFragmant popBackStack", e);
                }
            }
            else
            {
                //if same fragment already in page don't do any thing
                if (tag.equalsIgnoreCase(TAG))
                {
                    return;
                }
            }
        }

        Fragment lastFragment = fragmentManager.findFragmentByTag(currentFragmentTag);

        if(lastFragment!=null)
        {
            transaction.hide(lastFragment);
        }

        if( switchFragment != null )
        {
            if (switchFragment.isAdded())
            {
                transaction.show(switchFragment);
            }
            else
            {
                transaction.add(R.id.frame_container, switchFragment, TAG);
                // Only a newly added fragment becomes the one hidden by the next switch.
                currentFragmentTag = TAG;
            }

            transaction.addToBackStack(TAG);
            transaction.commit();
        }
    }

    /**
     * The details screen opens after showInterstitialAd reports back, whatever showFullAds is.
     * Concatenating with "" turns a null start or total into the text "null".
     */
    public void showImageDetails(final String start, final String total, final String imageJson)
    {
        try
        {
            showInterstitialAd(new ResultCallback()
            {
                @Override
                public void onResult(boolean showFullAds)
                {

                    // Runs inside the ad callback, so a new details fragment is built for each
                    // call with "start", "total" and the raw "Category" JSON as arguments.
                    Fragment detailsFragment =  new ImageDetailsFragment();
                    Bundle args = new Bundle();
                    args.putString("start", "" + start);
                    args.putString("total", "" + total);
                    args.putString("Category", imageJson);
                    detailsFragment.setArguments(args);

                    switchFragment(detailsFragment,  "ImageDetailsFragmant");
                }
            });
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    /**
     * ImageDetailsFragment moved to another image: an interstitial shows when one is loaded.
     */
    public void onImageNavigated()
    {
        showAd(AdConstants.AD_REQUEST_CODE);
    }

    /**
     * ImageDetailsFragment finished showing an image or fetching a page: the ads are loaded again,
     * once, after things settle (as for a result in onActivityResult).
     */
    public void onImageLoaded()
    {
        handler.removeCallbacks(reloadRunnable);
        handler.postDelayed(reloadRunnable, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // Any open alert is closed first, whatever the request code.
            alertHelper.dismiss();
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }

        // A result for AD_REQUEST_CODE, the code passed to showAd, loads the next interstitial.
        // Request code 212 schedules the same delayed reload that onImageLoaded uses.
        if(requestCode == AdConstants.AD_REQUEST_CODE)
        {
            loadInterstitialAd();
        }
        else if(requestCode==212)
        {
            handler.removeCallbacks(reloadRunnable);
            handler.postDelayed(reloadRunnable, 1000);
        }
    }

    /**
     * Removing its own pending posts makes each reload run once. With no network nothing is loaded
     * and no retry is scheduled. Callers remove and then re-post with a 1000 ms delay, so several
     * triggers within a second collapse into a single reload, one second after the last one.
     */
    Runnable reloadRunnable = new Runnable() {
        public void run() {
            handler.removeCallbacks(reloadRunnable);

            if(AppUtils.isNetworkAvailable(getActivity()))
            {
                loadAds();
                loadInterstitialAd();
            }
        }
    };

    @Override
    public void onDestroy()
    {
        // Cancels a pending reload so ads are not requested after the activity is destroyed.
        handler.removeCallbacks(reloadRunnable);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // With an empty back stack the activity finishes with RESULT_CANCELED. Otherwise the
        // default handling pops one entry. If that empties the stack, the dashboard fragment is
        // reloaded; if not, the new top entry's name is only logged.
        if(fragmentManager.getBackStackEntryCount() == 0)
        {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
        else
        {
            super.onBackPressed();

            if(fragmentManager.getBackStackEntryCount() == 0)
            {
                try
                {
                    DashboardFragment df = (DashboardFragment) fragmentManager.findFragmentByTag("DashBoardFragmant");
                    if(df!=null)  df.reload(getActivity());
                }
                catch (Exception e)
                {
                    Logger.logError(e);
                }
            }
            else
            {
                try
                {
                    String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    Logger.debug(this.tag, "Fragment visible:"+ tag);

                    if(tag.equals("ImageDetailsFragmant"))
                    {
                        ImageDetailsFragment detailsFragment = (ImageDetailsFragment) fragmentManager.findFragmentByTag("ImageDetailsFragmant");
                        if(detailsFragment!=null)
                        {
                            Logger.debug(this.tag, "ImageDetailsFragmant");
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.logError(e);
                }
            }
        }
    }
}
