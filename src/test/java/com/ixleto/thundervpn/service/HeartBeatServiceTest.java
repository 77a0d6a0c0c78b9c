/*
 * Runs AliveService and HeartBeatService together against the stub server, after a real sign-in
 * and a started connection. Each service is shown to start the other. Once the session is ended on
 * the server, the app logs out: credentials are cleared, the VPN flag turned off, profiles
 * removed, a toast shown, and the service state goes from 2 to 4. Threads from this package are
 * interrupted after each test so none carry into the next.
 */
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
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

public class HeartBeatServiceTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the live threads whose class lives in this package or below it; the expected count
     * of three is taken from this list.
     */
    private List<Thread> serviceThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().startsWith(getClass().getPackage().getName() + ".")) threads.add(t);
        return threads;
    }

    // Should the test fail before the services are destroyed, their threads end quietly here so
    // that they cannot act in later tests.
    @After
    public void endServiceThreads() {
        for (Thread t : serviceThreads()) {
            // A no-op handler keeps the exception from an interrupted thread from being reported.
            t.setUncaughtExceptionHandler((th, e) -> { });
            t.interrupt();
        }
    }

    private boolean started(Class<?> service) {
        // Drains the started-service queue up to the first match; intents before that match are
        // used up as well.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (service.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }

    @Test
    public void servicesReviveEachOtherAndOfflineSessionLogsOut() throws Exception {
        signIn("beat@example.com", "secret1", null);
        // Switching to the first saved profile and starting the service brings state 2 before
        // AliveService is created.
        App.app.switchProfile(ProfileManager.INSTANCE.getFirstProfile().getId());
        App.app.startService();
        AppPrefs.saveVpnConnected(true);
        assertEquals(2, App.app.getService().getState());
        ServiceController<AliveService> alive = Robolectric.buildService(AliveService.class).create();
        waitFor(() -> started(HeartBeatService.class));

        String token = Tokens.getKeyToken(app);
        // Logging out directly on the server with the app's own token ends the session without the
        // app being told.
        ApiClient.createService(DOMAIN).logout("android", token, "n", "s").execute();
        ServiceController<HeartBeatService> beat = Robolectric.buildService(HeartBeatService.class).create();
        waitFor(() -> started(AliveService.class));
        waitFor(() -> !AppPrefs.isLoggedIn() && toastText() != null);
        // The heartbeat request carried that same token.
        assertEquals(token, server.lastRequest("wxapi/heartbeat.php").get("token"));
        assertEquals("You were logged out or signed in on another device", toastText());
        assertEquals("", AppPrefs.getUsername());
        assertEquals("", AppPrefs.getPassword());
        assertFalse(AppPrefs.isVpnConnected());
        assertTrue(ProfileManager.INSTANCE.getAllProfiles().isEmpty());
        assertEquals(4, App.app.getService().getState());

        // Three service threads run before destruction, and destroying both services must end all
        // of them.
        assertEquals(3, serviceThreads().size());
        alive.destroy();
        beat.destroy();
        waitFor(() -> serviceThreads().isEmpty());
    }
}
