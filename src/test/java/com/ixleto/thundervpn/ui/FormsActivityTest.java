/*
 * Robolectric tests for the change-password, contact, about and web-view screens. Each test builds
 * the screen through its full lifecycle, types into its fields and clicks its buttons. It then
 * checks the message that appears in the latest dialog or toast. Client-side checks are tested
 * first, and the test confirms that failing input never reaches the server helper inherited from
 * AppTestBase. Once the input passes, the test checks the server's reply and what the screen does
 * after it.
 */
package com.ixleto.thundervpn.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class FormsActivityTest extends AppTestBase {

    /**
     * Setup takes the activity through create, start and resume, so its views exist and can be
     * found by id as soon as this returns.
     */
    private static <T extends Activity> T open(Class<T> c) {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(c, new Intent(app, c)).setup().get();
    }

    /**
     * The cast is to TextView rather than EditText, so the helper works for any text view,
     * including inputs.
     */
    private static void fill(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    @Test
    public void changePasswordChecksFieldsAndShowsServerReply() {
        signIn("pw@example.com", "secret1", null);
        Activity a = open(ChangePasswordActivity.class);
        fill(a, R.id.inputOldPassword, "secret1");
        fill(a, R.id.inputNewPassword, "newpass");
        // The repeat-password field is still empty here, and the expected message is
        // invalid_password rather than the mismatch text.
        click(a, R.id.buttonOK);
        assertEquals(a.getString(R.string.invalid_password), dialogText(R.id.textContent));
        fill(a, R.id.inputNewPassword2, "other");
        click(a, R.id.buttonOK);
        assertEquals(a.getString(R.string.dismatch_password), dialogText(R.id.textContent));
        fill(a, R.id.inputOldPassword, "wrong");
        fill(a, R.id.inputNewPassword2, "newpass");
        click(a, R.id.buttonOK);
        // Both client checks pass now, so this text comes from the server and is waited for rather
        // than read right after the click.
        waitFor(() -> "Wrong current password".equals(dialogText(R.id.textContent)));
        fill(a, R.id.inputOldPassword, "secret1");
        click(a, R.id.buttonOK);
        waitFor(() -> "Password changed".equals(dialogText(R.id.textContent)));
        // Confirms the new-password field is what reaches the request under the new_password key.
        assertEquals("newpass", server.lastRequest("wxapi/changePassword.php").get("new_password"));
        // The screen stays open after a successful change until OK is pressed on the reply dialog.
        assertFalse(a.isFinishing());
        latestDialog().findViewById(R.id.buttonOK).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void contactChecksFieldsAndFilesTicket() {
        signIn("help@example.com", "secret1", null);
        Activity a = open(ContactActivity.class);
        // The email field is prefilled with the signed-in username, so only subject and question
        // start empty.
        assertEquals("help@example.com", text(a, R.id.inputEmail));
        click(a, R.id.buttonSubmit);
        assertEquals(a.getString(R.string.invalid_subject), dialogText(R.id.textContent));
        fill(a, R.id.inputSubject, "Slow route");
        click(a, R.id.buttonSubmit);
        assertEquals(a.getString(R.string.invalid_question), dialogText(R.id.textContent));
        fill(a, R.id.inputQuestion, "Route two is busy.");
        fill(a, R.id.inputEmail, "help@");
        click(a, R.id.buttonSubmit);
        assertEquals(a.getString(R.string.invalid_email), dialogText(R.id.textContent));
        // None of the three rejected submits filed a ticket.
        assertTrue(server.tickets().isEmpty());
        fill(a, R.id.inputEmail, "other@example.com");
        // An empty reply body is shown as the no-server-response toast with the warning icon;
        // after the override is set to null, the same submit succeeds.
        server.setPlainReply("wxapi/clientTicket.php", "");
        click(a, R.id.buttonSubmit);
        waitFor(() -> a.getString(R.string.no_server_response).equals(toastText()));
        assertEquals(R.drawable.ic_warning, shadowOf(((ImageView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_image)).getDrawable()).getCreatedFromResId());
        server.setPlainReply("wxapi/clientTicket.php", null);
        click(a, R.id.buttonSubmit);
        waitFor(() -> "We received your message and will reply soon".equals(toastText()));
        Map<String, String> t = server.tickets().get(0);
        // The three fields are joined with bars, so one assertion checks both their values and
        // which request key each lands in.
        assertEquals("other@example.com|Slow route|Route two is busy.", t.get("username") + "|" + t.get("subject") + "|" + t.get("message"));
        // With the server stopped, the submit ends in the same no-response toast as the empty
        // reply.
        server.stop();
        click(a, R.id.buttonSubmit);
        waitFor(() -> a.getString(R.string.no_server_response).equals(toastText()));
    }

    @Test
    public void aboutShowsVersion() {
        assertEquals("v2.6.6", text(open(AboutUsActivity.class), R.id.textVersion));
    }

    @Test
    public void webViewShowsTitleAndLoadsUrl() {
        // WebViewActivity reads the title and url extras; the url is built from DOMAIN, as the
        // assertion below expects.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("title", "Terms").putExtra("url", DOMAIN + "policy/terms_and_policy.html");
        Activity a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        assertEquals("Terms", text(a, R.id.textTitle));
        assertEquals(DOMAIN + "policy/terms_and_policy.html", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
