/*
 * Handles a music file opened from outside the app. It resolves the file path and asks the media
 * scanner to rescan external storage. Once the scan finishes, it shows a list offering to edit the
 * file or set it as a sound. Editing starts AringEditActivity with the path. Setting opens a
 * second list, where the chosen position picks a file kind for the MusicItem loaded from the path,
 * which then goes to Util.setToRingtone. Cancelling either list, choosing edit, or choosing one of
 * the four kinds ends the activity. The scanner receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.galnovio.aring;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.vellazo.sdk.statistics.Collector;
import com.galnovio.aring.model.MusicItem;
import com.galnovio.aring.ui.AringEditActivity;
import com.galnovio.aring.util.DialogUtil;
import com.galnovio.aring.util.Util;
import com.mobclick.android.MobclickAgent;

public class ExtraHandleMusic extends Activity implements DialogUtil.ListDialogListener2 {

    /**
     * Dialog ids go to showDialog and come back through the listener callbacks, which tells the
     * two lists apart.
     */
    private final static int DIALOG_LIST_EDIT_SET = 0;
    private final static int DIALOG_LIST_SET_AS = 1;
    /**
     * Set in onCreate and read later by the dialog handlers.
     */
    public String musicPath = null;
    /**
     * Loaded only when an entry in the set-as list is chosen.
     */
    private MusicItem musicItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Collector.onError(this);
        setContentView(R.layout.activity_extra_handle_music);

        // Get file info from intent
        Intent intent = getIntent();
        // This is the intent's data URI as a string, or null when the intent carries no data.
        String musicPathName = intent.getDataString();
        // When the "achannel" extra is present, it is used as the path directly and the data
        // string is not resolved.
        String achannelPath = intent.getStringExtra("achannel");

        // String.valueOf writes a missing data string to the log as the text "null".
        Log.e("extra music path name", String.valueOf(musicPathName));

        if (achannelPath == null) {
            musicPath = Util.getOneMusicPath(this, musicPathName);
        } else {
            musicPath = achannelPath;
        }

        Log.i("ExtraHandleMusic musicPath", musicPath);

        // Register receiver to be notified when the media scan finishes
        IntentFilter intentFilter = new IntentFilter(
                Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // An IntentFilter with no data scheme matches only intents without data, so the "file"
        // scheme is needed to receive the scanner's file-URI broadcast.
        intentFilter.addDataScheme("file");
        // The receiver is registered before the scan is requested so the finished event cannot be
        // missed. Registration happens whatever the try block does, which lets onDestroy always
        // unregister.
        registerReceiver(mScannerSDCardReceiver, intentFilter);

        // Rescan the SD card; #mScannerSDCardReceiver shows the dialog afterwards
        try {
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                    .parse("file://"
                            + Environment.getExternalStorageDirectory())));
        } catch (SecurityException e) {
            // Android 4.4 and later keep this broadcast for the system, which scans the card
            // itself, so the dialog is shown without waiting for a scan.
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the unconditional registration in onCreate.
        unregisterReceiver(mScannerSDCardReceiver);
    }

    /**
     * SD card receiver
     */
    public BroadcastReceiver mScannerSDCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver acts only on the scan-finished action, then opens the first list.
            if (intent.getAction().equals(
                    Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                Log.i("SD mounted", "SD mounted");
                initView();
            }
        }
    };

    private void initView() {
        // Managed dialogs: onCreateDialog is called once per id, and later calls reuse that
        // dialog.
        showDialog(DIALOG_LIST_EDIT_SET);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_LIST_EDIT_SET:
                // Passing this as the listener routes choices and cancels back through
                // onListDialogOK2 and onListDialogCancel2, carrying the same id.
                dialog = DialogUtil.createListDialog2(this, id, "Edit and Set As",
                        getResources()
                                .getStringArray(R.array.items_edit_and_set_as),
                        0, this);
                break;

            case DIALOG_LIST_SET_AS:
                dialog = DialogUtil.createListDialog2(this, id, "Set As", getResources()
                        .getStringArray(R.array.items_set_as), 0, this);
                break;

            default:
                // Ids other than the two lists fall back to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onListDialogCancel2(int id, Object[] data) {
        // Cancelling either list closes the activity, so nothing stays open without a dialog.
        switch (id) {
            case DIALOG_LIST_EDIT_SET:
                finish();
                break;
            case DIALOG_LIST_SET_AS:
                finish();
                break;
        }
    }

    @Override
    public void onListDialogOK2(int id, Object[] data, int position) {
        switch (id) {
            case DIALOG_LIST_EDIT_SET:
                onClickEditSetListItem(position);
                break;

            case DIALOG_LIST_SET_AS:
                // The MusicItem is fetched from musicPath just before a kind is assigned to it.
                musicItem = Util.getOneMusic(this, musicPath);
                onClickSetAsListItem(position);
                break;
        }
    }

    /**
     * Position 0 opens the editor and position 1 moves on to the set-as list.
     */
    private void onClickEditSetListItem(int position) {
        switch (position) {
            case 0:

                Intent intent = new Intent();
                intent.setClass(this, AringEditActivity.class);
                // The path travels under the list-position key, so the editor must read that key
                // as a String.
                intent.putExtra(Constant.EXTRA_MUSIC_LIST_POSITION, musicPath);
                startActivity(intent);

                // Finishing here keeps Back from returning to this empty screen.
                finish();
                break;

            case 1:
                // The activity stays open so the second list can appear.
                showDialog(DIALOG_LIST_SET_AS);
                break;
        }
    }

    /**
     * The position selects the kind: 0 for music, 1 for alarm, 2 for notification, 3 for ringtone.
     * For example, position 2 sets fileKind to FILE_KIND_NOTIFICATION (2) before setToRingtone
     * runs.
     */
    private void onClickSetAsListItem(int position) {
        switch (position) {
            case 0:
                musicItem.fileKind = Constant.FILE_KIND_MUSIC;
                Util.setToRingtone(this, musicItem);

                finish();
                break;

            case 1:
                musicItem.fileKind = Constant.FILE_KIND_ALARM;
                Util.setToRingtone(this, musicItem);

                finish();
                break;

            case 2:
                musicItem.fileKind = Constant.FILE_KIND_NOTIFICATION;
                Util.setToRingtone(this, musicItem);

                finish();
                break;

            case 3:
                musicItem.fileKind = Constant.FILE_KIND_RINGTONE;
                Util.setToRingtone(this, musicItem);

                finish();
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume calls to both analytics agents are paired across these two callbacks.
        Collector.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Collector.onResume(this);
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
