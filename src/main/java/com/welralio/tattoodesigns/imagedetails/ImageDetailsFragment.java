/*
 * Shows one image at a time full screen with pinch zoom, lets the user step forward and back
 * through a paged list of images, and can download, delete, share or set the current image as
 * wallpaper. Arguments give a start index, a total count and optionally one image as JSON, while
 * the list fetched so far and its count are read back from the application object in onCreate.
 * When the current index lies beyond that list, loadPage requests a page from the server, and
 * CategoryResponseHandler appends the items, writes the list back to the application object and
 * retries the index. Share, wallpaper and download all go through downloadForQueue, which loads
 * the full image bypassing the caches and saves it on a background task; onQueueDownloaded then
 * picks the follow-up step from the queue's share_type.
 */
package com.welralio.tattoodesigns.imagedetails;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.Category;
import com.android.objects.ImageData;
import com.android.objects.MyQueue;
import com.android.progressview.ProgressView;
import com.google.gson.Gson;
import com.pixel.car.photo.editor.app.R;
import com.welralio.tattoodesigns.DashboardActivity;
import com.welralio.tattoodesigns.MyApplication;
import com.welralio.tattoodesigns.ads.AdConstants;
import com.welralio.tattoodesigns.ads.AppShareHelper;
import com.welralio.tattoodesigns.ads.AppUtils;
import com.welralio.tattoodesigns.ads.Logger;
import com.welralio.tattoodesigns.ads.ResultCallback;
import com.welralio.tattoodesigns.dialogs.AlertHelper;
import com.welralio.tattoodesigns.analytics.AnalyticsUtils;
import cz.msebera.android.httpclient.Header;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.welralio.tattoodesigns.photoview.ImageViewAttacher;
import com.welralio.tattoodesigns.urls.ImageUrlFactory;

import java.io.File;
import java.util.ArrayList;

public class ImageDetailsFragment extends Fragment{
	
	
	/**
	 * Taken from the runtime class, so a subclass logs under its own simple name.
	 */
	private String logTag=getClass().getSimpleName();
	private TextView downloadLabel;
	private FrameLayout shareButton;
	private FrameLayout downloadButton;
	private FrameLayout wallpaperButton;
	
	private AlertHelper alertHelper = new AlertHelper();
	ImageLoader imageLoader;
	/**
	 * Written only in onLoadingComplete of displayImage, where it becomes true.
	 */
	private boolean imageLoaded=false;
	
	/**
	 * Images fetched so far, in the order their pages were appended; loadCurrentImage reads it by
	 * currentIndex, so position i in this list is shown as image number i.
	 */
	private ArrayList<ImageData> imageList = new ArrayList<ImageData>();
	private int currentIndex=0;
	/**
	 * Zero means the count is not known yet; loadCurrentImage then lets any index through and
	 * fetches a page.
	 */
	private int totalCount=0;
	private ImageData currentImage;
	
	private ImageViewAttacher photoAttacher;
	private ImageView fullPhotoView;
	private TextView noMediaView;
	private FrameLayout nextButton;
	private FrameLayout previousButton;
	private ProgressDialog progressDialog;
	private ProgressView progressOverlay;
	
	/**
	 * Page size sent with each page request, with currentIndex as the start, both as strings.
	 */
	private int pageSize=6;
	
	/**
	 * Default height used only until onCreate replaces it with the screen height; displayImage
	 * passes it to getScaledImageUrl.
	 */
	private int requiredHeight=720;
	

	/**
	 * Client of the page request in flight; loadPage cancels it before starting a new one, so
	 * responses from an older request are not meant to reach the handler.
	 */
	private AsyncHttpClient currentRequest;
	
	/**
	 * Values arrive as strings and are parsed with Integer.parseInt outside any try, so a
	 * non-numeric start or total throws out of onCreate. The Category key holds one ImageData as
	 * JSON.
	 */
	private void loadArguments(){
		
		Bundle bundle = this.getArguments();
		if(bundle!=null){
			if(bundle.containsKey("start")){
				currentIndex = Integer.parseInt(bundle.getString("start"));
			}
			if(bundle.containsKey("total")){
				totalCount = Integer.parseInt(bundle.getString("total"));
			}
			if(bundle.containsKey("Category")){
				String json = bundle.getString("Category");
				Logger.debug(logTag, "Category Image Deatails::"+json);
				Gson gson=new Gson();
				currentImage=gson.fromJson(json, ImageData.class);
			}
		}
		
	}
	
