/*
 * Runs the SignIn and Register activities against a local StoreServer on port 80, filling their
 * fields and pressing their buttons as a user would. Each test starts with cleared preferences and
 * a destroyed session. warning reads the message of the newest alert dialog, so every check must
 * follow the action that raised it. Server replies may arrive later, so those outcomes are waited
 * for rather than asserted at once.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.galnovio.aring.client.SessionManager;
import com.galnovio.aring.ui.Register;
import com.galnovio.aring.ui.SignIn;
import com.galnovio.aring.util.PrefUtil;
import com.galnovio.host.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInRegisterTest {
    private StoreServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Resets stored preferences and the current session, so remembered credentials or a login
        // from an earlier test cannot carry over.
        PrefUtil.clear();
        SessionManager.destroy();
        server = new StoreServer(80);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stopping the server frees the port for the next test's setUp.
        server.stop();
    }

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Always reads the newest dialog, so a warning from an earlier step still matches until a new
     * one appears. This is why the waits compare against one specific message.
     */
    private static String warning() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Each call builds a fresh SignIn, fills it in and clicks sign-in. It returns the activity so
     * callers can check whether it finishes.
     */
    private SignIn signIn(String email, String password, boolean remember) {
        SignIn activity = Robolectric.buildActivity(SignIn.class).setup().get();
        type(activity, R.id.et_email, email);
        type(activity, R.id.et_password, password);
        ((CheckBox) activity.findViewById(R.id.cb_remember_password)).setChecked(remember);
        activity.findViewById(R.id.btn_sign_in).performClick();
        return activity;
    }

    @Test
    public void signInWarnsOnEmptyFieldsRemembersTheEncryptedPasswordAndReportsFailure() {
        // The empty-field warnings are asserted without waiting.
        signIn("", "x", false);
        assertEquals(context.getString(R.string.warning_email_is_empty), warning());
        signIn("fan@example.com", "", false);
        assertEquals(context.getString(R.string.warning_password_is_empty), warning());

        // The account exists on the server before the wrong and the right passwords are tried.
        Accounts.register("fan@example.com", "secret1");
        SignIn wrong = signIn("fan@example.com", "wrong!!", false);
        Waits.until(() -> context.getString(R.string.warning_login_failed).equals(warning()));
        assertFalse(wrong.isFinishing());

        // With remember checked, a successful sign-in finishes the activity and leaves the session
        // logged in.
        SignIn activity = signIn("fan@example.com", "secret1", true);
        Waits.until(activity::isFinishing);
        assertFalse(SessionManager.needLogin());
        // The stored password is non-empty and does not contain the plain text, yet a new SignIn
        // fills both fields back in. The value is therefore stored transformed and turned back on
        // reading.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(PrefUtil.P_AHOME_PASSWORD, "");
        assertFalse(stored.isEmpty() || stored.contains("secret1"));

        SignIn again = Robolectric.buildActivity(SignIn.class).setup().get();
        assertEquals("fan@example.com", ((EditText) again.findViewById(R.id.et_email)).getText().toString());
        assertEquals("secret1", ((EditText) again.findViewById(R.id.et_password)).getText().toString());
        // Register starts the Register screen and finishes the sign-in screen.
        again.findViewById(R.id.btn_register).performClick();
        assertEquals(Register.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    private Register register(String email, String password, String retyped) {
        Register activity = Robolectric.buildActivity(Register.class).setup().get();
        type(activity, R.id.et_email, email);
        type(activity, R.id.et_password, password);
        type(activity, R.id.et_retype_password, retyped);
        activity.findViewById(R.id.btn_done).performClick();
        return activity;
    }

    @Test
    public void registerChecksItsFieldsAndRegistersOnce() {
        // Each row gives the email, password, retyped password and expected warning. The last row
        // shows that a five-character password is refused, while the seven-character one used
        // afterwards is accepted.
        String[][] cases = {
                {"", "secret1", "secret1", context.getString(R.string.warning_email_is_empty)},
                {"fan.example.com", "secret1", "secret1", context.getString(R.string.warning_email_format_error)},
                {"fan@example.com", "", "", context.getString(R.string.warning_password_is_empty)},
                {"fan@example.com", "secret1", "secret2", context.getString(R.string.warning_two_passwords_are_not_same)},
                {"fan@example.com", "short", "short", context.getString(R.string.warning_password_should_be_longer_than_6)}};
        for (String[] c : cases) {
            register(c[0], c[1], c[2]);
            assertEquals(c[3], warning());
        }

        // A valid registration switches the centre animator to its second child, and Done then
        // leads to SignIn.
        Register activity = register("fan@example.com", "secret1", "secret1");
        ViewAnimator center = activity.findViewById(R.id.va_center_area);
        Waits.until(() -> center.getDisplayedChild() == 1);
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals(SignIn.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A second registration with the same email is refused with the already-exists warning.
        register("fan@example.com", "secret9", "secret9");
        Waits.until(() -> context.getString(R.string.warning_email_already_exists).equals(warning()));

        Register back = Robolectric.buildActivity(Register.class).setup().get();
        // The back key on Register goes to SignIn and finishes Register.
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SignIn.class.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertTrue(back.isFinishing());
    }
}
