/*
 * Collects an email and two password entries, checks them locally, and then asks SessionManager to
 * register the account. Outcomes arrive through the AChannelClientListener callbacks. The start
 * callback shows a progress dialog. Failure replaces it with a warning chosen by HTTP status.
 * Success stores the email in preferences and switches the centre ViewAnimator from the form to a
 * hint. After that the same button, like the back key, replaces this screen with SignIn.
 */
package com.galnovio.aring.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.vellazo.sdk.statistics.Collector;
import com.galnovio.aring.R;
import com.galnovio.aring.client.AChannelClient;
import com.galnovio.aring.client.AChannelClientListener;
import com.galnovio.aring.client.SessionManager;
import com.galnovio.aring.model.Products;
import com.galnovio.aring.util.DialogUtil;
import com.galnovio.aring.util.PrefUtil;
import com.mobclick.android.MobclickAgent;

import java.util.regex.Pattern;

import org.apache.http.HttpStatus;

public class Register extends Activity implements View.OnClickListener, AChannelClientListener {

    /**
     * Dialog ids for showDialog and onCreateDialog; each id maps to exactly one warning or
     * progress dialog.
     */
    private static final int DIALOG_PASSWORD_INCONSISTENT = 1;
    private static final int DIALOG_EMAIL_IS_EMPTY = 2;
    private static final int DIALOG_PASSWORD_IS_EMPTY = 3;
    private static final int DIALOG_REGISTERING = 4;
    private static final int DIALOG_EMAIL_FORMAT_ERROR = 5;
    private static final int DIALOG_REGISTRATION_FAILED = 6;
    private static final int DIALOG_EMAIL_ALREADY_EXISTS = 7;
    private static final int DIALOG_PASSWORD_IS_TOO_SHORT = 8;

    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    
    private EditText mEmailText;
    private EditText mPasswordText;
    private EditText mPassword2Text;
    
    /**
     * Child 0 holds the registration form and child 1 holds the hint shown after success; the done
     * button's behaviour depends on which child is displayed.
     */
    private ViewAnimator mCenterArea;
    private TextView mHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.vellazo.sdk.statistics.Collector.onError(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        initViews();
        
        // Called in both onCreate and onResume, so it runs again each time the activity returns to
        // the foreground.
        SessionManager.redirect(this);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	com.vellazo.sdk.statistics.Collector.onResume(this);
        MobclickAgent.onResume(this);
        SessionManager.redirect(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
        // Back does not just close this screen; it opens SignIn and finishes, so the user returns
        // to the sign-in form.
        case KeyEvent.KEYCODE_BACK:
            showSignIn();
            result = true;
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_PASSWORD_INCONSISTENT:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_two_passwords_are_not_same), null);
            break;
        case DIALOG_EMAIL_IS_EMPTY:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_is_empty), null);
            break;
        case DIALOG_PASSWORD_IS_EMPTY:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_password_is_empty), null);
            break;
        case DIALOG_REGISTERING:
            // Not cancelable and with no cancel listener, so the user can't dismiss it; only the
            // start and result callbacks show and remove it.
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
                    getString(R.string.hint_registering), false, null);
            break;
        case DIALOG_EMAIL_FORMAT_ERROR:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_format_error), null);
            break;
        case DIALOG_REGISTRATION_FAILED:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_registration_failed), null);
            break;
        case DIALOG_EMAIL_ALREADY_EXISTS:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_already_exists), null);
            break;
        case DIALOG_PASSWORD_IS_TOO_SHORT:
        	dialog = DialogUtil.createOKWarningDialog(this, id,
        			    getString(R.string.warning_password_should_be_longer_than_6), null);
        	break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    private void initViews() {
        mEmailText = (EditText) findViewById(R.id.et_email);
        mPasswordText = (EditText) findViewById(R.id.et_password);
        mPassword2Text = (EditText) findViewById(R.id.et_retype_password);

        mCenterArea = (ViewAnimator) findViewById(R.id.va_center_area);
        mHintView = (TextView) findViewById(R.id.tv_hint);
        
        Button btn = (Button) findViewById(R.id.btn_done);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_done:
            // The checks run in a fixed order, and only the first failure is reported: empty
            // email, bad format, either password empty, mismatch, then length. Only input that
            // passes all of them is sent to SessionManager.register.
            if (mCenterArea.getDisplayedChild() == 0) {
                String email = mEmailText.getText().toString();
                String password = mPasswordText.getText().toString();
                String password2 = mPassword2Text.getText().toString();

                if (TextUtils.isEmpty(email)) {
                    showDialog(DIALOG_EMAIL_IS_EMPTY);
                } else if (!EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
                    showDialog(DIALOG_EMAIL_FORMAT_ERROR);
                } else if (TextUtils.isEmpty(password) || TextUtils.isEmpty(password2)) {
                    showDialog(DIALOG_PASSWORD_IS_EMPTY);
                } else if (!password.equals(password2)) {
                    showDialog(DIALOG_PASSWORD_INCONSISTENT);
                } else if (password.length() < 6) {
                	showDialog(DIALOG_PASSWORD_IS_TOO_SHORT);
                } else {
                    SessionManager.register(email, password, email);
                }
            } else {
                // Once the hint is showing, the same done button leads to sign-in instead of
                // submitting again.
                showSignIn();
            }
            break;
        }
    }
    
    private void showHint(String error) {
        mHintView.setText(error);
        // Switches the animator from the form to the hint view.
        mCenterArea.setDisplayedChild(1);
    }

    private void showSignIn() {
        Intent intent = new Intent(this, SignIn.class);
        startActivity(intent);
        // Finishing here means Register and SignIn replace each other instead of stacking.
        finish();
    }

    @Override
    public void clientDidFailWithError(AChannelClient client, int opCode, int statusCode,
            String error) {
        // Only register failures are handled here. Status 412 is shown as an existing email, and
        // every other status as a generic registration failure. In both cases the progress dialog
        // is removed first.
        switch (opCode) {
        case AChannelClient.OP_REGISTER:
            removeDialog(DIALOG_REGISTERING);
            if (statusCode == HttpStatus.SC_PRECONDITION_FAILED) {
            	showDialog(DIALOG_EMAIL_ALREADY_EXISTS);
            } else {
                showDialog(DIALOG_REGISTRATION_FAILED);
            }
            break;
        }
    }

    @Override
    public void clientDidGetProducts(AChannelClient client, Products products) {}

    @Override
    public void clientDidLogin(AChannelClient client) {}

    @Override
    public void clientDidRegistered(AChannelClient client) {
        // Stores the registered email with a null password, so it can be pre-filled in SignIn
        // without keeping the password.
        PrefUtil.setAHomeUsernamePassword(mEmailText.getText().toString(), null);
    	
        removeDialog(DIALOG_REGISTERING);
        showHint(getString(R.string.hint_account_registered));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard because the form it was typing into has been swapped out for the
        // hint.
        imm.hideSoftInputFromWindow(mCenterArea.getWindowToken(), 0);
    }

    @Override
    public void clientDidRequireAuthentication(AChannelClient client) {}

    @Override
    public void clientDidStart(AChannelClient client, int opCode) {
        switch (opCode) {
        case AChannelClient.OP_REGISTER:
            showDialog(DIALOG_REGISTERING);
            break;
        }
    }

	@Override
	public void clientDidGetDownloadUrl(AChannelClient client, String url) {}
	
    @Override
    protected void onPause() {
        super.onPause();
        com.vellazo.sdk.statistics.Collector.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session for this screen; onStop ends it.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
