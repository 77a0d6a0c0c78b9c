/*
 * Robolectric tests for the sign-up screen, covering the terms checkbox, input checks, the server
 * reply, the policy link, the login link and trial sign-in. Each test opens the screen through
 * RegisterActivity.start, after saving DOMAIN so requests and links point at the test server. The
 * type helper fills all three fields and presses sign up in one step. After a successful
 * registration, the user is signed in only when OK is pressed on the reply notice.
 */
package com.ixleto.thundervpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.data.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RegisterActivityTest extends AppTestBase {
    private static final String EMAIL = "bob@example.com", PW = "pass123";

    private RegisterActivity register() {
        // The saved domain is what the policy url is built from, as the link test checks by
        // prefix.
        AppPrefs.saveDomain(DOMAIN);
        RegisterActivity.start(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(RegisterActivity.class, nextStarted()).setup().get();
    }

    private static void type(Activity a, String email, String pw, String pw2) {
        ((EditText) a.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) a.findViewById(R.id.inputPassword)).setText(pw);
        ((EditText) a.findViewById(R.id.inputPassword2)).setText(pw2);
        // Clicks sign up as part of typing, so every call is also a submit attempt.
        click(a, R.id.buttonSignUp);
    }

    @Test
    public void signUpNeedsTermsChecksInputThenShowsReplyAndSignsIn() {
        RegisterActivity a = register();
        type(a, EMAIL, PW, PW);
        // Until the terms box is checked, the button is disabled and the click sends no request.
        assertFalse(a.findViewById(R.id.buttonSignUp).isEnabled());
        assertNull(server.lastRequest("wxapi/register.php"));
        click(a, R.id.checkboxAccept);
        assertTrue(a.findViewById(R.id.buttonSignUp).isEnabled());
        type(a, "bob.example.com", PW, PW);
        // A bad email and mismatched passwords are both rejected on the device, before any request
        // is made.
        assertEquals("Warning", waitNotice("Please enter a valid email address."));
        type(a, EMAIL, PW, "other");
        waitNotice("The passwords do not match.");
        type(a, EMAIL, PW, PW);
        assertEquals("Notice", waitNotice("Registration successful"));
        // A successful registration alone does not sign in; that happens when OK is pressed and
        // MainActivity opens.
        assertFalse(AppPrefs.isLoggedIn());
        latestDialog().findViewById(R.id.buttonOK).performClick();
        waitStarted(MainActivity.class);
        assertTrue(a.isFinishing() && AppPrefs.isLoggedIn());
        assertEquals(EMAIL, AppPrefs.getUsername());
        assertEquals(PW, AppPrefs.getPassword());
    }

    @Test
    public void takenEmailShowsServerMessage() {
        signIn(EMAIL, PW, null);
        AppPrefs.saveLoggedIn(false);
        RegisterActivity a = register();
        click(a, R.id.checkboxAccept);
        // The server answers that the email is taken, and the screen stays open without signing
        // in.
        type(a, EMAIL, "new", "new");
        assertEquals("Warning", waitNotice("This email is already registered"));
        assertNull(nextStarted());
        assertFalse(AppPrefs.isLoggedIn());
    }

    @Test
    public void termsLinkOpensPolicyPageAndLoginButtonOpensLogin() {
        RegisterActivity a = register();
        click(a, R.id.textTermsPolicy);
        Intent web = waitStarted(WebViewActivity.class);
        assertEquals("Terms and Privacy Policy", web.getStringExtra("title"));
        String url = web.getStringExtra("url");
        // Only the domain prefix and the page path are checked, so the part in between may vary.
        assertTrue(url, url.startsWith(DOMAIN) && url.endsWith("/policy/terms_and_policy.html"));
        click(a, R.id.buttonLogin);
        waitStarted(LoginActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void tryItSignsInAsTrialAndOpensMain() {
        RegisterActivity a = register();
        click(a, R.id.buttonTryIt);
        Dialog caution = latestDialog();
        caution.findViewById(R.id.buttonSignUpNow).performClick();
        // Here the dialog's sign-up button only closes the dialog and keeps this screen; on the
        // login screen the same button opens registration.
        assertFalse(caution.isShowing() || a.isFinishing());
        assertNull(nextStarted());
        click(a, R.id.buttonTryIt);
        latestDialog().findViewById(R.id.buttonTry).performClick();
        waitStarted(MainActivity.class);
        assertTrue(a.isFinishing() && AppPrefs.isLoggedIn());
        assertEquals("Trial", AppPrefs.getUser().getVipEn());
    }
}
