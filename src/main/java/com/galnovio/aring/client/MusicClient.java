/*
 * Plays one audio source at a time through a MediaPlayer and reports playback events to a
 * MusicClientListener. Each setData overload ends by passing a player, or null when the source
 * could not be opened, to setData(MediaPlayer), which registers this object for the player's
 * callbacks. stop, completion and error all release the player and set it to null. After that,
 * play, resume, setLooping and seekTo throw MusicException until setData is called again.
 * isRunning() is false whenever no player is held.
 */
package com.galnovio.aring.client;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class MusicClient implements MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

	private MediaPlayer mediaPlayer;
	private MusicClientListener listener;
	private boolean isRunning = false;
	/**
	 * Length in milliseconds, set in onPrepared; it stays -1 until then and keeps its last value
	 * after the player is released.
	 */
	private int duration = -1;

	public MusicClient() {

	}

	public void setData(MediaPlayer mp) {
		mediaPlayer = mp;
		// MediaPlayer.create gives null for a URI it cannot open.
		if (mediaPlayer == null) {
			return;
		}

		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	public void setData(Context context, File file) {
		setData(context, Uri.fromFile(file));
	}

	public void setData(Context context, Uri uri) {
		setData(MediaPlayer.create(context, uri));
	}

	/**
	 * Prepares synchronously. If the path cannot be set or prepared, the player is released and
	 * null is passed on.
	 */
	public void setData(Context context, String path) {
		MediaPlayer m = new MediaPlayer();

		try {
			m.setDataSource(path);
			m.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			m.release();
			m = null;
		}

		setData(m);
	}

	public void setListener(MusicClientListener listener) {
		this.listener = listener;
	}

	public void play() throws MusicException {
		if (mediaPlayer == null) {
			throw new MusicException("mediaPlayer is null!");
		}
		try {
			// Each setData hands over a prepared player.
			mediaPlayer.start();
		} catch (Exception e) {
			Log.d("aRing", "MusicClient.play(): " + e.getMessage());
		}
	}

	/**
	 * Throws unless playing, so a paused player cannot be stopped here; clear releases a player in
	 * any state.
	 */
	public void stop() throws MusicException {
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			throw new MusicException("mediaPlayer is null or mediaPlayer is not playing.");
		}
		mediaPlayer.stop();

		isRunning = false;

		mediaPlayer.release();
		mediaPlayer = null;
		if (listener != null) {
			listener.onMusicStopPlaying();
		}
	}

	public void pause() throws MusicException {
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			throw new MusicException("mediaPlayer is null or mediaPlayer is not playing.");
		}

		mediaPlayer.pause();
	}

	public void resume() throws MusicException {
		if (mediaPlayer == null) {
			throw new MusicException("mediaPlayer is null.");
		}
		mediaPlayer.start();
	}

	public boolean isPlaying() {
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}

	public boolean isRunning() {
		return mediaPlayer == null ? false : isRunning;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * Releases the player without notifying the listener. isRunning() then reports false because
	 * the player is null, though the flag itself is not reset.
	 */
	public void clear() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public void setLooping(boolean looping) throws MusicException {
		if (mediaPlayer == null) {
			throw new MusicException("mediaPlayer is null!");
		}

		mediaPlayer.setLooping(looping);
	}

	public void seekTo(int msec) throws MusicException {
		if (mediaPlayer == null) {
			throw new MusicException("mediaPlayer is null!");
		}

		mediaPlayer.seekTo(msec);
		if (listener != null) {
			listener.onFinishMusicSeekTo(msec);
		}
	}

	/**
	 * Returns -1 while no player is held or before onPrepared has marked it running.
	 */
	public int getCurrentPosition() {
		return mediaPlayer == null || !this.isRunning() ? -1 : mediaPlayer.getCurrentPosition();
	}

	/**
	 * Starts playback as soon as the player reports it is ready, and records its duration before
	 * telling the listener.
	 */
	public void onPrepared(MediaPlayer mp) {
		Log.i("aRing", "MediaPlayer has prepared!");
		if (mp != null) {
			mp.start();
			isRunning = true;
			duration = mp.getDuration();
			if (listener != null) {
				listener.onMusicStartPlaying();
			}
		}
	}

	public void onCompletion(MediaPlayer mp) {
		Log.i("aRing", "MediaPlayer onCompletion!");
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}

			isRunning = false;
			mp.release();
			mediaPlayer = null;

			if (listener != null) {
				listener.onMusicCompletion();
			}
		}
	}

	/**
	 * Releases the failed player, and notifies the listener even when mp is null.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("aRing", "onError -----> what: " + what + " extra: " + extra);
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}

			isRunning = false;
			mp.release();
			mediaPlayer = null;
		}

		if (listener != null) {
			listener.onError();
		}

		// Handled: the player is already released, so onCompletion must not be called on it.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.i("aRing", "MediaPlayer onBufferingUpdate  percent ---->" + percent);
	}

	public class MusicException extends Exception {
		private static final long serialVersionUID = -2829805574738160743L;

		public MusicException(String message) {
			super(message);
		}
	}
}
