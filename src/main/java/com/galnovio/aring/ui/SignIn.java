/*
 * Signs the user in with an email and password and optionally remembers the password in
 * preferences. PrefUtil.init runs before initViews because initViews reads the stored username,
 * password and remember flag to pre-fill the form. A valid submit saves those settings, hands the
 * credentials to SessionManager and starts a login. The client callbacks then show a cancelable
 * progress dialog and either finish the activity on success or show a failure warning. The
 * register button swaps this screen for Register.
 */
package com.galnovio.aring.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.vellazo.sdk.statistics.Collector;
import com.galnovio.aring.Constant;
import com.galnovio.aring.R;
import com.galnovio.aring.client.AChannelClient;
import com.galnovio.aring.client.AChannelClientListener;
import com.galnovio.aring.client.SessionManager;
import com.galnovio.aring.model.Products;
import com.galnovio.aring.util.DialogUtil;
import com.galnovio.aring.util.PrefUtil;
import com.mobclick.android.MobclickAgent;

public class SignIn extends Activity implements View.OnClickListener,
        DialogUtil.ProgressDialogListener, AChannelClientListener {

    private static final int DIALOG_EMPTY_EMAIL = 1;
    private static final int DIALOG_EMPTY_PASSWORD = 2;
    /**
     * Its progress dialog is cancelable and reports cancellation to onProgressDialogCancel, which
     * cancels the login request.
     */
    private static final int DIALOG_LOGGING_IN = 3;
    private static final int DIALOG_LOGIN_FAILED = 4;

    private EditText mEmailText;
    private EditText mPasswordText;
    private CheckBox mRememberPasswordCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.vellazo.sdk.statistics.Collector.onError(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sign_in);

        PrefUtil.init(this);
        initViews();
        
        SessionManager.redirect(this);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	com.vellazo.sdk.statistics.Collector.onResume(this);
    	MobclickAgent.onResume(this);
    	
    	// Runs on every return to the foreground as well as in onCreate.
    	SessionManager.redirect(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_EMPTY_EMAIL:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_email_is_empty), null);
            break;
        case DIALOG_EMPTY_PASSWORD:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_password_is_empty), null);
            break;
        case DIALOG_LOGGING_IN:
            dialog = DialogUtil.createIndeterminateProgressDialog(this, id,
                    getString(R.string.hint_logging_in), true, this);
            break;
        case DIALOG_LOGIN_FAILED:
            dialog = DialogUtil.createOKWarningDialog(this, id,
                    getString(R.string.warning_login_failed), null);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onProgressDialogCancel(int id) {
        switch (id) {
        case DIALOG_LOGGING_IN:
            // Cancelling the progress dialog cancels the client's in-flight request for this
            // listener.
            SessionManager.getClient().cancel(this);
            break;
        }
    }

    private void initViews() {
        mEmailText = (EditText) findViewById(R.id.et_email);
        mPasswordText = (EditText) findViewById(R.id.et_password);
        mRememberPasswordCheckBox = (CheckBox) findViewById(R.id.cb_remember_password);
        
        final String username = PrefUtil.getAHomeUsername();
        final String password = PrefUtil.getAHomePassword();
        // Fields are pre-filled only when the stored username differs from
        // Constant.DEFAULT_USERNAME. Otherwise both stay empty.
        if (!Constant.DEFAULT_USERNAME.equals(username)) {
            mEmailText.setText(username);
            mPasswordText.setText(password);
        }
        // Restores the checkbox from the saved flag, so the choice persists between visits.
        mRememberPasswordCheckBox.setChecked(PrefUtil.shouldRememberPassword());

        Button btn = (Button) findViewById(R.id.btn_sign_in);
        btn.setOnClickListener(this);

        Button btnRegister = (Button) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_sign_in:
            final String email = mEmailText.getText().toString();
            final String password = mPasswordText.getText().toString();

            // Checks email first, then password. Unlike Register, this screen does no format or
            // length check.
            if (TextUtils.isEmpty(email)) {
                showDialog(DIALOG_EMPTY_EMAIL);
            } else if (TextUtils.isEmpty(password)) {
                showDialog(DIALOG_EMPTY_PASSWORD);
            } else {
                // With the box checked both email and password are saved. Unchecked, only the
                // email is saved and the stored password is set to null.
                if (mRememberPasswordCheckBox.isChecked()) {
                    PrefUtil.setAHomeUsernamePassword(email, password);
                } else {
                    PrefUtil.setAHomeUsernamePassword(email, null);
                }

                PrefUtil.setRememberPassword(mRememberPasswordCheckBox.isChecked());

                // Credentials must be set on SessionManager before login() so the login uses the
                // values just entered.
                SessionManager.updateCredential(email, password);
                SessionManager.login();
            }
            break;
        case R.id.btn_register:
            showRegister();
            break;

        }
    }

    private void showRegister() {
        Intent intent = new Intent(this, Register.class);
        startActivity(intent);
        // Finishes this screen so that Register, which returns to SignIn on back or completion,
        // replaces it instead of stacking on it.
        finish();
    }

    @Override
    public void clientDidFailWithError(AChannelClient client, int opCode, int statusCode,
            String error) {
        switch (opCode) {
        // Only login failures are reported; the progress dialog is removed before the failure
        // warning is shown.
        case AChannelClient.OP_LOGIN:
            removeDialog(DIALOG_LOGGING_IN);
            showDialog(DIALOG_LOGIN_FAILED);
            break;
        }
    }

    @Override
    public void clientDidGetProducts(AChannelClient client, Products products) {}
    
    @Override
    public void clientDidLogin(AChannelClient client) {
        removeDialog(DIALOG_LOGGING_IN);
        // A successful login simply closes this screen.
        finish();
    }

    @Override
    public void clientDidRegistered(AChannelClient client) {}

    @Override
    public void clientDidRequireAuthentication(AChannelClient client) {
        // An authentication challenge during login is treated the same as a failed login.
        removeDialog(DIALOG_LOGGING_IN);
        showDialog(DIALOG_LOGIN_FAILED);
    }

    @Override
    public void clientDidStart(AChannelClient client, int opCode) {
        switch (opCode) {
        case AChannelClient.OP_LOGIN:
            // Progress is shown only once the client reports that the login has started, not when
            // the button is pressed.
            showDialog(DIALOG_LOGGING_IN);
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
        // Opens the analytics session here; onStop ends it.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
