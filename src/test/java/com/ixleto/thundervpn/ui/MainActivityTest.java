/*
 * Robolectric tests for the main screen, covering the account header, route picking, connect and
 * disconnect, VPN permission, service errors, the navigation drawer and the crash screen. Most
 * tests sign in an account on the test server and then open MainActivity with no intent extras.
 * Main-looper time is advanced by hand with settle. The trace helper steps through queued tasks
 * one at a time, so the test can see the short-lived connection states between a click and the
 * final state. The default uncaught-exception handler is saved before each test and restored after
 * it, because the crash test calls the handler that the opened screen leaves installed.
 */
package com.ixleto.thundervpn.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.shadowsocks.App;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.preference.DataStore;
import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.util.Tokens;
import com.ixleto.thundervpn.widgets.ConnectButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTestBase {
    /**
     * Holds the handler seen before the test, so a handler set while the screen is open does not
     * carry into later tests.
     */
    private Thread.UncaughtExceptionHandler previous;

    @Before
    public void keepHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /**
     * Compares drawables by the resource id they were created from, which is how the tests
     * identify badge and lock icons.
     */
    private static int image(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void settle() {
        // Advances the main looper's clock by one second and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Legacy graphics draw no frames, so one frame is drawn by hand to let the drawer's slide finish.
    private static void slide(Activity a) {
        settle();
        // The bitmap is only a surface to draw into; the following settle runs whatever the drawn
        // frame posts.
        a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        settle();
    }

    // Runs main-looper tasks one at a time, recording each change of status text and button state.
    private static List<String> trace(Activity a) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> seen = new ArrayList<>();
        String last = null;
        do {
            // Each state is recorded as status text, a slash and the button status, for example
            // Connected/CONNECTED.
            String s = text(a, R.id.textConnectionStatus) + "/" + ((ConnectButton) a.findViewById(R.id.buttonConnect)).getStatus();
            // Only changes are recorded, so the first entry is the state before any queued task
            // runs and repeated states are kept once.
            if (!s.equals(last)) seen.add(last = s);
            // The idle check comes after recording, so the state left by the last task is included
            // before returning.
            if (looper.isIdle()) return seen;
            looper.runOneTask();
        } while (true);
    }

    private static void pick(Activity a, int row) {
        click(a, R.id.layoutRoute);
        assertEquals(View.VISIBLE, shown(a, R.id.layoutRoutesList));
        // The settle lets the RecyclerView lay out its rows; without it, the view holder for the
        // row may not exist yet.
        settle();
        ((RecyclerView) a.findViewById(R.id.recyclerViewRoutes)).findViewHolderForAdapterPosition(row).itemView.performClick();
        assertEquals(View.GONE, shown(a, R.id.layoutRoutesList));
    }

    @Test
    public void basicMemberSeesHeaderLockedRouteAndUnlockLink() {
        // The null third argument gives an account that the header shows as Card Member with no
        // end date and a locked route.
        signIn("basic@example.com", "secret1", null);
        MainActivity a = main();
        assertEquals("basic@example.com", text(a, R.id.textEmail));
        assertEquals("Card Member", text(a, R.id.textMembership));
        assertEquals("Long term", text(a, R.id.textValidDate));
        assertEquals(R.drawable.account, image(a, R.id.imageBadge));
        assertEquals(R.drawable.ic_lock, image(a, R.id.imageLock));
        assertEquals("香港", text(a, R.id.textRoute));
        assertEquals("Smooth", text(a, R.id.textStatus));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recyclerViewRoutes)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, shown(a, R.id.layoutUnlockFullSpeedRoute));
        // For this account, tapping the route opens no list, and the unlock link leads to the
        // product list instead.
        click(a, R.id.layoutRoute);
        assertEquals(View.GONE, shown(a, R.id.layoutRoutesList));
        click(a, R.id.textUnlockFullSpeedRoute);
        assertEquals(ProductListActivity.class.getName(), started(nextStarted()));
    }

    @Test
    public void premiumMemberPicksRouteAndConnectedServiceReloads() {
        // The third argument given here results in a Gold Member header with an end date and an
        // open route list.
        signIn("gold@example.com", "secret1", "6");
        MainActivity a = main();
        assertEquals("Gold Member", text(a, R.id.textMembership));
        assertEquals("2030/01/31", text(a, R.id.textValidDate));
        assertEquals(R.drawable.ic_badge_gold, image(a, R.id.imageBadge));
        assertEquals(R.drawable.ic_arrow_down, image(a, R.id.imageLock));
        assertEquals(View.INVISIBLE, shown(a, R.id.layoutUnlockFullSpeedRoute));
        click(a, R.id.layoutRoute);
        // Back closes the open route list rather than finishing the screen.
        a.onBackPressed();
        assertEquals(View.GONE, shown(a, R.id.layoutRoutesList));
        assertFalse(a.isFinishing());
        pick(a, 1);
        // Picking row 1 makes the profile with id 1 current and updates the route name and status
        // line.
        assertEquals(1, App.app.getCurrentProfile().getId());
        assertEquals("日本", text(a, R.id.textRoute));
        assertEquals("Busy", text(a, R.id.textStatus));
        settle();
        // Picking a route alone does not save a default profile; the default is saved only once
        // connect is pressed.
        assertNull(AppPrefs.getDefaultProfile());
        click(a, R.id.buttonConnect);
        settle();
        assertEquals("日本", AppPrefs.getDefaultProfile().getInfo());
        // Picking another route while connected makes the service go through disconnecting and end
        // connected again, and the default profile follows the new route.
        pick(a, 0);
        List<String> reload = trace(a);
        assertTrue(reload.contains("Disconnecting…/DISCONNECTING"));
        assertEquals("Connected/CONNECTED", reload.get(reload.size() - 1));
        assertEquals("香港", AppPrefs.getDefaultProfile().getInfo());
    }

    @Test
    public void connectAndDisconnectShowEachState() {
        signIn("run@example.com", "secret1", null);
        MainActivity a = main();
        assertEquals("Not connected", text(a, R.id.textConnectionStatus));
        click(a, R.id.buttonConnect);
        // The first entry is the state right after the click, before any queued task runs; the
        // later entries come from the service callbacks.
        assertEquals(Arrays.asList("Connected/CONNECTED", "Connecting…/CONNECTING", "Connected/CONNECTED"), trace(a));
        assertTrue(AppPrefs.isVpnConnected());
        click(a, R.id.buttonConnect);
        // The final text changes from Disconnected to Not connected while the button status stays
        // DISCONNECTED.
        assertEquals(Arrays.asList("Disconnected/DISCONNECTED", "Disconnecting…/DISCONNECTING", "Not connected/DISCONNECTED"), trace(a));
        assertFalse(AppPrefs.isVpnConnected());
    }

    @Test
    public void vpnModeAsksPermissionAndRefusalShowsNotice() {
        signIn("vpn@example.com", "secret1", null);
        // In vpn service mode, connect asks for VPN permission whenever VpnService.prepare returns
        // an intent, which the shadow is set to do here.
        DataStore.INSTANCE.getPublicStore().putString("serviceMode", "vpn");
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity a = main();
        ShadowActivity sa = shadowOf(a);
        click(a, R.id.buttonConnect);
        ShadowActivity.IntentForResult asked = sa.getNextStartedActivityForResult();
        assertEquals("android.net.vpn.PREPARE", asked.intent.getAction());
        // A refusal shows the denial notice and leaves the screen not connected; the second
        // attempt is accepted and connects.
        sa.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("The VPN permission was denied.", dialogText(R.id.textContent));
        settle();
        assertEquals("Not connected", text(a, R.id.textConnectionStatus));
        click(a, R.id.buttonConnect);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        settle();
        assertEquals("Connected", text(a, R.id.textConnectionStatus));
    }

    @Test
    public void serviceErrorShowsToast() throws Exception {
        signIn("err@example.com", "secret1", null);
        // With no profiles left, connect ends in the service's error toast and the state stays not
        // connected.
        ProfileManager.INSTANCE.delAllProfiles();
        MainActivity a = main();
        click(a, R.id.buttonConnect);
        settle();
        assertEquals("VPN error: no profile selected", toastText());
        assertEquals("Not connected/DISCONNECTED", trace(a).get(0));
        assertFalse(AppPrefs.isVpnConnected());
    }

    @Test
    public void drawerOpensClosesAndNavigates() {
        signIn("nav@example.com", "secret1", null);
        MainActivity a = main();
        DrawerLayout drawer = a.findViewById(R.id.drawerLayout);
        View icon = null;
        Toolbar bar = a.findViewById(R.id.toolbar);
        // The toolbar's navigation icon is found as its ImageButton child; if there were more than
        // one, the loop would keep the last.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) icon = bar.getChildAt(i);
        icon.performClick();
        slide(a);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        icon.performClick();
        slide(a);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        icon.performClick();
        slide(a);
        // With the drawer open, back only closes the drawer and the screen does not finish.
        a.onBackPressed();
        slide(a);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());
        click(a, R.id.buttonWebsite);
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.product-site.example", web.getDataString());
        // The two arrays are parallel: clicking button i must open screen i.
        int[] ids = {R.id.buttonPurchase, R.id.buttonContactUs, R.id.buttonAbout, R.id.buttonSetting};
        Class<?>[] screens = {ProductListActivity.class, ContactActivity.class, AboutUsActivity.class, SettingsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            click(a, ids[i]);
            assertEquals(screens[i].getName(), started(nextStarted()));
        }
        String[] done = {null};
        // Once this fetch finishes, with either result, the contact button opens no screen and
        // shows the sign-up notice instead.
        ServerApi.fetchProfiles(a, Tokens.getToken(a), Tokens.getDeviceId(a), "sign", new ServerApi.ResponseListener() {
            public void onSuccess(String m) { done[0] = m; }
            public void onError(String m) { done[0] = m; }
        });
        waitFor(() -> done[0] != null);
        click(a, R.id.buttonContactUs);
        assertNull(nextStarted());
        assertEquals("Please sign up first.", dialogText(R.id.textContent));
        // With the drawer closed and no list open, back finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void uncaughtExceptionShowsCrashScreen() {
        signIn("crash@example.com", "secret1", null);
        main();
        // Calling the default handler directly stands in for a crash. The handler starts
        // ExceptionActivity, which shows the throwable as its toString.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        Intent next = nextStarted();
        assertEquals(ExceptionActivity.class.getName(), started(next));
        ExceptionActivity e = Robolectric.buildActivity(ExceptionActivity.class, next).setup().get();
        assertEquals("java.lang.IllegalStateException: boom", text(e, R.id.textView));
    }
}
