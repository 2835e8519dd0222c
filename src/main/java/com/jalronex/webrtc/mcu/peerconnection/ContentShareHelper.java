/*
 * Shows shared content as an image: each URL passed to updateContentData is loaded with Picasso
 * into the shared target, which puts the bitmap into the content viewer. The imageLoaded flag
 * allows one load at a time. URLs that arrive during a load only replace latestUrl, and when a
 * load succeeds the newest waiting URL is fetched, so frames in between are dropped and counted.
 * On tablets each image is resized to the display's pixel size. stopContentViewing resets the
 * viewer's background on the UI thread.
 */
package com.jalronex.webrtc.mcu.peerconnection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalronex.webrtc.json.ContentData;
import com.jalronex.webrtc.utils.Constants;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
public class ContentShareHelper {

	private ImageView cotentViewer = null;

	private Activity activity = null;
	
	private long missedImageCount = 0;

	ImageView contentViewer = null;

	ImageView imageViewConverter = null;

	/**
	 * True when no load is in flight. Volatile, so a change made on one thread is seen by the
	 * others.
	 */
	private volatile boolean imageLoaded = true;

	private String currentUrl = "";
	
	/**
	 * Newest URL received, while currentUrl is the one last sent to Picasso; the two differ only
	 * while newer content is waiting.
	 */
	private String latestUrl = "";

	private WebRTCParameters webRTCParameters;
	
	private int displayWidth = 0;
	
	private int displayHeight = 0;
	
	private String TAG = "ContentShareHelper";
	
	private boolean tablet = false;
	
	private volatile boolean initialImageLoaded = false;
	
	@ToString.Exclude @EqualsAndHashCode.Exclude
	private PeerConnection  peerConnection = null;
	
	@ToString.Exclude @EqualsAndHashCode.Exclude
	private ContentShareHelper contentShareHelper = null;

	public ContentShareHelper(PeerConnection peerConnection,WebRTCParameters webRTCParameters) {
		WebRTCInterface.printConsolMessage(TAG, Constants.INIT);
		this.webRTCParameters = webRTCParameters;
		this.contentViewer = webRTCParameters.getContentViewer();
		this.activity = (Activity) webRTCParameters.getContext();
	
		// The screen's pixel size becomes the resize target for tablet loads.
		DisplayMetrics displayMetrics = new DisplayMetrics();	
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		displayWidth = displayMetrics.widthPixels;
		
		displayHeight = displayMetrics.heightPixels;
		
		tablet = webRTCParameters.isTablet();
		
		contentShareHelper = this;
		
		this.peerConnection = peerConnection;

	}
	
	private Target mContentTarget = new Target() {

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			contentViewer.setImageBitmap(bitmap);
			setImageLoaded(true);
			
			//check if new image has been set
			if (!currentUrl.equals(latestUrl)) {
				// The flag was just set to true, so the waiting URL starts at once and marks a
				// load in flight again.
				if (isImageLoaded()) {
					setImageLoaded(false);
					currentUrl  = latestUrl;
					if (isTablet()) {
						Picasso.with(activity).load(currentUrl).resize(displayWidth, displayHeight).into(mContentTarget);
					}else {
						Picasso.with(activity).load(currentUrl).into(mContentTarget);
					}
				}
			}
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
			// A failed load only frees the gate. A waiting latestUrl is not retried until
			// updateContentData is called again.
			setImageLoaded(true);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			// Do nothing
		}
	};

	protected void updateContentData(ContentData contentData) {
		String url = contentData.getURL();
		latestUrl = url;
		
		// Example: URLs A, B and C arrive while A is loading. B and C only overwrite latestUrl and
		// add two misses, then A's success loads C, so B is never shown.
		if (isImageLoaded()) {
			setImageLoaded(false);
			currentUrl = url;
				if (isTablet()) {
					Picasso.with(activity).load(currentUrl).resize(displayWidth, displayHeight).into(mContentTarget);
				}else {
					Picasso.with(activity).load(currentUrl).into(mContentTarget);
				}
		} else {
			missedImageCount++;
			// Logs on the 80th, 160th and every further 80th miss, so the log is not flooded.
			if (missedImageCount % 80 == 0) {
				WebRTCInterface.printConsolMessage(TAG, "content rendering missed " + missedImageCount);
			}
		}
	}

	protected void stopContentViewing() {
		WebRTCInterface.printConsolMessage(TAG, "Resetting contentview ...");
		
		// runOnUiThread runs the change at once when already on the UI thread and queues it
		// otherwise.
		activity.runOnUiThread(()->{
			contentViewer.setBackgroundResource(webRTCParameters.getBackgroudColor()); 
			
		});		
	}
	
}
