/*
 * Shows a category-filtered, paged list of products fetched through SessionManager, plays a
 * ringtone preview when a row is tapped, and downloads the selected item to external storage.
 * Product batches arrive in clientDidGetProducts and are appended to mProducts, which backs
 * ProductAdapter; scrolling near the end asks for the next batch. Playback is prepared on
 * PlayThread, and mHandler counts the remaining seconds once per second so the playing row shows a
 * countdown. Row screenshots are queued by the adapter and fetched by one daemon thread that waits
 * on the activity's monitor. Item downloads run in DownloadItemTask behind a progress dialog that
 * can cancel them.
 */
package com.galnovio.aring.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.vellazo.sdk.statistics.Collector;
import com.galnovio.aring.Constant;
import com.galnovio.aring.R;
import com.galnovio.aring.client.AChannelClient;
import com.galnovio.aring.client.AChannelClientListener;
import com.galnovio.aring.client.SessionManager;
import com.galnovio.aring.model.Product;
import com.galnovio.aring.model.Products;
import com.galnovio.aring.model.Ring;
import com.galnovio.aring.util.AsyncTask;
import com.galnovio.aring.util.DialogUtil;
import com.galnovio.aring.util.Utilities;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Acts as its own listener for clicks, list and spinner events, scrolling, AChannelClient
 * callbacks and DialogUtil dialogs, so all these callbacks land on this one instance.
 */
