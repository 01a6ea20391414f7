/*
 * Playback events MusicClient reports: start, stop, seek, completion and error.
 */
package com.galnovio.aring.client;

public interface MusicClientListener {
	public void onMusicStartPlaying();

	public void onMusicStopPlaying();

	public void onFinishMusicSeekTo(int msec);

	public void onMusicCompletion();

	public void onError();
}
