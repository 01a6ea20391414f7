/*
 * Fetches an ad from the platform and builds the HTTP connections used for both fetching and click
 * notification. fetchAd builds the request URL from the testing flag and site id, getConnection
 * opens a POST connection with a fixed user agent and a stored cookie and writes the device-info
 * form body, and fetchAd then reads the whole response into one string for Ad.getAd. The device id
 * and cookie are computed on first need and kept in static fields for later calls. With DEBUG set
 * no request is made and Ad.getAd receives null.
 */
package com.evranex.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdFetcher {
	private static final String CASEE_REQUESTURL = "http://wap.casee.cn/mo/SiteAd.ad?b=1&m=";	
	private static String deviceId=null;	
	private static String cookie=null;
	
	static boolean DEBUG=false;
	
	public static Ad fetchAd(Context context, CaseeAdView cav) {
		Ad ad=null;
		if(DEBUG) {
			ad=Ad.getAd(context, null);
		}
		else {			
			HttpURLConnection conn=null;
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(CASEE_REQUESTURL);
				// The word lands right after m=, giving ...&m=test&s=<siteId>; otherwise m is sent
				// empty.
				if (CaseeAdView.isTesting())
					sb.append("test");
				sb.append("&s=");
				sb.append(CaseeAdView.getSiteId());				
				Log.d("CASEE-AD", "get ad from: " + sb);
				conn=getConnection(context, sb.toString());
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					try {
						sb = new StringBuilder();
						String line;
						// readLine drops line breaks, so a multi-line response is joined with no
						// separator.
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}	
						
						String response=sb.toString();
						ad=Ad.getAd(context, response);
					}
					finally {
						br.close();
					}
				}
				finally {
					if(conn!=null)
						conn.disconnect();
				}
			} catch (Exception e) {
				Log.e("CASEE-AD", e.getMessage(), e);
				ad=null;
			}
		}
		
		return ad;
	}
	
	/**
	 * Returns null only for a null url; on other errors it logs and returns whatever connection
	 * was opened, which may lack the body. The body is already sent on return, so callers only
	 * read the response.
	 */
	public static HttpURLConnection getConnection(Context context,
			String url) {
		HttpURLConnection conn = null;
		if (url == null)
			return conn;

		try {
			URL aURL = new URL(url);
			conn = (HttpURLConnection) aURL.openConnection();
			conn.setRequestProperty("User-Agent", "Android-CASEE-ADSDK");
			conn.setRequestProperty("Cookie", getCookie(context));
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Getting the output stream starts the request, so the headers and method must be set
			// before this line.
			OutputStream os=conn.getOutputStream();
			Writer out = new BufferedWriter(new OutputStreamWriter(os));
			try {
				out.write(getPostString(context));
			}
			finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("CASEE-AD", e.getMessage(), e);
		}
		return conn;
	}
	
	public static String getPostString(Context context) {	
		StringBuilder sb=new StringBuilder();
		sb.append("did=");
		sb.append(getDeviceId(context));
		sb.append("&ll=");
		if(CaseeAdView.locProvider!=null) {
			sb.append(CaseeAdView.locProvider.getLocation());
		}
		sb.append("&v=");
		sb.append("1.0");
		sb.append("&osv=");
		sb.append(CaseeAdView.getSysVersion());
		sb.append("&ml=");
		sb.append(CaseeAdView.getModel());
		sb.append("&bid=");
		sb.append(CaseeAdView.getBuildID());
		return sb.toString();
	}
	
	/**
	 * Tries the subscriber id when READ_PHONE_STATE is granted, then ANDROID_ID, then falls back
	 * to an empty string; only a non-empty id is cached, so an empty one is looked up again on
	 * every call.
	 */
	public static String getDeviceId(Context context) {
		if ((deviceId == null || "".equals(deviceId))
				&& context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getSubscriberId();
		}
		if (deviceId == null || "".equals(deviceId)) {
			deviceId = Settings.System.getString(context.getContentResolver(),
					Settings.System.ANDROID_ID);			
		}
		if (deviceId == null){
			deviceId = "";
		}
		// deviceId is non-null here, so this warns only when it is empty.
		if (deviceId == null || "".equals(deviceId)) {
			Log.w("CASEE-AD", "cannot get device id.");
		}
		return deviceId;
	}
	
	/**
	 * The cookie comes from a private file of at most 255 chars read once; when the file is
	 * missing or empty a new one is made and saved.
	 */
	public static String getCookie(Context context) {
		if(cookie==null||"".equals(cookie)) {
			String filename="casee_cookie.txt";
			FileInputStream ips=null;
			InputStreamReader ipsr=null;
			char[] input=new char[255];
			int rLength=0;
			try {
				ips = context.openFileInput(filename);
				ipsr=new InputStreamReader(ips);
				// For an empty file read returns -1, so the String constructor throws, the catch
				// leaves cookie null and a new cookie is created below.
				rLength=ipsr.read(input);
				cookie=new String(input,0,rLength);
			}catch(Exception e) {
				// no stored cookie yet; a new one is created below
			}finally {
				try {
					if(ips!=null)
						ips.close();
					if(ipsr!=null)
						ipsr.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			if(cookie==null||"".equals(cookie)) {				
				// For a clock of 1000 ms this gives "caseeuid=1000; Path=/".
				cookie="caseeuid="+System.currentTimeMillis()+"; Path=/";				
				FileOutputStream out = null;
				OutputStreamWriter osw=null;
				try {					
					out = context.openFileOutput(filename,Context.MODE_PRIVATE);					
					osw=new OutputStreamWriter(out);
					osw.write(cookie);
					osw.flush();
				}catch(Exception e) {
					e.printStackTrace();		
				}finally {					
					try {
						if(out!=null)
							out.close();
						if(osw!=null)
							osw.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}				
			}
		}
		return cookie;
	}
}
