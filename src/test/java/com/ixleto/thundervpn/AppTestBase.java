package com.ixleto.thundervpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixleto.thundervpn.api.ApiClient;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.constants.Defaults;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.util.Tokens;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stub server on the app's port for each test and resets the app's statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String DOMAIN = "http://127.0.0.1:18080/";
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(18080);
        for (Class<?> c : new Class<?>[]{AppPrefs.class, ApiClient.class}) {
            java.lang.reflect.Field f = c.getDeclaredField(c == AppPrefs.class ? "prefs" : "retrofit");
            f.setAccessible(true);
            f.set(null, null);
        }
        Defaults.connectionState = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Grants the phone-state and storage permissions the app asks for. */
    protected static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, failing after about ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Registers an account on the stub server and signs in through the app's own calls; a level
     * other than null is raised on the server first (silver "4", gold "6", platinum "8").
     */
    protected void signIn(String email, String password, String level) {
        AppPrefs.saveDomain(DOMAIN);
        Context app = RuntimeEnvironment.getApplication();
        String[] answer = {null};
        ServerApi.ResponseListener listener = new ServerApi.ResponseListener() {
            @Override
            public void onSuccess(String message) {
                answer[0] = "ok";
            }

            @Override
            public void onError(String message) {
                answer[0] = message;
            }
        };
        ServerApi.register(app, email, password, "sign", listener);
        waitFor(() -> answer[0] != null);
        if (level != null) server.setLevel(email, level, "金牌会员", "Gold Member", "2030-01-31");
        answer[0] = null;
        ServerApi.login(app, Tokens.getDeviceId(app), email, password, "nonce", "sign", Tokens.getKeyToken(app), listener);
        waitFor(() -> answer[0] != null);
        assertEquals("ok", answer[0]);
        AppPrefs.saveCredentials(email, password);
        AppPrefs.saveLoggedIn(true);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the view with this id in the latest dialog, or null when none shows it. */
    protected static String dialogText(int id) {
        Dialog dialog = latestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        View view = dialog.findViewById(id);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    protected static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String started(Intent intent) {
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** Waits for the next started activity and returns its intent. */
    protected static Intent awaitStarted() {
        Intent[] next = {null};
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /** Waits for the next started activity and checks that it is of this class. */
    protected static Intent waitStarted(Class<?> c) {
        Intent next = awaitStarted();
        assertEquals(c.getName(), started(next));
        return next;
    }

    /** Waits for a dialog showing this content and returns its title. */
    protected static String waitNotice(String content) {
        waitFor(() -> content.equals(dialogText(R.id.textContent)));
        return dialogText(R.id.textTitle);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