	/**
	 * On any exception the error is logged and imageLoader stays null.
	 */
	private void initImageLoader(){
		try{
			imageLoader=ImageLoader.getInstance();
		}catch (Exception e) {
			Logger.logError(e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		
		// Order matters: arguments are read first, then restoreImagesFromApp replaces totalCount
		// with the count held by the application object, so the total argument only survives if
		// that restore fails.
		loadArguments();
		
		AnalyticsUtils.logScreen(getActivity(),"Image Details");
		
		initImageLoader();
		
		restoreImagesFromApp(getActivity());
		
		requiredHeight=AppShareHelper.getScreenHeight(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		View rootView = inflater.inflate(R.layout.fragment_image_details, container, false);	
		
		// A missing view is logged rather than crashing, and the partly bound root view is still
		// returned.
		try{
			bindViews(rootView);			
		}catch (Exception e) {
			Logger.logError(e);
		}
		
		return rootView;		
	}
	
	/**
	 * Needs onCreate to have run first, since it uses the arguments and the restored list. An
	 * image passed as JSON is shown directly; otherwise loadCurrentImage looks it up by index or
	 * fetches a page.
	 */
	private void bindViews(View rootView){
		
		noMediaView=(TextView) rootView.findViewById(R.id.imgNoMedia);
		noMediaView.setText(R.string.no_service_available);
		noMediaView.setVisibility(View.GONE);
		
		nextButton=(FrameLayout) rootView.findViewById(R.id.frm_next);
		nextButton.setOnClickListener(navClickListener);
		
		previousButton=(FrameLayout) rootView.findViewById(R.id.frm_previous);
		previousButton.setOnClickListener(navClickListener);
		
		shareButton=(FrameLayout) rootView.findViewById(R.id.frmShare);
		shareButton.setOnClickListener(actionClickListener);
		
		downloadLabel=(TextView) rootView.findViewById(R.id.imgDownload);
		downloadButton=(FrameLayout) rootView.findViewById(R.id.frmDownload);
		downloadButton.setOnClickListener(actionClickListener);
		
		
		wallpaperButton=(FrameLayout) rootView.findViewById(R.id.frmSetAsWallpaper);
		wallpaperButton.setOnClickListener(actionClickListener);
		
		
		fullPhotoView = (ImageView) rootView.findViewById(R.id.imgFullPhoto);
		
		photoAttacher = new ImageViewAttacher(fullPhotoView);
		
		photoAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
				
		if(currentImage!=null){
			displayImage();
		}else{
			loadCurrentImage();
		}
	}
	
	/**
	 * When the host is a DashboardActivity without the premium version, a click only shows an ad
	 * and the chosen action is not run. The download button toggles: a file already on disk is
	 * deleted and the button refreshed instead of downloading again.
	 */
	View.OnClickListener actionClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			boolean adview_startedActivity=false;
			if(getActivity() instanceof DashboardActivity){
				DashboardActivity activity=(DashboardActivity)getActivity();
				if(activity!=null && !activity.isPremiumVersion()){
					adview_startedActivity=true;
					activity.showAd(AdConstants.AD_REQUEST_CODE);		
				}
			}
			if(!adview_startedActivity){
				if(currentImage!=null){
					if(v==downloadButton){
						if(!AppUtils.isDownloaded(getActivity(), currentImage)){
							AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Details","Download");
							downloadImage();
						}else{
							AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Details","Delete");
							String sdcardPath=AppUtils.getLocalPath(getActivity(), currentImage);
							if(sdcardPath!=null && sdcardPath.length()>0){
								File f=new File(sdcardPath);
								AppUtils.deleteFile(getActivity(),f);
							}
							updateDownloadButton();
						}
					}else if(v==wallpaperButton){
						AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Details","Set As Wallpaper");
						setAsWallpaper();
					}else if(v==shareButton){
						AnalyticsUtils.logEvent(getActivity(), "Google Play Store", "Image Details","Share");
						shareImage();
					}
				}
			}
		}
	};
	
	/**
	 * Both buttons share one listener and are told apart by reference.
	 */
	View.OnClickListener navClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v==nextButton){
				showNextImage();
			}else if(v==previousButton){
				showPreviousImage();
			}

		}
	};
	
	/**
	 * Stops at the last index: with totalCount 10 and currentIndex 9 nothing changes. With
	 * totalCount 0 the test is 0 < -1, so forward steps do nothing until a count is known.
	 */
	private void showNextImage(){
		if(currentIndex<totalCount-1){
			currentIndex++;				
			loadCurrentImage();
			if(getActivity() instanceof DashboardActivity){
				DashboardActivity activity=(DashboardActivity)getActivity();
				if(activity!=null){
					activity.onImageNavigated();					
				}				
			}
				
		}
	}
	
	/**
	 * Stops at index 0; the host is told of the move only when the index actually changed.
	 */
	private void showPreviousImage(){
		if(currentIndex>0){
			currentIndex--;
			loadCurrentImage();
			if(getActivity() instanceof DashboardActivity){
				DashboardActivity activity=(DashboardActivity)getActivity();
				if(activity!=null){
					activity.onImageNavigated();					
				}				
			}			
		}
	}
	
	/**
	 * Either shows the cached item at currentIndex or fetches a page, always with direction 1, so
	 * a failed fetch moves the index back one. Example: the list holds 6 items and currentIndex is
	 * 6, so a page starting at 6 is requested; once 6 more are appended the list holds 12 and
	 * index 6 is shown.
	 */
	private void loadCurrentImage(){
		try{
			// Nothing is loaded past the last index, totalCount - 1. With totalCount 0 (not known
			// yet) every index passes, so a page is fetched.
			if(currentIndex<totalCount || totalCount==0){
				if(imageList.size()>currentIndex){
					currentImage=imageList.get(currentIndex);
					displayImage();
					if(getActivity() instanceof DashboardActivity){
						DashboardActivity activity=(DashboardActivity)getActivity();
						if(activity!=null){
							activity.onImageLoaded();					
						}				
					}
					
				}else{
					// On success the handler calls this method again, which may request yet
					// another page if the index is still past the end of the list.
					loadPage(1);
				}
			}
		}catch (Exception e) {
			Logger.logError(e);
		}		
	}
	
	/**
	 * The direction is kept by the handler so the index change that led here can be undone when no
	 * page arrives. Offline, only an alert is shown and the index is left as it is.
	 */
	private void loadPage(int direction){
		if(AppUtils.isNetworkAvailable(getActivity())){
			try {
				RequestParams requestParams = ImageUrlFactory.buildPageParams(getActivity(),String.valueOf(currentIndex),String.valueOf(pageSize));
				
				// Passing true lets the running request be interrupted, not only queued ones.
				if(currentRequest!=null){
					currentRequest.cancelRequests(getActivity(), true);
				}
				currentRequest=new AsyncHttpClient();
				AppUtils.prepareRequest(getActivity(), currentRequest,true);
				
				currentRequest.get(getActivity(),ImageUrlFactory.getImagesUrl(getActivity()),requestParams, new CategoryResponseHandler(direction));	
			
						
			} catch (Exception e) {
				Logger.logError(e);
			}
		}else{
			alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);			
		}		
	}
	
	/**
	 * Hands the list and count to the application object, where a new instance of this fragment
	 * reads them back in restoreImagesFromApp.
	 */
	public void storeImagesInApp(Context context,ArrayList<ImageData> list,int total_count){
		try{
			MyApplication myapp=(MyApplication)context.getApplicationContext();
			myapp.setImages(list);
			myapp.setTotalCount(total_count);
		}catch (Exception e) {
			Logger.logError(e);
		}
		
	}
	
	/**
	 * The cast comes before clear, so a host whose application is not MyApplication leaves the
	 * list untouched; a later failure, once clear has run, leaves it empty. Either way the error
	 * is only logged.
	 */
	public void restoreImagesFromApp(Context context){
		
		try{
			MyApplication myapp=(MyApplication)context.getApplicationContext();
			imageList.clear();
			imageList.addAll(myapp.getImages());
			totalCount=myapp.getTotalCount();
		}catch (Exception e) {
			Logger.logError(e);
		}
		
	}
	
	
	/**
	 * Direction 1 means the index was moved forward, -1 back and 0 means a fresh start; every path
	 * that yields no images reverses that move, or resets the index to 0 for direction 0.
	 */
	private class CategoryResponseHandler extends AsyncHttpResponseHandler{

		int direction=0;
		
		CategoryResponseHandler(int direction){
			this.direction=direction;
		}
		
		/**
		 * Blanks the photo and disables the action buttons so nothing acts on the previous image
		 * while the page loads.
		 */
		@Override
		public void onStart() {
			super.onStart();
			try{
				disableActions();
				showProgress(true);
				fullPhotoView.setImageResource(android.R.color.transparent);
			}catch (Exception e) {
				Logger.logError(e);
			}			
		}
	
		/**
		 * Runs after both success and failure, so the action buttons are enabled again even when
		 * no image was loaded.
		 */
		@Override
		public void onFinish() {
			super.onFinish();
			try{
				showProgress(false);
				enableActions();
				if(getActivity() instanceof DashboardActivity){
					DashboardActivity activity=(DashboardActivity)getActivity();
					if(activity!=null){
						activity.onImageLoaded();					
					}				
				}
			}catch (Exception e) {
				Logger.logError(e);
			}			
		}
	
		/**
		 * A status code of 0 shows the no-service text, 1 with a non-empty list appends the page,
		 * and anything else, including 1 with no items, shows a no-images message.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] _response) {
				
			try{
				// The body is decoded as UTF-8; an empty body goes to the final else branch below,
				// which reverses the index and shows the message.
				String response=new String(_response,"UTF-8");
				if(response.length()>0){
					
					Logger.debug(logTag, "response:"+response);
					Gson gson=new Gson();
					Category category = gson.fromJson(response, Category.class);
					if(category!=null && category.statuscode==0){
						if(noMediaView.getVisibility()==View.GONE){
							noMediaView.setVisibility(View.VISIBLE);
						}
						// Undo the index change that requested this page
						if(direction==1){
							currentIndex--;
						}else if(direction==-1){
							currentIndex++;
						}else if(direction==0){
							currentIndex=0;
						}
					}else if(category!=null && category.statuscode==1 && category.imageData!=null && !category.imageData.isEmpty()){
						if(noMediaView.getVisibility()==View.VISIBLE){
							noMediaView.setVisibility(View.GONE);
						}
						// A non-numeric total_count throws here, before anything is appended, and
						// is only logged by the outer catch.
						totalCount=Integer.valueOf(category.total_count);
						for (int i = 0; i < category.imageData.size(); i++) {
							imageList.add(category.imageData.get(i));
						}
						// The list makes a round trip through the application object so both hold
						// the same items; then the index is tried again.
						storeImagesInApp(getActivity(), imageList, totalCount);
						restoreImagesFromApp(getActivity());
						loadCurrentImage();
					}else{
						if(direction==1){
							currentIndex--;
						}else if(direction==-1){
							currentIndex++;
						}else if(direction==0){
							currentIndex=0;
						}
						if(noMediaView.getVisibility()==View.VISIBLE){
							noMediaView.setVisibility(View.GONE);
						}
						alertHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
					}
					
				}else{
					if(direction==1){
						currentIndex--;
					}else if(direction==-1){
						currentIndex++;
					}else if(direction==0){
						currentIndex=0;
					}
					alertHelper.showMessage(getActivity(), getString(R.string.msg_no_images_found));
				}				
			}catch (Exception e) {
				Logger.logError(e);
			}			
		}	
		/**
		 * Reverses the index move and hides the progress view; no message is shown to the user.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,byte[] _response, Throwable error) {
			
			try{
				
				if(direction==1){
					currentIndex--;
				}else if(direction==-1){
					currentIndex++;
				}else if(direction==0){
					currentIndex=0;
				}
									
				Logger.debug(logTag, "error:"+error.getMessage());
				showProgress(false);
			}catch (Exception e) {
				Logger.logError(e);
			}
		}	
	}
	
	
	/**
	 * Clears the old bitmap first so it is not shown while the next one loads. The URL is scaled
	 * to requiredHeight.
	 */
	private void displayImage(){
		fullPhotoView.setImageBitmap(null);
		Logger.debug(logTag, "required_height:"+requiredHeight);
		imageLoader.displayImage(ImageUrlFactory.getScaledImageUrl(getActivity(),currentImage,requiredHeight), fullPhotoView, new ImageLoadingListener() {
			
			@Override
			public void onLoadingCancelled(String url, View view) {
				try{
					showProgress(false);
				}catch (Exception e) {
					Logger.logError(e);
				}							
			}
			
			// Zoom is reset before update so the attacher measures the new bitmap at its base
			// scale.
			@Override
			public void onLoadingComplete(String url, View view, Bitmap bm) {
				try{
					showProgress(false);
					photoAttacher.resetZoom();
					photoAttacher.update();
					imageLoaded=true;
					enableActions();
					updateDownloadButton();
				}catch (Exception e) {
					Logger.logError(e);
				}				
			}
			
			// Buttons disabled in onLoadingStarted stay disabled here and on cancel; only a
			// completed load enables them.
			@Override
			public void onLoadingFailed(String url, View view, FailReason reason) {
				try{
					Logger.debug(logTag, "failReason getCause:"+reason.getCause());
					Logger.debug(logTag, "failReason getType:"+reason.getType());
					showProgress(false);
					alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
				}catch (Exception e) {
					Logger.logError(e);
				}				
			}		
			@Override
			public void onLoadingStarted(String url, View view) {
				showProgress(true);
				disableActions();				
			}
		});
	}
	
	/**
	 * Starts from the download label and switches to delete only for premium hosts whose image is
	 * already on disk, so others always see the download label.
	 */
	private void updateDownloadButton(){
		downloadLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_myideas_download_image, 0, 0);
		downloadLabel.setText(R.string.btn_download);
		boolean isPremiumVersion=false;
		if(getActivity() instanceof DashboardActivity){
			DashboardActivity activity=(DashboardActivity)getActivity();
			if(activity!=null){
				isPremiumVersion=activity.isPremiumVersion();			
			}				
		}
		if(isPremiumVersion){
			if(!AppUtils.isDownloaded(getActivity(), currentImage)){
				downloadLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_myideas_download_image, 0, 0);
				downloadLabel.setText(R.string.btn_download);
			}else{
				downloadLabel.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_myideas_delete_image, 0, 0);
				downloadLabel.setText(R.string.btn_del);
			}
		}
	}
	
	private void enableActions(){
		downloadButton.setEnabled(true);
		wallpaperButton.setEnabled(true);
		shareButton.setEnabled(true);
		
	}
	
	private void disableActions(){
		downloadButton.setEnabled(false);
		wallpaperButton.setEnabled(false);
		shareButton.setEnabled(false);
	}
	
	/**
	 * One ProgressView is created lazily and reused; hiding before it exists does nothing.
	 */
	private void showProgress(boolean show){
    	try{
    		if(show){
    			
    			if(progressOverlay == null) {
    				progressOverlay = new ProgressView(getActivity());
    			}
    			progressOverlay.run();
    			
    		}else{				
    			
    			if(progressOverlay != null) {
    				progressOverlay.dismiss();
    			}
    		}
    		
    	}catch (Exception e) {
			Logger.logError(e);
		}
    }
	
	/**
	 * The network check comes first, so even an image already on disk cannot be shared while
	 * offline. A missing image is fetched with share_type 2, which makes onQueueDownloaded open
	 * the share chooser.
	 */
	public void shareImage(){
		if(!AppUtils.isNetworkAvailable(getActivity())){
			alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
		}else if(!AppUtils.isDownloaded(getActivity(), currentImage)){
			MyQueue queueObj=new MyQueue();
			queueObj.photo=currentImage;
			queueObj.share_type=2;
			try{
				// A null or empty save directory means nothing happens and nothing is shown.
				String path=AppUtils.getSaveDirectory(getActivity(),true);
				if(path!=null && path.length()!=0){
					downloadForQueue(queueObj);
				}			
			}catch (Exception e) {
				Logger.logError(e);
			}
		}else{			
			String sdcardPath=AppUtils.getLocalPath(getActivity(), currentImage);
			if(sdcardPath!=null && sdcardPath.length()>0){				
				shareImageFile(getActivity(), sdcardPath);
			}
		}		
	}
	
	/**
	 * Same steps as shareImage, but share_type 1 makes onQueueDownloaded open the set-as chooser.
	 */
	private void setAsWallpaper(){
		if(!AppUtils.isNetworkAvailable(getActivity())){
			alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
		}else if(!AppUtils.isDownloaded(getActivity(), currentImage)){
			MyQueue queueObj=new MyQueue();
			queueObj.photo=currentImage;
			queueObj.share_type=1;
			try{
				String path=AppUtils.getSaveDirectory(getActivity(),true);
				if(path!=null && path.length()!=0){
					downloadForQueue(queueObj);
				}			
			}catch (Exception e) {
				Logger.logError(e);
			}
		}else{			
			String sdcardPath=AppUtils.getLocalPath(getActivity(), currentImage);
			if(sdcardPath!=null && sdcardPath.length()>0){				
				openSetAsChooser(sdcardPath);
			}
		}		
	}
	
	/**
	 * No on-disk check here; the click listener only calls this when the image is not yet
	 * downloaded. share_type 0 ends with a success message.
	 */
	private void downloadImage(){
		if(!AppUtils.isNetworkAvailable(getActivity())){
			alertHelper.showAlert(getActivity(), getString(R.string.connection_title), getString(R.string.connection_not_available), false);
		}else{
			MyQueue queueObj=new MyQueue();
			queueObj.photo=currentImage;
			queueObj.share_type=0;
			try{
				String path=AppUtils.getSaveDirectory(getActivity(),true);
				if(path!=null && path.length()!=0){
					downloadForQueue(queueObj);
				}			
			}catch (Exception e) {
				Logger.logError(e);
			}
		}
	}
	
	/**
	 * A single dialog is created lazily and cannot be cancelled, so the user waits until the save
	 * ends. It is shown only when not already showing, but its message is always replaced.
	 */
	private void showProgressDialog(boolean show,String msg){		
		if(show){
			try{
				if(progressDialog==null){
					progressDialog=new ProgressDialog(getActivity());
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}
				// Each action shows its own text, so a share after a download says it is sharing.
				progressDialog.setMessage(msg);
				if(progressDialog!=null && !progressDialog.isShowing()){
					progressDialog.show();					
				}
			}catch (Exception e) {
				Logger.logError(e);
			}		
		}else{
			try{
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();					
				}
			}catch (Exception e) {
				Logger.logError(e);
			}		
		}
	}
	
	
	
	
	/**
	 * Uses the full image URL, not the scaled one, and removes it from the memory and disk caches
	 * first so loadImage fetches the image again.
	 */
	public void downloadForQueue(final MyQueue queue){
		
		String url_path=ImageUrlFactory.getImageUrl(getActivity(),queue.photo);
		Logger.debug(logTag, "url_path:"+url_path);
		
		MemoryCacheUtils.removeFromCache(url_path, imageLoader.getMemoryCache());
		DiskCacheUtils.removeFromCache(url_path, imageLoader.getDiskCache());        	
		
		imageLoader.loadImage(url_path, new ImageLoadingListener() {
			
			
			@Override
			public void onLoadingCancelled(String url, View view) {
				showProgress(false);
				showProgressDialog(false,"");
			}
			
			@Override
			public void onLoadingFailed(String url, View view, FailReason reason) {
				showProgressDialog(false,"");
				alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));				
			}			
			@Override
			public void onLoadingStarted(String url, View view) {
				// Any non-zero share_type, that is share or wallpaper, shows the
				// preparing-to-share text; 0 shows the download text.
				String title=queue.share_type!=0?getString(R.string.preparing_to_share):getString(R.string.download_pic);
				showProgressDialog(true,title);
			}			
			@Override
			public void onLoadingComplete(String url, View view, Bitmap bm) {
				// A null bitmap counts as a failure; otherwise saving moves to a background task.
				if(bm!=null){
					new SaveWallpaperTask(queue, bm).execute();
				}else{
					showProgressDialog(false,"");
					alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
				}			
			}
		});
	}
	
	/**
	 * Writes the loaded bitmap to storage off the UI thread and returns the saved path, or null
	 * when the save fails.
	 */
	private class SaveWallpaperTask extends AsyncTask<String, Void, String> {		
        /**
         * Saved at full quality in JPEG format.
         */
        private int quality=100;
        private String format="jpg";
        String name = "";
        private Bitmap bitmap;	
        private MyQueue queue;
		SaveWallpaperTask(MyQueue queue,Bitmap bitmap) {
			this.queue=queue;
			this.bitmap=bitmap;
		}
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    };
	        
	    @Override
	    protected String doInBackground(String... uri) {
	    	String sdcardPath=null;	  
	    	try{    		    			    		
	    		// Built from a fixed prefix, the image id and the image name, so the same image
	    		// always gets the same file name.
	    		name="Car Photo Editor" + "_" + queue.photo.id+"_"+queue.photo.name;
	    		if(bitmap!=null){
	    			try { 
	    				sdcardPath=AppUtils.saveBitmap(getActivity(), bitmap, name, quality, format);
	                } catch (Exception e) {  
	                	Logger.logException(getActivity(), "SaveFilesTask", e);
	                }	             
	            }
	    	}catch (Exception e) {
				Logger.logError(e);
			}			
	    	return sdcardPath;
	    }
	        
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        try{
	        	showProgressDialog(false,"");	        	
	        	if(result==null || result.length()==0){
            		Toast.makeText(getActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
            	}else{
            			
                		Logger.debug(logTag, "Wallpaper has been download successfully.");               		              		            		
                		File file=new File(result);
	                	
	                	if(file.exists()){
                		   onQueueDownloaded(queue);	                		
                    	 }else{
                    		 
                    		AppUtils.deleteFile(getActivity(), file);
               			    alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));                    		
                    	 }	                	
                }		    			        	
	        }catch (Exception e) {
	        	Toast.makeText(getActivity(), R.string.msg_failed_to_save_image, Toast.LENGTH_SHORT).show();
				Logger.logError(e);
			}			
	    }	    
	}
	
	/**
	 * Looks up the local path again through getLocalPath instead of using the path returned by the
	 * save, scans it into the media store and refreshes the download button before acting on
	 * share_type.
	 */
	public void onQueueDownloaded(MyQueue queue){
		String sdcardPath=AppUtils.getLocalPath(getActivity(), queue.photo);
		if(sdcardPath!=null && sdcardPath.length()>0){
			
			Logger.debug("sdcardPath", sdcardPath);
			File f=new File(sdcardPath);
			AppUtils.scanFile(getActivity(), f);
			
			updateDownloadButton();
			
            
            // 1 opens the set-as chooser, 2 the share chooser, and anything else is a plain
            // download that ends with a message and an interstitial ad.
            if(queue.share_type==1){
            	openSetAsChooser(sdcardPath);            	
            }else if(queue.share_type==2){
            	shareImageFile(getActivity(), sdcardPath);            	
            }else{
            	alertHelper.showMessage(getActivity(), getString(R.string.msg_downloaded_successfully));
            	if(getActivity() instanceof DashboardActivity){
    				final DashboardActivity activity=(DashboardActivity)getActivity();
    				if(activity!=null){
    					activity.showInterstitialAd(new ResultCallback() {
							
							@Override
							public void onResult(boolean result) {
								// Only a false result from showInterstitialAd triggers onImageLoaded on
								// the activity.
								if(!result){
									activity.onImageLoaded();
								}
								
							}
						});						
    				}				
    			}
            }
		}		      
    }
	
	/**
	 * Works only on a regular file. The media scan supplies a content Uri for the chooser, and its
	 * callback may arrive on another thread, so the UI work is posted with runOnUiThread.
	 */
	public void openSetAsChooser(String fileName){
		try{			
			File file = new File(fileName);			
			if ( file.isFile() ){						  
				  MediaScannerConnection.scanFile(getActivity(),
						  new String[] { file.toString() },
						  null, 
						  new MediaScannerConnection.OnScanCompletedListener() {  
							  public void onScanCompleted(String path, final Uri uri) {			
								
								try{
									
									getActivity().runOnUiThread(new Runnable() {
									    @Override
									    public void run() { 
									    	showProgress(false);
									    	Logger.debug(logTag, "picUri : "+uri);
											try{						    				
											    // ATTACH_DATA with an image type lists apps that can
											    // use the image, such as a wallpaper setter; the
											    // mimeType extra repeats the type.
											    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);								    			
								    			intent.addCategory(Intent.CATEGORY_DEFAULT);
								    			intent.setDataAndType(uri, "image/*");
								    			intent.putExtra("mimeType", "image/*");
								    			
												// A DashboardActivity host launches the chooser
												// through launchForResult; other hosts start it
												// directly with the same request code.
												if(getActivity() instanceof DashboardActivity){
													DashboardActivity activity=(DashboardActivity)getActivity();
													if(activity!=null){
														activity.launchForResult(activity,Intent.createChooser(intent, "Set as:"),AdConstants.SHARE_REQUEST_CODE);					
													}else{
														getActivity().startActivityForResult(Intent.createChooser(intent, "Set as:"),AdConstants.SHARE_REQUEST_CODE);
													}				
												}else{
													getActivity().startActivityForResult(Intent.createChooser(intent, "Set as:"),AdConstants.SHARE_REQUEST_CODE);					
												}
											}catch (Exception e) {
													Logger.logError(e);
												
												// Fall back to a plain image viewer
												try{
													// If the chooser cannot be started, the image is
													// opened with a plain ACTION_VIEW intent instead.
													Intent intent = new Intent();	
										    		intent.setAction(Intent.ACTION_VIEW);											    						    		
													intent.setDataAndType(uri, "image/*");												    														    			
													getActivity().startActivityForResult(intent,AdConstants.SHARE_REQUEST_CODE);
												}catch (Exception e2) {
													Logger.logError(e2);
												}
											}							    					    					    		
									    	
										 }
									});
									
								}catch (Exception e) {
									Logger.logError(e);
									showProgress(false);
									alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
								}
								
							  }			  
				});
				
			}
		}catch (Exception e) {
			Logger.logError(e);
			showProgress(false);
			alertHelper.showMessage(getActivity(), getString(R.string.msg_fail_to_load_image));
		}
    	
    	
    }
	
	public void shareImageFile(Activity activity,String fileName){
		try{
			Intent share = new Intent(Intent.ACTION_SEND);						
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fileName));			
			share.putExtra(Intent.EXTRA_TEXT, AppShareHelper.buildDownloadMessage(activity,getString(R.string.default_share_text)));
			share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));						
			share.setType("image/*");
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if(getActivity() instanceof DashboardActivity){
				DashboardActivity dashboardActivity=(DashboardActivity)getActivity();
				if(dashboardActivity!=null){
					dashboardActivity.launchForResult(dashboardActivity,Intent.createChooser(share, "Share image by..."),AdConstants.SHARE_REQUEST_CODE);					
				}else{
					getActivity().startActivityForResult(Intent.createChooser(share, "Share image by..."),AdConstants.SHARE_REQUEST_CODE);
				}				
			}else{
				getActivity().startActivityForResult(Intent.createChooser(share, "Share image by..."),AdConstants.SHARE_REQUEST_CODE);
			}
			
		}catch (Exception e) {
			Logger.logError(e);
		}			
	}
}
