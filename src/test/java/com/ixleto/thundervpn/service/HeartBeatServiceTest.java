package com.ixleto.thundervpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.github.shadowsocks.App;
import com.github.shadowsocks.database.ProfileManager;
import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.api.ApiClient;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.util.Tokens;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HeartBeatServiceTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    // The services' threads loop forever: end them quietly so they cannot act in later tests.
    @After
    public void endServiceThreads() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(getClass().getPackage().getName() + ".")) {
                t.setUncaughtExceptionHandler((th, e) -> { });
                t.interrupt();
            }
    }

    private boolean started(Class<?> service) {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (service.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }

    @Test
    public void servicesReviveEachOtherAndOfflineSessionLogsOut() throws Exception {
        signIn("beat@example.com", "secret1", null);
        App.app.switchProfile(ProfileManager.INSTANCE.getFirstProfile().getId());
        App.app.startService();
        AppPrefs.saveVpnConnected(true);
        assertEquals(2, App.app.getService().getState());
        Robolectric.buildService(AliveService.class).create();
        waitFor(() -> started(HeartBeatService.class));

        String token = Tokens.getKeyToken(app);
        ApiClient.createService(DOMAIN).logout("android", token, "n", "s").execute();
        Robolectric.buildService(HeartBeatService.class).create();
        waitFor(() -> started(AliveService.class));
        waitFor(() -> !AppPrefs.isLoggedIn() && toastText() != null);
        assertEquals(token, server.lastRequest("wxapi/heartbeat.php").get("token"));
        assertEquals("You were logged out or signed in on another device", toastText());
        assertEquals("", AppPrefs.getUsername());
        assertEquals("", AppPrefs.getPassword());
        assertFalse(AppPrefs.isVpnConnected());
        assertTrue(ProfileManager.INSTANCE.getAllProfiles().isEmpty());
        assertEquals(4, App.app.getService().getState());
    }
}
