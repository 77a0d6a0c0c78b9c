/*
 * Drives the settings screen under Robolectric against the stub server, after AppTestBase.signIn
 * or with only a saved domain. Each test clicks rows by id and checks the results in the latest
 * dialog, the next started intent, AppPrefs, the stored profiles and the requests the server
 * recorded. The route test also listens to the stub VPN service's state callbacks.
 */
package com.ixleto.thundervpn.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.github.shadowsocks.App;
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback;
import com.github.shadowsocks.database.ProfileManager;
import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.constants.Defaults;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.util.Tokens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivityTest extends AppTestBase {

    private static Activity open() {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    /**
     * Reads the route of the profile the stub App has selected; with no profile selected, this
     * call throws a NullPointerException.
     */
    private static String route() {
        return App.app.getCurrentProfile().getRoute();
    }

    @Test
    public void basicMemberRowsAndLogout() {
        signIn("set@example.com", "secret1", null);
        Activity s = open();
        // Signed in with no level, so the global-route row only shows the premium notice and
        // leaves both the switch and the intelligent-route pref off.
        click(s, R.id.layoutGlobalRoute);
        assertEquals(s.getString(R.string.only_for_premium), dialogText(R.id.textContent));
        assertFalse(((Switch) s.findViewById(R.id.switchGlobalRoute)).isChecked());
        assertFalse(AppPrefs.isIntelligentRoute());
        click(s, R.id.layoutChangePassword);
        assertEquals(ChangePasswordActivity.class.getName(), started(nextStarted()));
        click(s, R.id.layoutUserAgreement);
        Intent web = nextStarted();
        assertEquals(WebViewActivity.class.getName(), started(web));
        assertEquals(DOMAIN + "/policy/terms_and_policy.html", web.getStringExtra("url"));
        assertEquals(s.getString(R.string.terms_and_policy), web.getStringExtra("title"));
        click(s, R.id.layoutAboutUs);
        assertEquals(AboutUsActivity.class.getName(), started(nextStarted()));
        click(s, R.id.buttonLogout);
        assertEquals(LoginActivity.class.getName(), started(nextStarted()));
        assertTrue(s.isFinishing());
        // The logout request may arrive after the click returns, so the test polls the server's
        // record for it.
        waitFor(() -> server.lastRequest("wxapi/logout.php") != null);
        assertEquals(Tokens.getKeyToken(s), server.lastRequest("wxapi/logout.php").get("token"));
        assertFalse(AppPrefs.isLoggedIn());
        assertTrue(ProfileManager.INSTANCE.getAllProfiles().isEmpty());
    }

    @Test
    public void trialUserIsAskedToSignUpForPasswordChange() {
        // Only a domain is saved and no one signs in, so the change-password row asks the user to
        // sign up first and opens nothing.
        AppPrefs.saveDomain(DOMAIN);
        Activity s = open();
        click(s, R.id.layoutChangePassword);
        assertEquals(s.getString(R.string.sign_up_first), dialogText(R.id.textContent));
        assertNull(nextStarted());
    }

    @Test
    public void premiumIntelligentRouteSavesListAndReloads() throws Exception {
        signIn("gold@example.com", "secret1", "6");
        App.app.switchProfile(1);
        Defaults.connectionState = 2;
        List<Integer> states = new ArrayList<>();
        App.app.getService().registerCallback(new IShadowsocksServiceCallback.Stub() {
            public void stateChanged(int state, String name, String msg) { states.add(state); }
            public void trafficPersisted(int id) { }
            public void trafficUpdated(int id, long a, long b, long c, long d) { }
        });
        Activity s = open();
        click(s, R.id.layoutGlobalRoute);
        waitFor(() -> "gfwlist".equals(route()) && states.size() == 4);
        // The reload reports the stub's two stop states and then its two start states, so exactly
        // four arrive.
        assertEquals(List.of(3, 4, 1, 2), states);
        assertTrue(AppPrefs.isIntelligentRoute());
        // The first stored profile still has route "all" while the selected one now has "gfwlist",
        // so only the selected profile was changed.
        assertEquals("all", ProfileManager.INSTANCE.getAllProfiles().get(0).getRoute());
        try (InputStream in = s.openFileInput("gfwlist.acl")) {
            assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/gfwlist.acl")), StandardCharsets.UTF_8),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Defaults.connectionState = 0;
        click(s, R.id.layoutGlobalRoute);
        assertEquals("all", route());
        assertFalse(AppPrefs.isIntelligentRoute());
        // Idles the main looper once, so any state change a reload would post is delivered before
        // the count is checked.
        waitFor(() -> true);
        assertEquals(4, states.size());
    }
}
