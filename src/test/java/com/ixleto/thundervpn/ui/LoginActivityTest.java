/*
 * Robolectric tests for the sign-in screen, covering email and password checks, remembered
 * credentials, forgotten password and the trial entry. The screen is opened through
 * LoginActivity.start, and the test builds the activity from the intent that call launched.
 * waitNotice returns the title of the notice it waited for, which lets tests check both the
 * message and whether it was a warning. AppPrefs is read after each flow to confirm what was
 * stored.
 */
package com.ixleto.thundervpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.data.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends AppTestBase {
    private static final String EMAIL = "ann@example.com", PW = "secret1";

    /**
     * Permissions are granted first so no permission prompt stands in the way, and building from
     * nextStarted uses the exact intent the app's own start method made.
     */
    private LoginActivity login() {
        grantPermissions();
        LoginActivity.start(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(LoginActivity.class, nextStarted()).setup().get();
    }

    private static void type(Activity a, String email, String pw) {
        ((EditText) a.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) a.findViewById(R.id.inputPassword)).setText(pw);
    }

    @Test
    public void signInChecksEmailAndPasswordThenSavesRememberedCredentialsAndOpensMain() {
        signIn(EMAIL, PW, null);
        // The account exists on the server, but the stored credentials and login flag are cleared
        // so the screen opens blank and the later save can be observed.
        AppPrefs.saveCredentials("", "");
        AppPrefs.saveLoggedIn(false);
        LoginActivity a = login();
        type(a, "not-an-email", PW);
        click(a, R.id.buttonLogin);
        // The email format is checked before any request is made, and the result is a notice
        // titled Warning.
        assertEquals("Warning", waitNotice("Please enter a valid email address."));
        type(a, EMAIL, "wrong");
        click(a, R.id.buttonLogin);
        waitNotice("Wrong password");
        // An HTML page in place of the expected reply counts as no server response; the null that
        // follows restores normal replies.
        server.setPlainReply("wxapi/login.php", "<html>Please sign in</html>");
        click(a, R.id.buttonLogin);
        waitNotice(a.getString(R.string.no_server_response));
        server.setPlainReply("wxapi/login.php", null);
        assertFalse(AppPrefs.isLoggedIn());
        CheckBox remember = a.findViewById(R.id.checkboxRemember);
        // Tapping the label toggles the checkbox. Two taps bring it back to unchecked and a third
        // checks it, which shows it started unchecked.
        click(a, R.id.textRemember);
        click(a, R.id.textRemember);
        assertFalse(remember.isChecked());
        click(a, R.id.textRemember);
        assertTrue(remember.isChecked());
        type(a, EMAIL, PW);
        click(a, R.id.buttonLogin);
        waitStarted(MainActivity.class);
        assertTrue(a.isFinishing());
        assertEquals(EMAIL, AppPrefs.getUsername());
        assertEquals(PW, AppPrefs.getPassword());
        assertTrue(AppPrefs.isRememberMe() && AppPrefs.isLoggedIn());
        assertEquals(EMAIL, server.lastRequest("wxapi/login.php").get("username"));
        // Because remember-me was saved, a fresh login screen is prefilled with both email and
        // password.
        LoginActivity again = login();
        assertEquals(EMAIL, text(again, R.id.inputEmail));
        assertEquals(PW, text(again, R.id.inputPassword));
        // With remember-me off, the next login screen opens with an empty email field.
        AppPrefs.saveRememberMe(false);
        assertEquals("", text(login(), R.id.inputEmail));
    }

    @Test
    public void deniedPermissionsStillLeaveTheScreenUsable() {
        // Built without start or granted permissions; a denied READ_PHONE_STATE result must still
        // leave email validation working.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.onRequestPermissionsResult(0, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        type(a, "not-an-email", PW);
        click(a, R.id.buttonLogin);
        waitNotice("Please enter a valid email address.");
    }

    @Test
    public void forgotPasswordShowsServerAnswerForKnownAndUnknownEmail() {
        signIn(EMAIL, PW, null);
        LoginActivity a = login();
        // Forgot-password uses only the email field, so the password is left empty and the same
        // email check applies.
        type(a, "bad", "");
        click(a, R.id.textForgotPassword);
        waitNotice("Please enter a valid email address.");
        type(a, "nobody@example.com", "");
        click(a, R.id.textForgotPassword);
        waitNotice("This email is not registered");
        type(a, EMAIL, "");
        click(a, R.id.textForgotPassword);
        // A successful reset request is still shown under the Warning title, as asserted.
        assertEquals("Warning", waitNotice("A password reset email was sent to " + EMAIL));
    }

    @Test
    public void tryItOffersSignUpOrTrialSignIn() {
        AppPrefs.saveDomain(DOMAIN);
        LoginActivity a = login();
        // The try-it dialog's sign-up button opens registration and finishes the login screen.
        click(a, R.id.buttonTryIt);
        latestDialog().findViewById(R.id.buttonSignUpNow).performClick();
        waitStarted(RegisterActivity.class);
        assertTrue(a.isFinishing());
        LoginActivity b = login();
        click(b, R.id.buttonSignUp);
        waitStarted(RegisterActivity.class);
        LoginActivity c = login();
        click(c, R.id.buttonTryIt);
        // The trial button closes the caution dialog, signs in and stores a user whose getVipEn is
        // Trial.
        Dialog caution = latestDialog();
        caution.findViewById(R.id.buttonTry).performClick();
        assertFalse(caution.isShowing());
        waitStarted(MainActivity.class);
        assertTrue(c.isFinishing() && AppPrefs.isLoggedIn());
        assertEquals("Trial", AppPrefs.getUser().getVipEn());
    }
}