public class AChannelActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, AbsListView.OnScrollListener,
        AChannelClientListener, DialogUtil.ProgressDialogListener, DialogUtil.WarningDialogListener {

    /**
     * True from requestData until a product batch or a product failure arrives. loadNextData
     * checks it so scrolling does not send a second request while one is pending, and
     * updateProgressBar mirrors it in the title-bar spinner.
     */
    private boolean isLoading = false;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog and the DialogUtil listener
     * callbacks switch on them.
     */
    private static final int DIALOG_DOWNLOADING = 0;

    private static final int DIALOG_DOWNLOAD_SUCCESSFULLY = 1;

    private static final int DIALOG_DOWNLOAD_FAILED = 2;

    private static final int DIALOG_LOGOUT = 3;

    private static final int DIALOG_NEED_SINGIN = 4;

    /**
     * Set in onDestroy; it ends the screenshot daemon's loop and stops updateProgressDialog from
     * posting to a finished activity.
     */
    private boolean mDestroyed = false;
    
    private ViewAnimator mCenterArea;
    private ProgressBar mProgressBar;
    private TextView mHintView;
    private Button mRetryButton;
    private ViewAnimator va_detail;
    private Button btn_login;
    private Button btn_ring_get_it;
    private Spinner spinner;
    private ListView lv_product;

    /**
     * Every product received so far for the current spinner category, in the order received;
     * adapter positions, selected and playing_position all index its products list.
     */
    private Products mProducts;

    private ProgressDialog mDownloadProgressDialog;
    /**
     * Products whose screenshot cache file was missing when their row was drawn, in request order.
     * Guarded by the activity's own monitor, which scheduleDownloadScreenshot and the daemon
     * share; the daemon removes from the front.
     */
    private List<Product> mScreenshotDownloadQueue;
    
    /**
     * The running item download, kept so that cancelling the progress dialog can flag it; null
     * when none is tracked.
     */
    private DownloadItemTask mCurrentTask;

    /**
     * The MediaPlayer created by the latest PlayThread; closeRingService stops and releases it and
     * sets it back to null.
     */
    private MediaPlayer mp;

    private ImageView iv_ring_screenshot;

    private TextView tv_ring_artist;

    private TextView tv_ring_album;

    private TextView tv_ring_year;

    /**
     * Built once per process by initData and handed to SessionManager.
     */
    private static String sUserAgent;

    /**
     * Spinner position of the current product category. Static, so it outlives an instance; it is
     * also saved in onSaveInstanceState, and onDestroy sets it back to 0.
     */
    private static int state = 0;

    /**
     * Index in mProducts.products of the row last tapped or selected; the detail panel, the get-it
     * button, playback and the download dialogs all read the product at this index.
     */
    private static int selected = 0;

    /**
     * Holds ORIENTATION_VERTICAL or ORIENTATION_HORIZONTAL; set by changeOrientation on resume and
     * by onConfigurationChanged.
     */
    private static int orientation_state;

    /* 当前播放列表开始返回的位置*/
    private static int start_position = 0;

    /* 当前播放铃声的位置*/
    private static int playing_position;

    /* 当前播放铃声的总时长*/
    private static int playing_duration;

    /*标记当前的播放状态*/
    private static boolean isPlaying = false;

    /*标记当前播放器是否处于运行状态*/
    private static boolean isRunning = false;

    /* 获取铃声的播放状态栏的更新消息*/
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("aRing","AChannelActivity.onReceive: " +  action);
            // Each progress broadcast takes one second off the countdown, never going below 0, and
            // redraws the rows so the playing one shows the new value.
            if (action.equals(Constant.BROADCAST_PB_UPDATE)) {
                if (playing_duration - 1 >= 0) {
                    playing_duration--;
                }
                updateListView();

            } else if (action.equals(Constant.BROADCAST_PLAY_ONCOMPLETE)) {
                // Playback finished outside this activity, so the same stop path as a user stop
                // clears the flags and restores the row icon.
                closeRingService();
            } else if (action.equals(Constant.BROADCAST_PB_INIT)) {
                // The player has started, so the playing row switches from the loading text to the
                // countdown.
                isRunning = true;
                updateListView();
            }
        }
    };

    /*获取当前播放器的状态，并且更新列表状态栏*/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Counts down by one per message; once playing_duration is already 0, the next message
            // clears both flags and the row returns to its icon. With a duration of 3 the row
            // shows 2, 1 and 0 a second apart, then the icon.
            if (playing_duration - 1 >= 0) {
                playing_duration--;
            } else {
                isRunning = false;
                isPlaying = false;
            }
            updateListView();
            // Reposts itself only while running, so the loop ends when the countdown runs out or
            // when closeRingService clears isRunning and removes the pending message.
            if (isRunning) {
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Collector.onError(this);
        // The window feature has to be requested before setContentView or the framework throws;
        // after that, updateProgressBar can show the title-bar spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        updateProgressBar();
        setContentView(R.layout.activity_achannel);
        
        // initData must run before initView: initView selects the spinner entry from state, which
        // initData may restore, and the adapter it installs reads mProducts.
        initData(savedInstanceState);
        initView();
        
        // Requests the first batch only when mProducts holds no products yet.
        if (mProducts.products.size() <= 0) {
            requestData();
            showLoadingHint();
        }
        // One screenshot daemon per activity instance; it waits on this instance and exits after
        // onDestroy.
        new ScreenshotDownloadDaemon().start();
    }

    @Override
    protected void onResume() {
        // Runs first so showDetail and closeDetail pick the right animation even if the screen
        // turned while the activity was paused.
        changeOrientation();
        SessionManager.redirect(this);
        // Refreshes the login button, since SignIn may have changed the session while this
        // activity was paused.
        updateLoginView();
        super.onResume();
        Collector.onResume(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // Stops any preview before the activity leaves the foreground, so the sound does not go on
        // behind another screen.
        closeRingService();
        super.onPause();
        Collector.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The flag is set before notify, so a daemon woken from wait sees it and leaves its loop.
        // The notify is under this instance's lock because that is the monitor the daemon waits
        // on.
        mDestroyed = true;
        // Resets the static category and offset, so the next instance starts from the first
        // category and the first batch.
        state = 0;
        start_position = 0;
        synchronized (this) {
            notify();
        }
        // Pairs with the registerReceiver call in initData.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the category index is saved; the product list is fetched again.
        outState.putInt(Constant.SAVED_STATE, state);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // orientation_state is ORIENTATION_VERTICAL for portrait and ORIENTATION_HORIZONTAL for
        // landscape. showDetail and closeDetail use it to pick the animation direction.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation_state = Constant.ORIENTATION_HORIZONTAL;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation_state = Constant.ORIENTATION_VERTICAL;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the detail panel is visible every key is consumed: back closes the panel and other
        // keys do nothing.
        if (va_detail.isShown()) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                closeDetail();
                break;
            }
            default:
                break;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initData(Bundle savedInstanceState) {
     // setup message filter
        IntentFilter filter = new IntentFilter();
        // START_PLAY is registered here, but the receiver acts only on the other three actions.
        // The receiver stays registered until onDestroy.
        filter.addAction(Constant.BROADCAST_START_PLAY);
        filter.addAction(Constant.BROADCAST_PB_INIT);
        filter.addAction(Constant.BROADCAST_PB_UPDATE);
        filter.addAction(Constant.BROADCAST_PLAY_ONCOMPLETE);
        registerReceiver(mBroadcastReceiver, filter);

        mProducts = new Products();
        mScreenshotDownloadQueue = new ArrayList<Product>();
        // get saved state
        if (savedInstanceState != null) {
            // A saved category index replaces the static value, and a missing key gives 0.
            state = savedInstanceState.getInt(Constant.SAVED_STATE, 0);
        }

        // generate user agent
        String curVersion = null;

        // If the package lookup throws, curVersion stays null and StringBuilder appends the text
        // null in its place; a null versionName is replaced by 1.0.1.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            curVersion = pi.versionName;
            if (curVersion == null) {
                curVersion = "1.0.1";
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String networkCountry = telMgr.getNetworkCountryIso();
        // Empty network values get fallbacks so every field of the agent is filled: the country
        // becomes cn, and both operator fields become a single space.
        if (TextUtils.isEmpty(networkCountry)) {
            networkCountry = "cn";
        }

        String networkOperator = telMgr.getNetworkOperator();
        if (TextUtils.isEmpty(networkOperator)) {
            networkOperator = " ";
        }

        String networkOperatorName = telMgr.getNetworkOperatorName();
        if (TextUtils.isEmpty(networkOperatorName)) {
            networkOperatorName = " ";
        }

        // Built only once per process, so later instances reuse the first agent even if network
        // values changed. It joins the model, OS release, app name, version, country, operator
        // code and operator name with slashes.
        if (sUserAgent == null) {
            StringBuilder buf = new StringBuilder();
            buf.append(android.os.Build.MODEL).append('/')
                    .append(android.os.Build.VERSION.RELEASE).append('/')
                    .append(getString(R.string.app_name)).append('/')
                    .append(curVersion).append('/').append(networkCountry)
                    .append('/').append(networkOperator).append('/')
                    .append(networkOperatorName);
            sUserAgent = buf.toString();
        }

        SessionManager.setUserAgent(sUserAgent);
        SessionManager.redirect(this);
    }

    private void initView() {
        btn_login  = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        
        // Same rule as updateLoginView: the button reads login without a session and shows the
        // username otherwise.
        if (SessionManager.needLogin()) {
            btn_login.setText(R.string.login);
        } else {
            btn_login.setText(SessionManager.getUsername());
        }

        spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.products, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // If this fires onItemSelected, the position equals state, which that method ignores, so
        // no second request is sent.
        spinner.setSelection(state);
        
        mCenterArea = (ViewAnimator)findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mRetryButton.setOnClickListener(this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
   
        lv_product = (ListView) findViewById(R.id.lv_product);
        // The adapter reads mProducts directly, so later changes need only notifyDataSetChanged
        // through updateListView.
        lv_product.setAdapter(new ProductAdapter());
        lv_product.setOnItemClickListener(this);
        lv_product.setOnItemSelectedListener(this);
        lv_product.setOnScrollListener(this);

        // Detail panel over the list; its visibility is what onKeyDown, showDetail and closeDetail
        // test.
        va_detail = (ViewAnimator) findViewById(R.id.detail_layout);
        initRingDetailView();
    }

    private void initRingDetailView() {
        iv_ring_screenshot = (ImageView) findViewById(R.id.iv_ring_screenshot);
        iv_ring_screenshot.setOnClickListener(this);

        tv_ring_artist = (TextView) findViewById(R.id.tv_ring_artist);
        tv_ring_album = (TextView) findViewById(R.id.tv_ring_album);
        tv_ring_year = (TextView) findViewById(R.id.tv_ring_year);

        btn_ring_get_it = (Button) findViewById(R.id.btn_ring_purchase);
        btn_ring_get_it.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_login: {
            onClickLogin();
            break;
        }
        case R.id.btn_retry: {
            onClickRetry();
            break;
        }
        case R.id.iv_ring_screenshot: {
            onClickRingScreenshot();
            break;
        }
        case R.id.btn_ring_purchase: {
            onClickRingGetIt();
            break;
        }
        default:
            break;
        }
    }

    private void onClickRingScreenshot() {
        // Replays the detail product: whatever is playing stops, then the ring at selected starts.
        // The cast requires the selected product to be a Ring.
        Ring ring = (Ring) mProducts.products.get(selected);
        closeRingService();
        startRingService(ring.file_path);
    }

    private void onClickRingGetIt() {
        // Playback stops first. Without a session the sign-in prompt appears; otherwise the URL
        // request is sent, and the download starts later in clientDidGetDownloadUrl.
        closeRingService();
        if (SessionManager.needLogin()) {
            showDialog(DIALOG_NEED_SINGIN);
        } else {
            Ring ring = (Ring) mProducts.products.get(selected);
            SessionManager.getDownloadUrl(ring.id, ring.getType(), ring.pay_category);
        }
    }

    /**
     * With no session this opens SignIn; with one it asks whether to log out, which
     * onWarningDialogOK handles.
     */
    private void onClickLogin() {
        if (SessionManager.needLogin()) {
            Intent intent = new Intent(this, SignIn.class);
            startActivity(intent);
        } else {
            showDialog(DIALOG_LOGOUT);
        }
    }

    private void onClickRetry() {
        showLoadingHint();
        requestData();
    }
    
    /**
     * Child 0 of mCenterArea is the hint page and child 1 is the list; both hint methods switch to
     * page 0 and differ only in text, spinner and retry button.
     */
    private void showHint(String error, boolean withRetry) {
        mHintView.setText(error);
        mProgressBar.setVisibility(View.GONE);
        mRetryButton.setVisibility(withRetry ? View.VISIBLE : View.GONE);
        mCenterArea.setDisplayedChild(0);
    }
    
    private void showLoadingHint() {
        mHintView.setText(R.string.loading);
        mProgressBar.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(0);
    }
    
    private void showListView() {
        mProgressBar.setVisibility(View.GONE);
        mCenterArea.setDisplayedChild(1);
    }

    private void updateLoginView() {
        if (SessionManager.needLogin()) {
            btn_login.setText(R.string.login);
        } else {
            btn_login.setText(SessionManager.getUsername());
        }
    }

    /**
     * Only ringtone products fill the detail panel; for other types it keeps what it showed
     * before.
     */
    private void updateDetailView(int position) {
        Product product = mProducts.products.get(position);
        if (product.getType().equalsIgnoreCase(Constant.RINGTONE)) {
            updateRingDetail(product);
        }
    }

    private void showDetail(int position) {
        // Animates only on the change from hidden to visible, using the portrait or the landscape
        // animation according to orientation_state.
        if (!va_detail.isShown()) {
            if (orientation_state == Constant.ORIENTATION_VERTICAL) {
                va_detail.setAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.achannel_push_up_in));
            } else {
                va_detail.setAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.achannel_push_right_in));
            }
            va_detail.setVisibility(View.VISIBLE);
        }
    }

    private void closeDetail() {
        if (va_detail.isShown()) {
            if (orientation_state == Constant.ORIENTATION_VERTICAL) {
                va_detail.setAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.achannel_push_up_out));
            } else {
                va_detail.setAnimation(AnimationUtils.loadAnimation(this,
                        R.anim.achannel_push_right_out));
            }
            va_detail.setVisibility(View.GONE);
        }
    }

    private void updateRingDetail(Product product) {
        Ring ring = (Ring) product;
        
        // Always shows the panel's first child for a ring.
        if (va_detail.getDisplayedChild() != 0) {
            va_detail.setDisplayedChild(0);
        }
        
        // The tag records which product the image belongs to, so updateScreenshot can reload the
        // right cache file once the daemon saves it.
        iv_ring_screenshot.setTag(ring);
        File file = getCacheFile(ring);
        // A cached screenshot is shown if present; otherwise the default ringtone image stays
        // until a later updateScreenshot finds the file.
        if (file.exists()) {
            Drawable d = Drawable.createFromPath(file.getAbsolutePath());
            iv_ring_screenshot.setImageDrawable(d);
        } else {
            iv_ring_screenshot.setImageResource(R.drawable.ringtone);
        }

        tv_ring_artist.setText(ring.artist);
        tv_ring_album.setText(ring.album);
        tv_ring_year.setText(ring.year);
    }
    
    private void updateScreenshot() {
        // Called after every successful screenshot download, not just the detail product's; it
        // only reloads the tagged product's file if that file now exists. The tag is null until a
        // detail has been shown.
        Product product = (Product) iv_ring_screenshot.getTag();
        if (product != null) {
            File file = getCacheFile(product);
            if (file.exists()) {
                Drawable d = Drawable.createFromPath(file.getAbsolutePath());
                iv_ring_screenshot.setImageDrawable(d);
            }
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // show detail infomation
        selected = position;
        // The detail is filled first, then the list selection and redraw follow, so the row
        // highlight matches the panel.
        showDetail(position);
        updateDetailView(position);

        parent.requestFocusFromTouch();
        parent.setSelection(position);
        updateListView();

        // start mediaplayer and update the listview while playing
        if (isPlaying && position == playing_position) {
            // This branch is for tapping the row that is already playing: it only stops. Any other
            // row goes to the else branch, which stops the current preview and plays the new one,
            // so at most one preview runs.
            closeRingService(); 
        } else {
            Ring ring = (Ring) mProducts.products.get(selected);
            closeRingService();
            startRingService(ring.file_path); // play the ring
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        switch (parent.getId()) {
        case R.id.spinner:
            // Ignores a callback for the category already shown. A real change hides the detail,
            // empties the list, rewinds the offset to 0 and requests the first batch of the new
            // category.
            if (AChannelActivity.state != position) {
                closeDetail();

                AChannelActivity.state = position;
                mProducts.products.clear();
                AChannelActivity.start_position = 0;
                requestData();
                showLoadingHint();

                if (AChannelActivity.state != 3) {
                    closeRingService();
                }
            }
            break;
        // Keyboard or trackball selection moves the detail along with the cursor and can fetch the
        // next batch just as scrolling does.
        case R.id.lv_product:
            selected = position;
            int endPosition = parent.getLastVisiblePosition();
            loadNextData(endPosition);
            updateDetailView(position);
            break;
        default:
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Each of the three scroll states checks whether the last visible row is close enough to
        // the end to fetch more.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            int endPosition = view.getLastVisiblePosition();
            loadNextData(endPosition);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // A new progress dialog is built for each download because onPostExecute removes it; its
        // max starts at 100 and is replaced by the content length once known.
        case DIALOG_DOWNLOADING:
            mDownloadProgressDialog = DialogUtil.createDeterminateProgressDialog(this, id,
                    getString(R.string.downloading), true, this);
            mDownloadProgressDialog.setMax(100);
            dialog = mDownloadProgressDialog;
            break;
        case DIALOG_DOWNLOAD_SUCCESSFULLY: {
            // Managed dialogs are built once per id until removed, so this hint comes from the
            // product selected when this dialog was first created.
            String hint = "";
            Product product = mProducts.products.get(selected);
            if (product.getType().equals(Constant.RINGTONE)) {
                hint = getString(R.string.warning_download_ringtone_successfully);
            }
            dialog = DialogUtil.createYesNoWarningDialog(this, id, hint, this);
            break;
        }
        case DIALOG_DOWNLOAD_FAILED:
            // No listener is passed, so this notice only closes.
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_failed_to_download_item), null);
            break;
        case DIALOG_LOGOUT:
            dialog = DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.warning_logout), this);
            break;
        case DIALOG_NEED_SINGIN:
            dialog = DialogUtil.createYesNoWarningDialog(this, id,
                    getString(R.string.achannel_hint_need_login), this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onWarningDialogCancel(int id) {
    }

    @Override
    public void onWarningDialogOK(int id) {
        switch (id) {
        // After a successful ringtone download, confirming closes this activity.
        case DIALOG_DOWNLOAD_SUCCESSFULLY:
            Product product = mProducts.products.get(selected);
            if (product.getType().equalsIgnoreCase(Constant.RINGTONE)) {
                finish();
            }
            break;
        case DIALOG_LOGOUT:
            SessionManager.logout();
            updateLoginView();
            break;
        case DIALOG_NEED_SINGIN:
            Intent intent = new Intent(this, SignIn.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public void onProgressDialogCancel(int id) {
        switch (id) {
        // Dropping the reference first makes updateProgressDialog stop touching the dialog; then
        // the task is flagged and stops before its next read.
        case DIALOG_DOWNLOADING:
            mDownloadProgressDialog = null;
            cancelCurrentTask();
            break;
        default:
            break;
        }
    }

    private void cancelCurrentTask() {
        // The task is only flagged; its copy loop sees the flag, and onPostExecute then deletes
        // the partial file.
        if (mCurrentTask != null) {
            mCurrentTask.setCanceled(true);
            mCurrentTask = null;
        }
    }

    private void loadNextData(int endPosition) {
        // Fetches the next batch when no request is pending, the server has more, and the last
        // visible row is within five of the end. With 30 rows loaded, positions 25 to 29 trigger
        // it.
        int count = mProducts.products.size();
        if (!isLoading && isNeedLoading() && (endPosition >= (count - 5))) {
            requestData();
        }
    }

    private void requestData() {
        // Marks loading before sending, so repeated scroll events cannot send a second request for
        // the same offset. The spinner position goes as the category and start_position as the
        // offset.
        isLoading = true;
        updateProgressBar();
        SessionManager.getProducts(0, AChannelActivity.state,
                10, AChannelActivity.start_position, AChannelClient.SORT_BY_DOWNLOAD);
    }

    private void updateListView() {
        ((BaseAdapter) lv_product.getAdapter()).notifyDataSetChanged();
    }

    private void updateProgressBar() {
        setProgressBarIndeterminateVisibility(isLoading);
    }

    private boolean isNeedLoading() {
        // More remains while the last received index is before the final one: end_position 9 with
        // total_size 30 gives true, and 29 with 30 gives false.
        return mProducts.end_position < mProducts.total_size - 1;
    }

    private File getCacheFile(Product product) {
        // One cache file per product id, named screenshot plus the id, in the app cache directory.
        // The adapter, the detail panel and the daemon all use this name to tell whether a
        // screenshot is present.
        return new File(getCacheDir(), "screenshot" + product.id);
    }

    private synchronized void scheduleDownloadScreenshot(Product product) {
        // Same monitor as the daemon's wait, so the notify wakes it. A product can be queued many
        // times as its row is redrawn; the daemon skips it once its file exists.
        mScreenshotDownloadQueue.add(product);
        notify();
    }

    /**
     * Downloads one item to external storage on a background thread while the activity's progress
     * dialog shows the byte count. It holds the activity weakly, and each step returns early if
     * the activity is gone. The media scanner callbacks are empty.
     */
    public static class DownloadItemTask extends AsyncTask<Void, Void, Boolean> implements
            MediaScannerConnection.MediaScannerConnectionClient {

        private WeakReference<AChannelActivity> mContext;
        private Product mProduct;
        private String mUrl;
        private boolean mCanceled;
        private int mApkSize;

        DownloadItemTask(AChannelActivity context, Product product, String url) {
            mContext = new WeakReference<AChannelActivity>(context);
            mProduct = product;
            mUrl = url;
            mCanceled = false;
        }

        /**
         * Plain http on port 80 is the only scheme registered. Connecting may take 30 seconds,
         * reads use Integer.MAX_VALUE milliseconds as the socket timeout, and up to three retries
         * are made, none for a request already sent.
         */
        private DefaultHttpClient createHttpClient() {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            SocketFactory sf = PlainSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("http", sf, 80));

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
            DefaultHttpClient client = new DefaultHttpClient(ccm, params);
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
            return client;
        }

        private boolean processGetResponse(HttpResponse response) throws IOException {
            // Each setup problem returns false rather than throwing: no activity, no body, a
            // target outside the download folder, or an old file or folder that cannot be removed
            // or created.
            AChannelActivity context = mContext.get();

            if (context == null) {
                return false;
            }

            byte[] buf = new byte[4096];
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            if (is == null) {
                return false;
            }

            // isInDownloadDir rejects any target that, once made canonical, leaves the aChannel
            // folder, such as a name holding parent references; type, category and name all come
            // from product data.
            File dstFile = getDownloadLocalPath(mProduct);
            if (!isInDownloadDir(dstFile)) {
                return false;
            }
            // An existing file is replaced, never appended to.
            if (dstFile.exists()) {
                if (!dstFile.delete()) {
                    return false;
                }
            }

            File parent = dstFile.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    return false;
                }
            }

            int i = 0;
            int total = 0;
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(dstFile);

                // the first pass reports zero progress and checks for cancel before reading
                while (i != -1) {
                    fos.write(buf, 0, i);
                    total += i;
                    context.updateProgressDialog(mApkSize, total);

                    // Cancel is checked once per buffer of at most 4096 bytes, between reads.
                    if (isCanceled()) {
                        return false;
                    }
                    i = is.read(buf);
                }

                // Reached only at end of stream; the written size is not compared with the
                // Content-Length.
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                // Both streams are closed on every exit, including cancel and errors; failures
                // while closing are ignored.
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e2) {
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setName("Download Theme Task");

            AChannelActivity context = mContext.get();
            if (context == null) {
                return false;
            }

            DefaultHttpClient client = createHttpClient();
            try {
                HttpGet method = new HttpGet(Utilities.escapeSpecialCharForUrlSegments(mUrl));
                HttpResponse response = client.execute(method);
                // Any status of 300 or above, redirects included, counts as a failure.
                if (response.getStatusLine().getStatusCode() >= 300) {
                    return false;
                }

                // A response without Content-Length fails, since the progress maximum comes from
                // it.
                Header header = response.getFirstHeader("Content-Length");
                if (header == null) {
                    return false;
                }
                mApkSize = Utilities.getInt(header.getValue());
                // Resets the dialog to 0 out of the full size before the body is read.
                context.updateProgressDialog(mApkSize, 0);
                return processGetResponse(response);

            } catch (Exception e) {
            } finally {
                // Each task builds its own client and shuts down its connections on every exit.
                client.getConnectionManager().shutdown();
            }
            // Reached only after an exception; every exception counts as a failed download.
            return false;
        }

        @Override
        protected void onPreExecute() {
            AChannelActivity context = mContext.get();
            if (context == null) {
                return;
            }
            // Runs on the UI thread before the background work, so the dialog exists and
            // mDownloadProgressDialog is set before the first progress update.
            context.showDialog(DIALOG_DOWNLOADING);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AChannelActivity context = mContext.get();
            if (context == null) {
                return;
            }

            // Removed rather than dismissed, so the next download gets a fresh dialog from
            // onCreateDialog.
            context.removeDialog(DIALOG_DOWNLOADING);

            // A cancelled download shows nothing, and a failed one shows the failure dialog; both
            // delete whatever was written.
            if (!isCanceled()) {
                if (result) {
                    context.showDialog(DIALOG_DOWNLOAD_SUCCESSFULLY);
                } else {
                    context.showDialog(DIALOG_DOWNLOAD_FAILED);
                    deleteDownloadFile();
                }
            } else {
                deleteDownloadFile();
            }
        }

        @Override
        public void onMediaScannerConnected() {
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
        }

        void deleteDownloadFile() {
            // Applies the same path rule as the download and deletes nothing outside the aChannel
            // folder.
            File file = AChannelActivity.getDownloadLocalPath(mProduct);
            if (!AChannelActivity.isInDownloadDir(file)) {
                return;
            }
            if (file.exists()) {
                Log.d("aRing", "file exists");
            }
            if (file.exists()) {
                if (file.delete()) {
                    Log.d("aRing", "file deleted");

                } else {
                    Log.d("aRing", "failed delete");
                }
            }
        }
        
        /**
         * Synchronized because the UI thread sets the flag while the background thread reads it.
         */
        synchronized boolean isCanceled() {
            return mCanceled;
        }

        synchronized void setCanceled(boolean canceled) {
            this.mCanceled = canceled;
        }
    }

    /**
     * Row views for mProducts.products; each row's position also serves as its item id.
     */
    private final class ProductAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mProducts.products == null ? 0 : mProducts.products.size();
        }

        @Override
        public Object getItem(int position) {
            return mProducts.products == null ? null : mProducts.products.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already holds the inflated layout; a new one is a LinearLayout with
            // list_item_product inflated into it.
            ViewGroup productView = convertView == null ? new LinearLayout(
                    AChannelActivity.this) : (ViewGroup) convertView;
            if (convertView == null) {
                LayoutInflater vi = LayoutInflater.from(AChannelActivity.this);
                vi.inflate(R.layout.list_item_product, productView, true);
            }
            Product product = (Product) getItem(position);

            ImageView iv_icon = (ImageView) productView.findViewById(R.id.iv_icon);
            TextView tv_duration = (TextView) productView.findViewById(R.id.tv_duration);
            TextView tv_name = (TextView) productView.findViewById(R.id.tv_name);
            TextView tv_download = (TextView) productView.findViewById(R.id.tv_download);
            TextView tv_category = (TextView) productView.findViewById(R.id.tv_category);
            TextView tv_price = (TextView) productView.findViewById(R.id.tv_price);
            String type = product.getType();
            
            if (type.equalsIgnoreCase(Constant.RINGTONE)) {
                iv_icon.setImageResource(R.drawable.type_music);
            }

            // The playing row hides its type icon and shows the remaining seconds, or loading
            // until onPrepared sets isRunning; the receiver and mHandler redraw every row on each
            // tick.
            if (isPlaying && position == playing_position) {// current
                iv_icon.setVisibility(View.GONE);
                tv_duration.setVisibility(View.VISIBLE);
                if (isRunning) {
                    tv_duration.setText(String.valueOf(playing_duration));
                } else {
                    tv_duration.setText("loading");
                }
            } else {
                iv_icon.setVisibility(View.VISIBLE);
                tv_duration.setVisibility(View.GONE);
            }

            tv_name.setText(product.name);
            // Products with the hot recommendation id are shown in blue and all others in black.
            if (product.recommend_id == Constant.RECOMMEND_CATEGORY_HOT) {
                tv_name.setTextColor(Color.BLUE);
            } else {
                tv_name.setTextColor(Color.BLACK);
            }

            tv_download.setText(String.valueOf(product.download));
            String category = product.category;
            // Drops everything up to the first # and turns each remaining # into an arrow, so
            // a#b#c becomes b->c. A category without # is shown whole, because indexOf returns -1
            // and substring then starts at 0.
            category = category.substring(category.indexOf("#") + 1);
            tv_category.setText(category.replaceAll("#", "->"));

            // Free items print Free, and charge and market items print a price; any other category
            // leaves whatever text a recycled row already had.
            switch (product.pay_category) {
            case Constant.PAY_CATEGORY_FREE:
                tv_price.setText("Free");
                tv_price.setTextColor(Color.BLACK);
                break;

            case Constant.PAY_CATEGORY_CHARGE:
            case Constant.PAY_CATEGORY_MARKET:
                // price is in hundredths: 199 gives 1 and 99, the text 1.99, shown as $1.99.
                // Parsing to float drops a trailing zero, so 150 shows as $1.5.
                float price = Float.parseFloat(new StringBuilder(String.valueOf(product.price / 100))
                        .append(".").append(String.format("%02d", product.price % 100)).toString());
                tv_price.setText(new StringBuilder("$").append(price).toString());
                tv_price.setTextColor(Color.RED);
                break;

            default:
                break;
            }

            // Each row drawn without a cached screenshot queues its product for the daemon.
            if (!getCacheFile(product).exists()) {
                scheduleDownloadScreenshot(product);
            }
            productView.setWillNotCacheDrawing(true);
            
            return productView;
        }
    }

    /**
     * Prepares and starts one preview off the UI thread, since prepare blocks while the source
     * loads.
     */
    private class PlayThread extends Thread {
        private String path;
        private MediaPlayer player;

        public PlayThread(String path) {
            this.path = path;
            // The player is made here, on the UI thread, so closeRingService always finds the one
            // that this thread prepares.
            mp = player = new MediaPlayer();
        }

        @Override
        public void run() {
            play();
        }

        /**
         * On an exception only the stack trace is printed; the flags set by startRingService keep
         * their values until closeRingService runs.
         */
        synchronized void play() {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starts the sound, marks the player running and sends the first tick of
                    // mHandler's countdown.
                    mp.start();
                    isRunning = true;
                    mHandler.sendEmptyMessage(0);
                }
            });

            try {
                player.setDataSource(path);
                player.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds aChannel/type/category/name.mp3 under external storage, with each # in the category
     * turned into an underscore, so category a#b and name x give aChannel, then the type, then
     * a_b, then x.mp3.
     */
    private static File getDownloadLocalPath(Product product) {
        File extStorage = Environment.getExternalStorageDirectory();
        return new File(extStorage, String.format("aChannel/%s/%s/%s.mp3",
                product.getType(), product.category.replaceAll("#", "_"), product.name));
    }

    /**
     * Compares canonical paths, which resolve parent references and links, against the aChannel
     * folder plus a separator, so a sibling such as aChannelX does not match. An error while
     * resolving counts as outside.
     */
    private static boolean isInDownloadDir(File file) {
        try {
            String base = new File(Environment.getExternalStorageDirectory(), "aChannel")
                    .getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Called from the download thread. The update is posted to the UI thread, and the dialog is
     * checked again there because a cancel can clear it between posting and running.
     */
    private void updateProgressDialog(final int max, final int progress) {
        if (!mDestroyed && mDownloadProgressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDownloadProgressDialog != null) {
                        mDownloadProgressDialog.setMax(max);
                        mDownloadProgressDialog.setProgress(progress);
                    }
                }
            });
        }
    }

    /**
     * Background thread, one per activity, that takes products from mScreenshotDownloadQueue in
     * order, downloads missing screenshots into the cache and refreshes the detail image after
     * each success. As a daemon thread it does not keep the process alive.
     */
    private class ScreenshotDownloadDaemon extends Thread {
        
        ScreenshotDownloadDaemon() {
            setDaemon(true);
            setName("Screenshot Download Thread");
        }
        
        /**
         * Same client settings as the item download.
         */
        private DefaultHttpClient createHttpClient() {
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            SocketFactory sf = PlainSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("http", sf, 80));

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, Integer.MAX_VALUE);

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
            DefaultHttpClient client = new DefaultHttpClient(ccm, params);
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));
            return client;
        }
        
        private boolean processGetResponse(File file, HttpResponse response) throws IOException {
            byte[] buf = new byte[4096];
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            if (is == null) {
                return false;
            }
            
            // Any old file is removed before writing.
            if (file.exists()) {
                if (!file.delete()) {
                    return false;
                }
            }

            File parent = file.getParentFile();
            if (!parent.exists()) {
                if (!parent.mkdirs()) {
                    return false;
                }
            }

            int i = 0;
            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(file);

                // A plain copy with no progress reports and no cancel check.
                while ((i = is.read(buf)) != -1) {
                    fos.write(buf, 0, i);
                }

                return true;
            } catch (Exception e) {
                // A cut-off download leaves no file, so the screenshot is fetched again later.
                file.delete();
                return false;
            } finally {
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e2) {
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
        
        @Override
        public void run() {
            while (!mDestroyed) {
                Product product = null;
                synchronized (AChannelActivity.this) {
                    // The lock is held only to take the head of the queue, never during network
                    // work, so the adapter can keep queueing meanwhile.
                    if (!mScreenshotDownloadQueue.isEmpty()) {
                        product = mScreenshotDownloadQueue.remove(0);
                    }
                }
                
                // Skips products with no screenshot URL and those whose file appeared after they
                // were queued, such as duplicates.
                if (product != null && !TextUtils.isEmpty(product.getScreenshotUrl())) {
                    File file = getCacheFile(product);
                    if (!file.exists()) {
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        
                        DefaultHttpClient client = createHttpClient();
                        try {
                            HttpGet method = new HttpGet(Utilities.escapeSpecialCharForUrlSegments(product.getScreenshotUrl()));
                            HttpResponse response = client.execute(method);
                            // On a status of 300 or above the product is dropped; continue still
                            // runs the finally block, and the row queues the product again the
                            // next time it is drawn.
                            if (response.getStatusLine().getStatusCode() >= 300) {
                                continue;
                            }
                            
                            if (processGetResponse(file, response)) {
                                // Views may be touched only on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateScreenshot();
                                    }
                                });
                            }
                        } catch (Exception e) {
                        } finally {
                            client.getConnectionManager().shutdown();
                        }
                    }
                } else {
                    // A product without a screenshot URL also leads here, but the wait is skipped
                    // while more products are queued.
                    try {
                        synchronized (AChannelActivity.this) {
                            // Checked again under the lock, so a notify since the queue was last
                            // looked at is not lost.
                            if (mScreenshotDownloadQueue.isEmpty() && !mDestroyed) {
                                AChannelActivity.this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        
    }

    @Override
    public void clientDidFailWithError(AChannelClient client, int opCode, int statusCode,
            String error) {
        switch (opCode) {
        // Only a failed product request is handled. It clears the loading state and offers a
        // retry.
        case AChannelClient.OP_GET_PRODUCTS:
            showHint(getString(R.string.warning_get_products_failed), true);
            isLoading = false;
            updateProgressBar();
            break;

        default:
            break;
        }
    }

    @Override
    public void clientDidGetProducts(AChannelClient client, Products products) {
        // The first batch, at offset 0, swaps the loading page for the list.
        if (start_position == 0) {
            showListView();
            updateListView();
        } else {
            updateListView();
        }
        
        // show the data in listview
        mProducts.remote_version = products.remote_version;
        mProducts.end_position = products.end_position;
        mProducts.total_size = products.total_size;
        // New products are appended, so earlier rows keep their positions.
        mProducts.products.addAll(products.products);
        // The offset advances only while more remains: end_position 9 gives a next offset of 10.
        // After the last batch it stays put, and isNeedLoading keeps loadNextData from asking
        // again.
        if (isNeedLoading()) {
            start_position = mProducts.end_position + 1;
        }
        isLoading = false;
        updateProgressBar();
        updateListView();
        // Refreshes the detail image in case its screenshot is already cached.
        updateScreenshot();
    }


    @Override
    public void clientDidGetDownloadUrl(AChannelClient client, String url) {
        // Reached after the URL request from onClickRingGetIt; the task downloads whichever
        // product is at selected when the URL arrives.
        mProducts.products.get(selected).setDownloadUrl(url);
        mCurrentTask = new DownloadItemTask(this,
                mProducts.products.get(selected), url);
        mCurrentTask.execute();
    }

    @Override
    public void clientDidLogin(AChannelClient client) {
    }

    @Override
    public void clientDidRegistered(AChannelClient client) {
    }

    @Override
    public void clientDidRequireAuthentication(AChannelClient client) {
    }

    @Override
    public void clientDidStart(AChannelClient client, int opCode) {
    }
    
    private void changeOrientation() {
        // Compares the current display size rather than reading the configuration; a square
        // display counts as landscape.
        Display defaultDisplay = getWindow().getWindowManager().getDefaultDisplay();
        int h = defaultDisplay.getHeight();
        int w = defaultDisplay.getWidth();
        if (h > w) {
            orientation_state = Constant.ORIENTATION_VERTICAL; // portrait
        } else {
            orientation_state = Constant.ORIENTATION_HORIZONTAL; // landscape
        }
    }

    private void closeRingService() {
        // This stops the external player through a broadcast and also releases the local
        // MediaPlayer. Clearing isRunning and the pending tick ends the handler's once-per-second
        // loop.
        Intent intent = new Intent(Constant.BROADCAST_PLAYER_STOP);
        sendBroadcast(intent);
        mHandler.removeMessages(0);
        if (mp != null) {
            try {
                mp.stop();
            } catch (IllegalStateException e) {
                // still preparing on PlayThread; release alone ends it
            }
            mp.release();
            mp = null;
        }
        isPlaying = false;
        isRunning = false;
        updateListView();
    }

    private void startRingService(String path) {
        // Flags are set before the player exists, so the row shows loading at once, and onPrepared
        // later sets isRunning. The cast requires a Ring, whose duration seeds the countdown.
        isPlaying = true;
        playing_position = selected;
        playing_duration = ((Ring) mProducts.products.get(selected)).duration;
        updateListView();
        // Both callers run closeRingService first, so the previous player has been released before
        // this thread is started.
        new PlayThread(path).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session with this activity; onStop ends it, so the session follows
        // the activity's visibility.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
}
