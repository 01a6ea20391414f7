/*
 * Handles a tap on an ad: a new thread opens the ad's URL with a view intent and, only if that
 * launch did not throw, sends the getCaseeUrl notification through AdFetcher.getConnection.
 */
package com.evranex.adsdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.net.HttpURLConnection;

class AdClickListener implements View.OnClickListener{
	Context context=null;
	Ad ad=null;
	
	AdClickListener(Context context, Ad ad) {
		this.context=context;
		this.ad=ad;
	}
	
	/**
	 * 点击广告事件的处理。
	 */
	@Override
	public void onClick(View v) {
		Log.i("CASEE-AD", "click ad.");
		
		new Thread(){
			@Override
			public void run() {
				boolean result=startIntent();
				
				HttpURLConnection conn=null;
				try {
					if(result) {
						conn=AdFetcher.getConnection(context, ad.getCaseeUrl());
						// Reading the response code makes the connection complete the request; the
						// code itself is ignored, and a null connection throws here and is only
						// logged.
						conn.getResponseCode();
						Log.d("CASEE-AD", "notify platform successfully: "+ad.getCaseeUrl());
					}
				}
				catch (Exception e) {
					Log.e("CASEE-AD", e.getMessage(), e);
				}
				finally {
					if(conn!=null)
						conn.disconnect();
				}
			}
		}.start();
	}
	
	/**
	 * 打开广告链接。
	 */
	private boolean startIntent() {
		boolean result=true;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl()));
			// The new-task flag lets the launch work when the context is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch (Exception e) {
			result=false;
			Log.e("CASEE-AD", "open new activity error:" + ad.getUrl(), e);
		}
		
		return result;
	}
}
