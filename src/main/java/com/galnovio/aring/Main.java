/*
 * Lists the audio files found on external storage, plays the tapped one, and lets the user edit it
 * or set it as a music, alarm, notification or ringtone sound. onCreate checks the storage state,
 * wires the views and the ad fallback image, and registers mSDCardReceiver; onStart's media
 * broadcast or that receiver then starts a ThreadUpdateListView, which loads the list off the UI
 * thread and hands it to mHandler, which swaps musicList in and refreshes MusicAdapter. Tapping a
 * row records mCurrentPlayItem and musicItem, then onClickPlayControlPlay toggles a MediaPlayer
 * that initPlayControl or initPlay tears down. Typing in the search box stops playback and reloads
 * the list filtered by the typed text.
 */
package com.galnovio.aring;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.flurry.android.FlurryAgent;
import com.vellazo.sdk.statistics.Collector;
import com.galnovio.aring.model.MusicItem;
import com.galnovio.aring.ui.AringEditActivity;
import com.galnovio.aring.util.DialogUtil;
import com.galnovio.aring.util.Util;
import com.mobclick.android.MobclickAgent;
import com.nduoa.check.MarketChecker;

import java.io.IOException;
import java.util.List;

/**
 * 
 * aRing Main activity
 * 
 */
public class Main extends Activity implements
		DialogUtil.InputDialogListener, DialogUtil.WarningDialogListener,
		OnClickListener, OnItemClickListener,
		DialogUtil.ListDialogListener2, TextWatcher,
		MediaPlayer.OnCompletionListener,
		DialogUtil.ListDialogListener3 {

	private static final String LOG_TAG = "aRing";

	/**
	 * Dialog ids passed to showDialog and routed by onCreateDialog and the dialog listener
	 * callbacks, so each must be distinct.
	 */
	private final static int DIALOG_ITME_RENAME = 0;
	private final static int DIALOG_ITEM_RENAME_FAILED = 1;
	private static final int DIALOG_SDCARD_READONLY = 3;
	private static final int DIALOG_SDCARD_SHARED = 4;
	private static final int DIALOG_NO_SDCARD = 5;
	private static final int DIALOG_LIST_SET_AS = 6;
	private static final int DIALOG_SET_NOTIFICATION = 7;
	private static final int DIALOG_SET_RINGTONE = 8;

	/**
	 * Static, so the search bar's expanded flag outlives this activity instance for as long as the
	 * process lives; onClickSearchExpand flips it.
	 */
	private static boolean isSearchButtonExpand = false;

	private EditText et_search;
	private String searchKey = "";
	private LinearLayout layout_search_bar;
	private LinearLayout musiclist_progress_layout;
	private LinearLayout musiclist_content_layout;
	private InputMethodManager inputManager;
	private ImageButton ibtn_search_expand;
	private Button btn_play_control_play;
	private Button btn_play_control_edit;
	private Button btn_play_control_set_as;
	private TextView tv_title_music_name;
	private ListView lv_music;
	private LinearLayout play_control_bottom;
	/**
	 * Static; true from the start of onClickPlayControlPlay until initPlayControl or initPlay
	 * clears it, and it guards every stop and release of mediaPlayer.
	 */
	private static boolean isPlaying = false;
	/**
	 * A new player is made for each play and released when playback ends, so it is only usable
	 * while isPlaying is true.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * The row last tapped; playback and the set-as choice both act on it.
	 */
	private MusicItem musicItem;
	/**
	 * Replaced wholesale, on the UI thread, by each list ThreadUpdateListView loads, and read by
	 * MusicAdapter and the playback code.
	 */
	public static List<MusicItem> musicList;
	/** Counts the loads started on the UI thread; only the latest one's list is shown. */
	private int mLoads;
	/**
	 * Index into musicList of the tapped row, -1 until a row is tapped.
	 */
	private static int mCurrentPlayItem = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MarketChecker.check(this);
		super.onCreate(savedInstanceState);
		Collector.onError(this);
		// Must come before setContentView below, or the window feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Runs before the layout is set; a storage state other than fully mounted shows a dialog
		// whose OK finishes the activity.
		checkSDCard();

		setContentView(R.layout.activity_music_list);

		final AdView adView = (AdView) findViewById(R.id.adview);

		final ImageView defaAdView = (ImageView) findViewById(R.id.default_adview);

		// Each callback posts to the UI thread so the fallback image's visibility is only changed
		// there, whichever thread reports the ad event.
		adView.setListener(new AdView.AdListener() {

			@Override
			public void onReceiveAd(AdView arg0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// The fallback image shows only when no ad is held and the ad view is
						// visible; otherwise it is hidden.
						defaAdView.setVisibility(!adView.hasAd()
								&& adView.getVisibility() == View.VISIBLE ? View.VISIBLE
								: View.GONE);
						defaAdView.getParent().requestLayout();
					}

				});

			}

			@Override
			public void onNewAd() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						defaAdView.setVisibility(!adView.hasAd()
								&& adView.getVisibility() == View.VISIBLE ? View.VISIBLE
								: View.GONE);
						defaAdView.getParent().requestLayout();
					}

				});
			}

			@Override
			public void onFailedToReceiveAd(AdView arg0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						defaAdView.setVisibility(!adView.hasAd()
								&& adView.getVisibility() == View.GONE ? View.VISIBLE
								: View.GONE);
						defaAdView.getParent().requestLayout();
					}

				});

			}
		});

		// Tapping the fallback image opens a fixed web page in whatever app handles ACTION_VIEW
		// for it.
		defaAdView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://ads.example/AD.aspx?ID=233"));
				startActivity(intent);
			}
		});

		// This Handler is made on the UI thread, so after 1.5 seconds the fresh-ad request and
		// fallback update run there.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				adView.requestFreshAd();

				defaAdView
						.setVisibility(!adView.hasAd()
								&& adView.getVisibility() != View.VISIBLE ? View.VISIBLE
								: View.GONE);
				defaAdView.getParent().requestLayout();
			}

		}, 1500);

		initView(); // 初始化界面
		// The progress view stays up until mHandler receives the first loaded list.
		musiclist_content_layout.setVisibility(View.GONE);
		musiclist_progress_layout.setVisibility(View.VISIBLE);

		// 监听SD卡
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_SHARED);
		intentFilter
				.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The media intents carry a file: URI as data, so without this scheme the filter would not
		// match them.
		intentFilter.addDataScheme("file");
		// Unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mSDCardReceiver, intentFilter);
	}

	/**
	 * 监听SD卡变化
	 * 
	 */
	public BroadcastReceiver mSDCardReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Both actions reload with a null key, so the shown list is unfiltered even if text
			// remains in the search box.
			if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
				Log.i("SD removed", "SD removed");
				updateListView(true, null);
			} else if (action
					.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				Log.i("SD mounted", "SD mounted");
				updateListView(true, null);
			}

		}
	};

	@Override
	protected void onStart() {
		try {
			// Announcing the card as mounted asks the media scanner to rescan it; its finish
			// arrives as MEDIA_SCANNER_FINISHED in mSDCardReceiver, which loads the list.
			this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		} catch (SecurityException e) {
			// Android 4.4 and later keep this broadcast for the system, which scans the card
			// itself, so the list is loaded without waiting for a scan.
			updateListView(true, null);
		}
		super.onStart();
		// The session opened here is ended in onStop.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Collector.onResume(this);
		MobclickAgent.onResume(this);
	};

	private void checkSDCard() {
		String state = Environment.getExternalStorageState();

		// Read-only and shared get their own messages; any other state except fully mounted is
		// treated as no card.
		if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			showDialog(DIALOG_SDCARD_READONLY);
		} else if (state.equals(Environment.MEDIA_SHARED)) {
			showDialog(DIALOG_SDCARD_SHARED);
		} else if (!state.equals(Environment.MEDIA_MOUNTED)) {
			showDialog(DIALOG_NO_SDCARD);
		}
	}

	/**
	 * 初始化界面
	 * 
	 */
	private void initView() {
		musiclist_content_layout = (LinearLayout) findViewById(R.id.musiclist_content_layout);
		musiclist_progress_layout = (LinearLayout) findViewById(R.id.musiclist_progress_layout);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		lv_music = (ListView) findViewById(R.id.lv_music);
		// The adapter reads the static musicList directly, so the list shows whatever mHandler
		// last put there.
		lv_music.setAdapter(new MusicAdapter());
		// 播放音乐的点击响应事件
		lv_music.setOnItemClickListener(this);
		// 展开搜索框
		ibtn_search_expand = (ImageButton) findViewById(R.id.ibtn_search_expand);
		ibtn_search_expand.setOnClickListener(this);
		// 当前音乐的总体名字
		tv_title_music_name = (TextView) findViewById(R.id.tv_title_music_name);
		// 底部播放栏
		play_control_bottom = (LinearLayout) findViewById(R.id.play_control_bottom);
		// 播放按钮
		btn_play_control_play = (Button) findViewById(R.id.btn_play_control_play);
		btn_play_control_play.setOnClickListener(this);
		// 编辑按钮
		btn_play_control_edit = (Button) findViewById(R.id.btn_play_control_edit);
		btn_play_control_edit.setOnClickListener(this);
		// Set As按钮
		btn_play_control_set_as = (Button) findViewById(R.id.btn_play_control_set_as);
		btn_play_control_set_as.setOnClickListener(this);
		// 进行搜索
		et_search = (EditText) findViewById(R.id.et_search);
		et_search.addTextChangedListener(this);
		// 搜索条
		layout_search_bar = (LinearLayout) findViewById(R.id.search_bar_layout);
	}

	/**
	 * 编辑音乐
	 */
	private void onCotextItemEdit() {
		// initPlay stops playback and hides the bar before the editor opens; the item comes from
		// the index of the last tapped row.
		initPlay();
		MusicItem musicItem = musicList.get(mCurrentPlayItem);
		String itemPath = musicItem.file.getPath();
		Intent intent = new Intent(this, AringEditActivity.class);
		// The file's path travels under this key.
		intent.putExtra(Constant.EXTRA_MUSIC_LIST_POSITION, itemPath);
		startActivity(intent);
	}

	/**
	 * 设置音乐为...
	 */
	private void onCotextItemSetAs() {
		// Playback is stopped before the choice list appears; the pick arrives in onListDialogOK3.
		initPlay();
		showDialog(DIALOG_LIST_SET_AS);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Activity calls this once per id and reuses the dialog it returns on later showDialog
		// calls.
		switch (id) {

		case DIALOG_NO_SDCARD:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.hint_no_sdcard), this);
			break;
		case DIALOG_SDCARD_READONLY:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.hint_sdcard_readonly), this);
			break;
		case DIALOG_SDCARD_SHARED:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.hint_sdcard_shared), this);
			break;
		case DIALOG_ITEM_RENAME_FAILED:
			dialog = DialogUtil.createYesNoWarningDialog(this, id,
					getString(R.string.hint_rename_failed_message), this);
			break;
		case DIALOG_LIST_SET_AS:
			// Starts with item 0 selected; the chosen index maps in onClickSetAsListItem to 0
			// music, 1 alarm, 2 notification, 3 ringtone.
			dialog = DialogUtil.createListDialog3(this, id, "Set As",
					getResources().getStringArray(R.array.items_set_as), 0,
					this);
			break;
		case DIALOG_SET_NOTIFICATION:
			dialog = DialogUtil.createYesNoWarningDialog(this, id,
					getString(R.string.hint_set_default_notification), this);
			break;
		case DIALOG_SET_RINGTONE:
			dialog = DialogUtil.createYesNoWarningDialog(this, id,
					getString(R.string.hint_set_default_ringtone), this);
			break;
		default:
			// Ids without a case fall to Activity's default, which returns null.
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * 
	 * 音乐列表的Adater
	 * 
	 */
	private final class MusicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// musicList is null until the first load arrives, which gives an empty list here.
			return (musicList == null) ? 0 : musicList.size();
		}

		@Override
		public Object getItem(int position) {
			return (musicList == null) ? null : musicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View MusicView = null;
			// Recycled row views are reused; a new one is inflated only when none is given,
			// without attaching it to the parent.
			if (convertView == null) {
				MusicView = LayoutInflater.from(Main.this).inflate(
						R.layout.list_item_music, parent, false);
			} else {
				MusicView = convertView;
			}
			MusicItem musicItem = musicList.get(position);
			ImageView iv_cover = (ImageView) MusicView
					.findViewById(R.id.iv_cover);
			TextView tv_music_name = (TextView) MusicView
					.findViewById(R.id.tv_music_name);
			TextView tv_music_format = (TextView) MusicView
					.findViewById(R.id.tv_music_format);
			TextView tv_music_duration = (TextView) MusicView
					.findViewById(R.id.tv_music_duration);
			ImageView iv_music_state = (ImageView) MusicView
					.findViewById(R.id.iv_music_state);
			// 文件类型：0 音乐，1 闹铃，2 通知，3 铃声
			switch (musicItem.fileKind) {
			case Constant.FILE_KIND_MUSIC:
				iv_cover.setImageResource(R.drawable.type_music);
				break;
			case Constant.FILE_KIND_ALARM:
				iv_cover.setImageResource(R.drawable.type_alarm);
				break;
			case Constant.FILE_KIND_NOTIFICATION:
				iv_cover.setImageResource(R.drawable.type_notification);
				break;
			case Constant.FILE_KIND_RINGTONE:
				iv_cover.setImageResource(R.drawable.type_ringtone);
				break;
			}
			// Falls back to the file name when the title is empty.
			if (!musicItem.title.equalsIgnoreCase("")) {
				tv_music_name.setText(musicItem.title);
			} else {
				tv_music_name.setText(musicItem.name);
			}
			tv_music_format.setText(musicItem.format);
			tv_music_duration.setText(musicItem.sDuration);
			// The playback code sets the item's flag and calls invalidateViews, which redraws this
			// indicator.
			iv_music_state.setVisibility(musicItem.isPlaying ? View.VISIBLE
					: View.INVISIBLE);
			return MusicView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Focusing from touch lets setSelection highlight the tapped row.
		parent.requestFocusFromTouch();
		parent.setSelection(position);
		// 若底部播放栏没有显示，则显示之
		if (!play_control_bottom.isShown()) {
			play_control_bottom.setVisibility(View.VISIBLE);
			play_control_bottom.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_up_in));
		}
		// Playback is a toggle, so this first call stops the old row, clearing its flag while
		// mCurrentPlayItem still points at it; the call at the end then starts the new row.
		// Example: row 2 playing, tap row 5: row 2 stops, index becomes 5, row 5 starts. Tapping
		// the playing row restarts it.
		if (isPlaying) {
			onClickPlayControlPlay();
		}
		mCurrentPlayItem = position;
		musicItem = musicList.get(mCurrentPlayItem);
		if (!musicItem.title.equalsIgnoreCase("")) {
			tv_title_music_name.setText(musicItem.title);
		} else {
			tv_title_music_name.setText(musicItem.name);
		}
		onClickPlayControlPlay();
	}

	@Override
	public void onInputDialogOK(int id, String value) {
	}

	@Override
	public void onInputDialogCancel(int id) {
	}

	@Override
	public void onWarningDialogOK(int id) {
		// The storage warnings close the activity on OK; the rename-failure warning asks for the
		// rename again.
		switch (id) {
		case DIALOG_SDCARD_READONLY:
		case DIALOG_SDCARD_SHARED:
		case DIALOG_NO_SDCARD:
			finish();
			break;
		case DIALOG_ITEM_RENAME_FAILED:
			showDialog(DIALOG_ITME_RENAME);
			break;
		}
	}

	@Override
	public void onWarningDialogCancel(int id) {
	}

	/**
	 * 设置音乐为...
	 */
	@Override
	public void onListDialogOK3(int id, Object[] data, int selected) {
		switch (id) {
		case DIALOG_LIST_SET_AS:
			onClickSetAsListItem(selected);
			break;
		}
	}

	private void onClickSetAsListItem(int position) {
		// Each choice stores the kind on musicItem before Util.setToRingtone is given it; any
		// index past 3 changes nothing but still triggers the reload.
		switch (position) {
		case 0:
			musicItem.fileKind = Constant.FILE_KIND_MUSIC;
			Util.setToRingtone(Main.this, musicItem);
			break;
		case 1:
			musicItem.fileKind = Constant.FILE_KIND_ALARM;
			Util.setToRingtone(Main.this, musicItem);
			break;
		case 2:
			musicItem.fileKind = Constant.FILE_KIND_NOTIFICATION;
			Util.setToRingtone(Main.this, musicItem);
			break;
		case 3:
			musicItem.fileKind = Constant.FILE_KIND_RINGTONE;
			Util.setToRingtone(Main.this, musicItem);
			break;
		}
		// Reloads the full list with no key so the rows show the stored state.
		updateListView(true, null);
	}

	@Override
	public void onListDialogCancel3(int id, Object[] data) {
	}

	@Override
	public void onListDialogOK2(int id, Object[] data, int selected) {
	}

	@Override
	public void onListDialogCancel2(int id, Object[] data) {
	}

	@Override
	public void onClick(View v) {
		// Each branch logs, runs its action, then counts the click under the view's id name.
		switch (v.getId()) {
		case R.id.ibtn_search_expand:
			Log.e("dbg>>onClick", "ibtn_search_expand");
			onClickSearchExpand(v);
			Collector.setAppClickCount("ibtn_search_expand");
			break;
		case R.id.btn_play_control_play:
			Log.e("dbg>>onClick", "btn_play_control_play");
			onClickPlayControlPlay();
			Collector.setAppClickCount("btn_play_control_play");
			break;
		case R.id.btn_play_control_edit:
			Log.e("dbg>>onClick", "btn_play_control_edit");
			onCotextItemEdit();
			Collector.setAppClickCount("btn_play_control_edit");
			break;
		case R.id.btn_play_control_set_as:
			Log.e("dbg>>onClick", "btn_play_control_set_as");
			onCotextItemSetAs();
			Collector.setAppClickCount("btn_play_control_set_as");
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean boo = true;
		// While the bottom bar is shown every key is consumed: Back only hides the bar, leaving
		// playback running, and other keys, volume included, are ignored. With the bar hidden,
		// Back reaches Activity and finishes it.
		if (play_control_bottom.isShown()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onClickPlayControlHide();
				break;
			}
			boo = true;
		} else {
			boo = super.onKeyDown(keyCode, event);
		}
		return boo;
	}

	/**
	 * 点击播放音频事件
	 */
	private void onClickPlayControlPlay() {
		if (isPlaying) {
			onClickPlayControlStop();
		} else {

			// The flag and row state are set before prepare; a failed prepare is logged and
			// initPlayControl puts them back.
			isPlaying = true;
			// The item's flag drives the row's state icon, which invalidateViews redraws.
			musicList.get(mCurrentPlayItem).isPlaying = isPlaying;
			lv_music.invalidateViews();
			btn_play_control_play
					.setBackgroundResource(R.drawable.btn_play_control_stop);
			// A fresh player each time; initPlayControl or initPlay releases it.
			mediaPlayer = new MediaPlayer();
			// When the track ends, onCompletion resets the button and row through initPlayControl.
			mediaPlayer.setOnCompletionListener(this);
			try {
				mediaPlayer.setDataSource(musicItem.file.getPath());
				// prepare is synchronous, so the UI thread waits here until the file is ready.
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				initPlayControl();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				initPlayControl();
			} catch (IOException e) {
				e.printStackTrace();
				initPlayControl();
			}
		}
	}

	private void onClickPlayControlStop() {
		initPlayControl();
	}

	private void initPlayControl() {
		// Does nothing when not playing, so a repeated stop or a completion after a stop is
		// harmless. A player that never started is only released.
		if (isPlaying) {
			isPlaying = false;
			btn_play_control_play
					.setBackgroundResource(R.drawable.btn_play_control_play);
			// After a natural completion the player is no longer playing, so only release runs.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			// Keeps the index inside a list that a reload may have shrunk: index 2 in a list of 3
			// passes (3 <= 3), index 3 is skipped.
			if (mCurrentPlayItem + 1 <= musicList.size()) {
				musicList.get(mCurrentPlayItem).isPlaying = isPlaying;
				lv_music.invalidateViews();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Playback stops and the bar hides whenever the activity leaves the screen.
		initPlay();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mSDCardReceiver);
	}

	/**
	 * 隐藏播放控制面板
	 */
	private void onClickPlayControlHide() {
		play_control_bottom.setVisibility(View.GONE);
	}

	/**
	 * 点击“展开搜索栏”按钮时触发。
	 * 
	 * @param v
	 */
	private void onClickSearchExpand(View v) {
		// The list is about to change, so playback stops first.
		initPlay();
		if (isSearchButtonExpand) { // 展开状态下
			isSearchButtonExpand = false;
			// 数据处理
			updateListView(true, null);
			// 更换按钮点击跳转图片
			ibtn_search_expand.setImageResource(R.drawable.btn_search_closed);
			// 收缩搜索栏
			if (layout_search_bar.getVisibility() == View.VISIBLE) {
				layout_search_bar.setVisibility(View.GONE);
				// 隐藏输入法
				inputManager.hideSoftInputFromWindow(et_search.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				et_search.setText("");
			}
		} else { // 关闭状态下
			// 展开搜索栏
			isSearchButtonExpand = true;
			// 更换图片
			ibtn_search_expand
					.setImageResource(R.drawable.btn_search_expand_pressed);
			// 展开输入法
			if (layout_search_bar.getVisibility() == View.GONE) {
				// Only shows the bar and keyboard; filtering happens as text changes arrive.
				layout_search_bar.setVisibility(View.VISIBLE);
				et_search.requestFocus();
				inputManager.showSoftInput(et_search, 0);
			}
		}
	}

	/**
	 * 初始化界面元素，用于列表内容的更新前或搜索音频前。
	 * 
	 */
	private void initPlay() {

		// Unlike initPlayControl, this also clears the title and hides the bar, and stops the
		// player without first asking whether it is playing.
		tv_title_music_name.setText("");
		if (play_control_bottom.isShown()) {
			onClickPlayControlHide();
		}
		if (isPlaying) {
			isPlaying = false;
			btn_play_control_play
					.setBackgroundResource(R.drawable.btn_play_control_play);
			mediaPlayer.stop();
			mediaPlayer.release();
			if (mCurrentPlayItem + 1 <= musicList.size()) {
				musicList.get(mCurrentPlayItem).isPlaying = isPlaying;
				lv_music.invalidateViews();
			}
		}
	}

	/**
	 * Update Listview
	 * 
	 * @param isNeedNewData
	 */
	private void updateListView(boolean isNeedNewData, String searchKey) {
		// With false nothing happens; each true call starts a separate thread, so several loads
		// can be in flight.
		if (isNeedNewData) {
			new ThreadUpdateListView(searchKey).start();
		}
	}

	/**
	 * 音频搜索的过程中
	 */

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit stops playback and starts a load with the whole current text.
		searchKey = et_search.getText().toString();
		initPlay();
		updateListView(true, searchKey);
	}

	class ThreadUpdateListView extends Thread {

		private String key;
		private int load;

		public ThreadUpdateListView(String sKey) {
			key = sKey;
			// Runs in the constructor on the UI thread, so mLoads only changes there. Example:
			// typing a then ab quickly starts loads 1 and 2; when load 1 arrives, mLoads is
			// already 2, so it is dropped.
			load = ++mLoads;
		}

		@Override
		public void run() {
			// Loads off the UI thread; mHandler puts the new list in place on the UI thread, where
			// the adapter reads it.
			List<MusicItem> list = Util.getAllMusic(Main.this, key);
			// Util.initMusicList runs on the new list on this worker thread, before the list is
			// handed over.
			Util.initMusicList(list);
			Message m = new Message();
			m.obj = list;
			// Carries the load number that mHandler compares with mLoads.
			m.arg1 = load;
			m.what = Constant.updateMusicList;
			mHandler.sendMessage(m);
		}
	}

	/**
	 * Created while the activity is built on the UI thread, so its messages are handled there,
	 * where the views and the adapter live.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.updateMusicList: // 列表数据已更新
				// A list from an older load that finished late is dropped; the latest one follows.
				if (msg.arg1 != mLoads) {
					break;
				}
				musicList = (List<MusicItem>) msg.obj;
				musiclist_progress_layout.setVisibility(View.GONE);
				musiclist_content_layout.setVisibility(View.VISIBLE);
				MusicAdapter adapter = (MusicAdapter) lv_music.getAdapter();
				// Makes the list redraw every row from the new musicList.
				adapter.notifyDataSetInvalidated();
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releases the player and resets the button and row icon; the bottom bar stays open for
		// another play.
		initPlayControl();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the onResume calls.
		Collector.onPause(this);
		MobclickAgent.onPause(this);
	}

}
