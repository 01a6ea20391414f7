/*
 * Sends form-encoded POST requests to a fixed ad server endpoint over HttpURLConnection, either to
 * fetch an ad or to report that one was shown. requestAd builds its body with the four-argument
 * buildParamString, writes it, reads the whole response into one string and hands it to
 * Ad.createAd. impression builds its body with the Ad overload and only waits for a response code.
 * Both builders add every key/value pair after the first through appendParams, which drops null or
 * empty values and URL-encodes the rest. Network and I/O failures are logged as warnings instead
 * of thrown, so callers see a null ad or nothing.
 */
package com.velnovex.android.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * This class encapsulates the mechanics of making an ad request from the ad
 * servers.
 */
class AdRequester {

	private static final String VELNOVEX_ENDPOINT = "http://ads.adnet.example:9080/adserver/query";
	
	/**
	 * Serves as both the connect and the read timeout in milliseconds, so a request may wait about
	 * 5 seconds to connect and then up to 5 seconds for each read.
	 */
	private static int REQUEST_TIMEOUT = 5000;
	
	/**
	 * Requests an ad from the ad server and returns it, or null if none was returned.
	 */
	public static Ad requestAd(
			Context context, 
			String keywords, 
			String searchQuery, 
			int numAds) {
		
		// first verify that we're allowed to request network data
		if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == 
				PackageManager.PERMISSION_DENIED) {
			// The method does not return here; whether execution stops depends on what clientError
			// does.
			AdManager.clientError("Cannot request an ad without Internet permissions!  " +
					"Open manifest.xml and just before the final </manifest> tag add:  " +
					"<uses-permission android:name=\"android.permission.INTERNET\" />");
		}
		
		// Start time for the elapsed-time figure logged at the end.
		long start = System.currentTimeMillis();
		
		// Collects response lines with their terminators stripped, so a multi-line body reaches
		// Ad.createAd joined into one line.
		StringBuilder contents = new StringBuilder();
        BufferedReader reader = null; 
        BufferedWriter out = null;
        
