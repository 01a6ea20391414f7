/*
 * Maps the MP3 frames of the file named by the intent with readFrames and shows start and end
 * seconds for the user to edit. Play runs the file from start through a MediaPlayer that a posted
 * Runnable stops after end minus start seconds. Save turns the seconds into a frame range with
 * frameRange, copies those frames byte for byte into a folder under aRing on external storage,
 * registers the new file in the media store and sets it as the chosen kind. mFrames is set only
 * when parsing worked; otherwise the activity finishes.
 */
package com.galnovio.aring.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.aring.Constant;
import com.galnovio.aring.R;
import com.galnovio.aring.model.MusicItem;
import com.galnovio.aring.sound.SoundParser;
import com.galnovio.aring.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a part of an MP3 file, given in seconds, and saves it as a new music, alarm, notification
 * or ringtone file. The part is made of the whole MPEG frames that lie within it.
 */
public class AringEditActivity extends Activity implements View.OnClickListener {

	/**
	 * Folders under external storage, in the order of Constant.FILE_KIND_*.
	 */
	private static final String[] FOLDERS = { "music", "alarms", "notifications", "ringtones" };

	/**
	 * Layer III bitrates in kbps, indexed by the header's 4-bit bitrate index; row 0 is MPEG 1,
	 * row 1 is MPEG 2 and 2.5. Indexes 0 and 15 are rejected before lookup.
	 */
	private static final int[][] BITRATES = {
			{ 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	/**
	 * Indexed by the 2-bit sample rate index for MPEG 1; readFrames halves them for MPEG 2 and
	 * quarters them for MPEG 2.5.
	 */
	private static final int[] SAMPLE_RATES = { 44100, 48000, 32000 };

	private File mFile;
	private Frames mFrames;
	private EditText mStartText;
	private EditText mEndText;
	private MediaPlayer mPlayer;
	private final Handler mHandler = new Handler();
	/**
	 * Posted by startPlaying to end playback once the selected length has run.
	 */
	private final Runnable mStopPlayer = new Runnable() {
		public void run() {
			stopPlaying();
		}
	};

	/**
	 * Where each frame starts and how long it is, and the seconds one frame plays.
	 */
	public static class Frames {
		/**
		 * Each entry is {byte offset, byte length}, in file order.
		 */
		public final List<int[]> frames = new ArrayList<int[]>();
		public double secondsPerFrame;

		public double getSeconds() {
			// Assumes every frame lasts as long as the first.
			return frames.size() * secondsPerFrame;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_editor);
		mFile = new File(getIntent().getStringExtra(Constant.EXTRA_MUSIC_LIST_POSITION));
		((TextView) findViewById(R.id.tv_music_editor_title)).setText(mFile.getName());
		mStartText = (EditText) findViewById(R.id.starttext);
		mEndText = (EditText) findViewById(R.id.endtext);
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);

		if (mFile.getName().lastIndexOf('.') == -1) {
			fail(R.string.no_extension_error);
		} else if (SoundParser.createFactory(mFile) == null) {
			fail(R.string.bad_extension_error);
		} else {
			try {
				mFrames = readFrames(mFile);
				mStartText.setText("0");
				mEndText.setText(String.format("%.2f", mFrames.getSeconds()));
			} catch (IOException e) {
				fail(R.string.read_error);
			}
		}
	}

	private void fail(int message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Reads the MPEG audio layer III frame headers, after an ID3v2 tag if there is one, up to the
	 * first bytes that are not a frame.
	 */
	public static Frames readFrames(File file) throws IOException {
		Frames result = new Frames();
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			byte[] header = new byte[10];
			long pos = 0;
			long length = in.length();
			if (length >= 10) {
				in.readFully(header);
				if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
					// The ID3v2 tag size is four bytes of 7 bits each, plus the 10-byte header:
					// size bytes 0, 0, 2, 1 give 2 × 128 + 1 = 257, so frames start at 267.
					pos = 10 + ((header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7
							| (header[9] & 0x7f));
				}
			}
			// Stops at the end of the file or at the first header failing the checks below, so
			// trailing tags or junk end the list.
			while (pos + 4 <= length) {
				in.seek(pos);
				in.readFully(header, 0, 4);
				int version = (header[1] >> 3) & 3; // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
				int bitrateIndex = (header[2] >> 4) & 0xf;
				int rateIndex = (header[2] >> 2) & 3;
				// Requires the 11-bit sync, a version other than the reserved value 1, layer III,
				// a real bitrate index and a sample rate index other than 3.
				if ((header[0] & 0xff) != 0xff || (header[1] & 0xe0) != 0xe0 || version == 1
						|| ((header[1] >> 1) & 3) != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
					break;
				}
				boolean mpeg1 = version == 3;
				// Index 0 gives 44100 Hz for MPEG 1, 22050 for MPEG 2 and 11025 for MPEG 2.5.
				int sampleRate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
				int bitrate = BITRATES[mpeg1 ? 0 : 1][bitrateIndex] * 1000;
				// Bytes = 144 (72 for MPEG 2 and 2.5) × bitrate / sample rate, plus the padding
				// bit; 128 kbps at 44100 Hz in MPEG 1 gives 417, or 418 when padded.
				int frameLength = (mpeg1 ? 144 : 72) * bitrate / sampleRate + ((header[2] >> 1) & 1);
				// A frame cut off by the end of the file is left out.
				if (pos + frameLength > length) {
					break;
				}
				if (result.frames.isEmpty()) {
					// 1152 samples per frame for MPEG 1, 576 otherwise; at 44100 Hz one frame
					// lasts about 0.0261 s.
					result.secondsPerFrame = (mpeg1 ? 1152.0 : 576.0) / sampleRate;
				}
				result.frames.add(new int[] { (int) pos, frameLength });
				pos += frameLength;
			}
		} finally {
			in.close();
		}
		// No valid frame right after any tag counts as unreadable, which onCreate shows as
		// read_error.
		if (result.frames.isEmpty()) {
			throw new IOException("No MPEG audio frames in " + file);
		}
		return result;
	}

	/**
	 * The indexes of the first and past-the-last frame that lie wholly within start..end seconds.
	 */
	static int[] frameRange(Frames frames, double start, double end) {
		// The epsilon keeps an exact boundary from slipping a frame through rounding. At 0.0261 s
		// per frame, start 1.0 and end 2.0 give 38.3 rounded up to 39 and 76.6 rounded down to 76,
		// so frames 39 to 75 are kept.
		int first = (int) Math.ceil(start / frames.secondsPerFrame - 1e-9);
		int last = Math.min(frames.frames.size(), (int) Math.floor(end / frames.secondsPerFrame + 1e-9));
		// A negative start clamps to 0; an end before the start gives last <= first, which save
		// rejects as too small.
		return new int[] { Math.max(first, 0), last };
	}

	private double parseSeconds(EditText text) {
		try {
			return Double.parseDouble(text.getText().toString());
		} catch (NumberFormatException e) {
			// Text that is not a number counts as 0 seconds.
			return 0;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play:
			if (mPlayer != null) {
				stopPlaying();
			} else {
				startPlaying();
			}
			break;
		case R.id.save:
			showDialog(0);
			break;
		}
	}

	private void startPlaying() {
		double start = parseSeconds(mStartText);
		double end = parseSeconds(mEndText);
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFile.getPath());
			mPlayer.prepare();
			mPlayer.seekTo((int) (start * 1000));
			mPlayer.start();
			// The stop is timed rather than tied to a position, so it fires after end minus start
			// seconds of play.
			mHandler.postDelayed(mStopPlayer, (long) ((end - start) * 1000));
		} catch (Exception e) {
			stopPlaying();
			Toast.makeText(this, R.string.read_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void stopPlaying() {
		// Drops a pending timed stop so it cannot cut a later playback short.
		mHandler.removeCallbacks(mStopPlayer);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopPlaying();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.file_save_title);
		dialog.setContentView(R.layout.file_save);
		final EditText name = (EditText) dialog.findViewById(R.id.filename);
		// The suggested name is the source name without its extension plus " Ringtone"; onCreate
		// already required a dot.
		name.setText(mFile.getName().substring(0, mFile.getName().lastIndexOf('.')) + " Ringtone");
		final Spinner type = (Spinner) dialog.findViewById(R.id.ringtone_type);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, new CharSequence[] { getText(R.string.type_music),
						getText(R.string.type_alarm), getText(R.string.type_notification),
						getText(R.string.type_ringtone) });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		type.setAdapter(adapter);
		// Spinner positions follow the order of FOLDERS and Constant.FILE_KIND_*, so save takes
		// the position directly as the kind.
		type.setSelection(Constant.FILE_KIND_RINGTONE);
		dialog.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (save(name.getText().toString(), type.getSelectedItemPosition())) {
					// The dialog stays open when save returns false, so the user can change the
					// name.
					dialog.dismiss();
				}
			}
		});
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Writes the frames of the part to a new file, adds it to the media store and applies its kind.
	 * Returns false, after telling the user why, when nothing was saved.
	 */
	private boolean save(String name, int kind) {
		int[] range = frameRange(mFrames, parseSeconds(mStartText), parseSeconds(mEndText));
		if (range[1] <= range[0]) {
			Toast.makeText(this, R.string.too_small_error, Toast.LENGTH_SHORT).show();
			return false;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "aRing/" + FOLDERS[kind]);
		File out = new File(dir, name + ".mp3");
		if (out.exists()) {
			Toast.makeText(this, R.string.no_unique_filename, Toast.LENGTH_SHORT).show();
			return false;
		}
		try {
			copyFrames(mFile, out, mFrames.frames.subList(range[0], range[1]));
		} catch (IOException e) {
			out.delete();
			Toast.makeText(this, R.string.write_error, Toast.LENGTH_SHORT).show();
			return false;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, out.getAbsolutePath());
		values.put(MediaStore.Audio.Media.TITLE, name);
		values.put(MediaStore.Audio.Media.DISPLAY_NAME, out.getName());
		// Duration in milliseconds from the number of frames copied.
		values.put(MediaStore.Audio.Media.DURATION, (int) ((range[1] - range[0]) * mFrames.secondsPerFrame * 1000));
		// The row is inserted first so the lookup by path below can find it.
		getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		MusicItem item = Util.getOneMusic(this, out.getAbsolutePath());
		item.fileKind = kind;
		Util.setToRingtone(this, item);

		Toast.makeText(this, R.string.save_success_message, Toast.LENGTH_SHORT).show();
		finish();
		return true;
	}

	private static void copyFrames(File src, File dst, List<int[]> frames) throws IOException {
		dst.getParentFile().mkdirs();
		RandomAccessFile in = new RandomAccessFile(src, "r");
		FileOutputStream out = new FileOutputStream(dst);
		try {
			byte[] buf = new byte[4096];
			for (int[] frame : frames) {
				// The buffer grows only for frames over 4096 bytes; frames are copied one at a
				// time in list order.
				if (frame[1] > buf.length) {
					buf = new byte[frame[1]];
				}
				in.seek(frame[0]);
				in.readFully(buf, 0, frame[1]);
				out.write(buf, 0, frame[1]);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
