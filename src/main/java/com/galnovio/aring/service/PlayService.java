/*
 * Background player that owns one MusicClient and is driven by broadcasts instead of binding.
 * onCreate registers a receiver for the player actions and creates the client, onStart gives it a
 * file from the start intent, and onDestroy unregisters the receiver and clears the client.
 * Transport actions only act while the client reports running, or playing in the case of pause,
 * and client failures are logged, not rethrown. Client callbacks are turned back into broadcasts:
 * a progress update after a seek, and a completion notice when playback ends or stops.
 */
package com.galnovio.aring.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.galnovio.aring.Constant;
import com.galnovio.aring.client.MusicClient;
import com.galnovio.aring.client.MusicClientListener;

import java.io.File;

/**
 * 播放服务组件
 *
 */
public class PlayService extends Service implements MusicClientListener {
	/**
	 * Seek step in milliseconds used by forward and backward.
	 */
	private static final int TIME_INTERVAL = 10 * 1000;
	public static final int PB_UPDATE_INTERVAL = 1000;
	
	private MusicClient client;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no caller can bind; all control goes through broadcasts.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.BROADCAST_PLAYER_PLAY);
		filter.addAction(Constant.BROADCAST_PLAYER_PAUSE);
		filter.addAction(Constant.BROADCAST_PLAYER_FORWARD);
		filter.addAction(Constant.BROADCAST_PLAYER_BACKWARD);
		filter.addAction(Constant.BROADCAST_PLAYER_DRAG);
		filter.addAction(Constant.BROADCAST_PLAYER_STOP);
		filter.addAction(Constant.BROADCAST_PLAY_PREVIEW);
		
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the service.
		registerReceiver(mBroadcastReceiver, filter);
		
		client = new MusicClient();
		client.setListener(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// A sticky restart after the process was killed brings no intent.
		File file = intent == null ? null : (File) intent.getSerializableExtra(Constant.EXTRA_MUSIC_FILE);
		
		Log.i("aRing", "PlayService.onStart(): " + (file == null));
		if(file != null) client.setData(this, file);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mBroadcastReceiver);
		client.clear();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("aRing", "PlayService.onReceive: " + action);
			if(action.equals(Constant.BROADCAST_PLAYER_PLAY)) {
				// Play only resumes a client that is already running; it never starts fresh
				// playback.
				if(client.isRunning()) {
					try { 
						client.resume(); 
					} catch(MusicClient.MusicException e) {
						Log.e("aRing", "PlayService.BROADCAST_PLAYER_PLAY: " + e.getMessage());
					}
				}
			} else if(action.equals(Constant.BROADCAST_PLAYER_PAUSE)) {
				if(client.isPlaying()) {
					try {
						client.pause();
					}catch(MusicClient.MusicException e) {
						Log.e("aRing", "PlayService.BROADCAST_PLAYER_PAUSE: " + e.getMessage());
					}
				}
			} else if(action.equals(Constant.BROADCAST_PLAYER_FORWARD)) {
				if(client.isRunning()) {
					int duration = client.getDuration();
					int position = client.getCurrentPosition();
					// Clamped to the end of the track: at 55,000 ms of 60,000, 65,000 is not below
					// 60,000, so the seek goes to 60,000.
					position = (position + TIME_INTERVAL < duration? position + TIME_INTERVAL: duration);
					try { client.seekTo(position); } catch(MusicClient.MusicException e) {
						Log.e("aRing", "PlayService.BROADCAST_PLAYER_FORWARD: " + e.getMessage());
					}
				}
			} else if(action.equals(Constant.BROADCAST_PLAYER_BACKWARD)) {
				if(client.isRunning()) {
					int position = client.getCurrentPosition();
					// Clamped at the start: 4,000 ms minus 10,000 gives −6,000, so the seek goes
					// to 0.
					position = (position - TIME_INTERVAL > 0? position - TIME_INTERVAL: 0);
					try { client.seekTo(position); } catch(MusicClient.MusicException e) {
						Log.e("aRing", "PlayService.BROADCAST_PLAYER_BACKWARD: " + e.getMessage());
					}
				}
			} else if(action.equals(Constant.BROADCAST_PLAYER_DRAG)) {
				if(client.isRunning()) {
					// The dragged position comes straight from the extra, default 0, with no
					// clamping against the duration.
					int position = intent.getIntExtra(Constant.EXTRA_PB_DRAG, 0);
					try { client.seekTo(position); } catch(MusicClient.MusicException e) {
						Log.e("aRing", "PlayService.BROADCAST_PLAYER_DRAG: " + e.getMessage());
					}
				}
			} else if(action.equals(Constant.BROADCAST_PLAYER_STOP)) {
				if(client.isRunning()) {
					try { client.stop(); } catch(MusicClient.MusicException e) {
						Log.e("aRing", "PlayService.BROADCAST_PLAYER_STOP: " + e.getMessage());
					}
				}
			} else if(action.equals(Constant.BROADCAST_PLAY_PREVIEW)) {
				// Preview needs no running client; a missing or empty path is ignored, and
				// otherwise the client is given the path and started.
				String path = intent.getStringExtra(Constant.EXTRA_MUSIC_PATH);
				System.out.println(path);
				if (!TextUtils.isEmpty(path)) {
					client.setData(PlayService.this, path);
					try {
						client.play();
					} catch (MusicClient.MusicException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	public void onError() {
		
	}

	@Override
	public void onFinishMusicSeekTo(int currentPositon) {
		// Carries the seek target, plus the duration and position read back from the client after
		// the seek.
		Intent intent = new Intent(Constant.BROADCAST_PB_UPDATE);
		intent.putExtra(Constant.EXTRA_PB_PARAMETER, currentPositon);
		intent.putExtra(Constant.EXTRA_PB_DURATION, client.getDuration());
		intent.putExtra(Constant.EXTRA_PB_CURRENT_TIME, client.getCurrentPosition());
		sendBroadcast(intent);
	}

	@Override
	public void onMusicCompletion() {
		Intent intent = new Intent(Constant.BROADCAST_PLAY_ONCOMPLETE);
		sendBroadcast(intent);
	}

	@Override
	public void onMusicStartPlaying() {

	}

	@Override
	public void onMusicStopPlaying() {
		// Stopping and natural completion send the same broadcast, so receivers cannot tell them
		// apart.
		Intent intent = new Intent(Constant.BROADCAST_PLAY_ONCOMPLETE);
		sendBroadcast(intent);
	}
}