        try {
        	// Built before the connection opens; an IllegalStateException for a missing publisher
        	// ID is caught below and leaves the body empty.
        	String postData = buildParamString(context, keywords, searchQuery, numAds);
        	
        	URL urlToRequest = new URL(VELNOVEX_ENDPOINT);
        	HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
        	urlConnection.setRequestMethod("POST");
        	urlConnection.setDoOutput(true);
        	urlConnection.setRequestProperty("User-Agent", AdManager.getUserAgent());
        	urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        	urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
        	urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
        	urlConnection.setReadTimeout(REQUEST_TIMEOUT);
        	
        	// The full request body is logged only when debug logging is enabled for the tag.
        	if (Log.isLoggable("VELNOVEX SDK", Log.DEBUG)) {
                Log.d("VELNOVEX SDK", "Requesting an ad with POST parmams:  " + postData);
            }
        	
        	// Send data
        	OutputStream fromClient = urlConnection.getOutputStream();
        	OutputStreamWriter wr = new OutputStreamWriter(fromClient);
        	out = new BufferedWriter(wr);
            out.write(postData);
            out.flush();
            // Closing the writer ends the request body; getInputStream below then reads the reply
            // and throws IOException on an HTTP error status, which lands in the catch.
            out.close();
            wr.close();
            fromClient.close();

            // Get the response
            InputStream fromServer = urlConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(fromServer);
            reader = new BufferedReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
            	contents.append(line);
            }
            isr.close();
            fromServer.close();
        }
        catch (Exception e) {
            // Any failure, including a timeout, leaves contents empty or partial and is reported
            // only as a warning.
            Log.w("VELNOVEX SDK", "Could not get ad from Adnet servers.", e);
        }
        finally {
        	// These closes repeat the ones in the normal path; they matter when an exception
        	// interrupted the try before the streams were closed.
        	try {
        		if (out != null) {
        			out.close();
        		}
        		if (reader != null) {
        			reader.close();
        		}
        	}
        	catch (Exception ex) { 
        		// no worries
        	}
        }
        
        Ad ad = null;
        
        String json = contents.toString();
        if (json != null) {
        	// Reached even after a failed request, with an empty string in that case; whether that
        	// yields null is decided by Ad.createAd.
        	ad = Ad.createAd(context, json);
        }
        else {
        	Log.i("VELNOVEX SDK", "json = null");
        }
        
        if (Log.isLoggable("VELNOVEX SDK", Log.INFO)) {
            // Example: start at 1000 and the clock at 1320 gives 320 ms.
            long ttq = System.currentTimeMillis() - start;
            
            if (ad == null) {
                Log.i("VELNOVEX SDK", "Server replied that no ads are available ("
                    + ttq + "ms)");
            }
            else {
                Log.i("VELNOVEX SDK", "Ad returned in " + ttq + "ms:  " + ad);
            }
        }
        
        return ad;
	}
	
	/**
	 * Reports that prev_ad was shown; the response body is never read, so success only means no
	 * exception was thrown.
	 */
	public static void impression(Context context, Ad prev_ad) {
		// first verify that we're allowed to request network data
		if (context.checkCallingOrSelfPermission("android.permission.INTERNET") == 
				PackageManager.PERMISSION_DENIED) {
			AdManager.clientError("Cannot request an ad without Internet permissions!  " +
					"Open manifest.xml and just before the final </manifest> tag add:  " +
					"<uses-permission android:name=\"android.permission.INTERNET\" />");
		}
		
		String postData; 
        BufferedWriter out = null;
        
		try{
			postData = buildParamString(context, prev_ad);
			
			URL urlToRequest = new URL(VELNOVEX_ENDPOINT);
	    	HttpURLConnection urlConnection = (HttpURLConnection) urlToRequest.openConnection();
	    	urlConnection.setRequestMethod("POST");
	    	urlConnection.setDoOutput(true);
	    	urlConnection.setRequestProperty("User-Agent", AdManager.getUserAgent());
	    	urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    	urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
	    	urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
	    	urlConnection.setReadTimeout(REQUEST_TIMEOUT);
	    	
	    	if (Log.isLoggable("VELNOVEX SDK", Log.DEBUG)) {
	            Log.d("VELNOVEX SDK", "Requesting an ad with POST parmams:  " + postData);
	        }
	    	
	    	// Send data
	    	OutputStream fromClient = urlConnection.getOutputStream();
	    	OutputStreamWriter wr = new OutputStreamWriter(fromClient);
	    	out = new BufferedWriter(wr);
	        out.write(postData);
	        out.flush();
	        out.close();
	        wr.close();
	        fromClient.close();
	        // The request goes out only when its response is asked for.
	        urlConnection.getResponseCode();
		}
		catch (Exception e) {
            Log.w("VELNOVEX SDK", "Could not get ad from Adnet servers.", e);
            // Returning here still runs the finally block, so the writer is closed either way.
            return;
        }
        finally {
        	try {
        		if (out != null) {
        			out.close();
        		}
        	}
        	catch (Exception ex) { 
        		// no worries
        	}
        }
    }
	
	
	/**
	 * Builds the body for an ad fetch; numAds is only compared with zero, where it adds the refreq
	 * marker for a first request.
	 */
	static String buildParamString(
			Context context, 
			String keywords,
			String search,
			int numAds) {

        // the time is always the first param
        StringBuilder key_values = new StringBuilder();
        // milliseconds are converted to seconds.milliseconds
        long now = System.currentTimeMillis();
        // Example: now = 1700000000042 gives z=1700000000.042, the milliseconds padded to three
        // digits. This pair is appended unencoded and without a leading "&", which is why it must
        // come first.
        key_values.append("z").append("=").append(now / 1000).append(".").append(String.format("%03d", now % 1000));
        
        // Build URL parameters
        String publisherID = AdManager.getPublisherId(context);

        if (publisherID == null) {
            // Thrown before any further parameter is added, and requestAd catches it as a failed
            // request.
            throw new IllegalStateException("VELNOVEX_APP_ID is not set!  To serve ads you must "
                    + "set your VELNOVEX_APP_ID assigned from www.adnet.example.  ");
        }
        
        // marks the first request
        if (numAds == 0){
            appendParams(key_values, "refreq", "refreq");
        }
        appendParams(key_values, "s", publisherID);	// publisher code
        appendParams(key_values, "client_sdk", "1");
        appendParams(key_values, "v", "20101214-ANDROID-3312276cc1406347");
        appendParams(key_values, "d[coord]", AdManager.getCoordinatesAsString(context));
        appendParams(key_values, "d[dob]", AdManager.getBirthdayAsString());
        appendParams(key_values, "k", keywords);	// keywords
        appendParams(key_values, "simid", AdManager.getSimId(context));
        appendParams(key_values, "search", search);	// current search that the user is doing.
        // A null user ID is sent as "0", so devid is always present.
        appendParams(key_values, "devid", AdManager.getUserId(context) == null ? "0" : AdManager.getUserId(context));
        appendParams(key_values, "appid", publisherID);
        // Concatenating the int with "" yields a non-empty string, so width and height are never
        // dropped by appendParams.
        appendParams(key_values, "width", AdManager.getWindowWidth(context) + "");	// screen pixel width
        appendParams(key_values, "height", AdManager.getWindowHeight(context) + "");// screen pixel height
        
        // m=test is added only in test mode.
        if (AdManager.isInTestMode()) {
        	appendParams(key_values, "m", "test");	// test mode
        }
        
        return key_values.toString();
	}
	
	/**
	 * Builds the body for an impression report, taking adid, billtype and cost from the ad;
	 * request_type comes first, unencoded, for the same reason as z in the fetch body.
	 */
	static String buildParamString(Context context, Ad ad) {

        // If there's no ad, we don't want to do work when there's no work to do.
        if (ad == null) {
            return null;
        }
        
        // Build URL parameters
        StringBuilder key_values = new StringBuilder();
        String publisherID = AdManager.getPublisherId(context);

        if (publisherID == null) {
            throw new IllegalStateException("VELNOVEX_APP_ID is not set!  To serve ads you must "
                    + "set your publisher ID assigned from www.adnet.example.  ");
        }
        
        key_values.append("request_type").append("=").append("impression");
        
        appendParams(key_values, "adid", "" + ad.adid);
        appendParams(key_values, "appid", publisherID);		// Publisher code
        // A null billtype is sent as "0" so the parameter is never dropped.
        appendParams(key_values, "billtype", ad.billtype == null ? "0" : ad.billtype);
        appendParams(key_values, "devid", AdManager.getUserId(context) == null ? "0" : AdManager.getUserId(context));
        appendParams(key_values, "cost", "" + ad.cost);
        
        return key_values.toString();
	}

	/**
	 * Appends "&key=value" with both parts URL-encoded as UTF-8, for example key "d[coord]"
	 * becomes "d%5Bcoord%5D" and spaces become "+". Null or empty values are skipped, so a null
	 * keywords adds no k parameter.
	 */
	private static void appendParams(StringBuilder param, String key, String val) {
		if (val != null && val.length() > 0) {
        	try {
        		param.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").
        			append(URLEncoder.encode(val, "UTF-8"));
        	}
        	catch (UnsupportedEncodingException ex) {
        		// If encoding fails, only this pair is left out and building continues.
        		Log.e("VELNOVEX SDK", "UTF-8 encoding is not supported on this device.  Ad requests are impossible.", ex);
        	}
        }
	}
}
