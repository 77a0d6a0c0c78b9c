/*
 * Launches the splash screen as the launcher would and follows its start-up path against the stub
 * server. The splash picks a working domain from the primary or backup list and offers or forces
 * an app update. It then opens login, or the main screen when saved credentials or a connected VPN
 * let it sign in first. Tests steer the server's answers, grant or refuse permissions, press
 * dialog buttons and run the download service by hand.
 */
package com.ixleto.thundervpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.ixleto.thundervpn.AppTestBase;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.service.download.DownloadService;
import com.ixleto.thundervpn.util.Tokens;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class SplashActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    private static void awaitDialog(int text) {
        String s = RuntimeEnvironment.getApplication().getString(text);
        waitFor(() -> s.equals(dialogText(R.id.textContent)));
    }

    private static void press(int id) {
        latestDialog().findViewById(id).performClick();
    }

    /** Runs the download the activity asked for, as the system would. */
    private static Intent runDownload() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the download is created and
        // handled here on the test thread before the activity's reaction is checked.
        Robolectric.buildIntentService(DownloadService.class, service).create().handleIntent();
        return service;
    }

    @Test
    public void launcherIntentFindsDomainAndOpensLogin() {
        grantPermissions();
        launch();
        assertEquals(LoginActivity.class.getName(), started(awaitStarted()));
        // The domain chosen from the list is saved, and it is the stub server's own address.
        assertEquals(DOMAIN, AppPrefs.getDomain());
    }

    @Test
    public void failingPrimaryListAndDeadDomainFallBackToWorkingOne() {
        server.setPrimaryListFails(true);
        // The primary list fails and the list's first domain is dead, so the splash must read the
        // backup list and skip the dead entry to reach DOMAIN.
        server.setDeadDomainFirst(true);
        grantPermissions();
        launch();
        assertEquals(LoginActivity.class.getName(), started(awaitStarted()));
        assertNotNull(server.lastRequest("list/backup/domains"));
        assertEquals(DOMAIN, AppPrefs.getDomain());
    }

    @Test
    public void noReachableDomainShowsNoticeAndOkCloses() {
        server.stop();
        grantPermissions();
        Activity splash = launch();
        awaitDialog(R.string.no_domain_available);
        assertEquals(app.getString(R.string.warning), dialogText(R.id.textTitle));
        press(R.id.buttonOK);
        assertTrue(splash.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void optionalUpdateDownloadsAndInstallsOrIsSkipped() throws Exception {
        server.setRelease("2.6.7", server.baseUrl() + "download/app-2.6.7.apk", false);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vpn.apk");
        // Points external storage at the folder above Downloads, so the app writes the APK to the
        // same file this test reads.
        ShadowEnvironment.setExternalStorageDirectory(apk.getParentFile().getParentFile().toPath()); // as on a device
        grantPermissions();
        launch();
        awaitDialog(R.string.update_comment);
        press(R.id.buttonOK);
        Intent service = runDownload();
        assertEquals(server.baseUrl() + "download/app-2.6.7.apk", service.getStringExtra("url"));
        // A file of exactly 256 KiB whose first byte is 'P' shows that the whole download landed
        // in vpn.apk.
        assertEquals(256 * 1024, apk.length());
        assertEquals('P', Files.readAllBytes(apk.toPath())[0]);
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK reaches the installer as a content URI of the app's own provider, with read
        // permission granted, not as a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.ixleto.thundervpn.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A second launch gets the same optional offer, and Cancel skips the update and goes on to
        // login.
        launch();
        awaitDialog(R.string.update_comment);
        press(R.id.buttonCancel);
        assertEquals(LoginActivity.class.getName(), started(awaitStarted()));
    }

    @Test
    public void failedDownloadWarnsAndGoesOnUnlessForced() {
        server.setRelease("2.7.0", server.baseUrl() + "missing/app.apk", true);
        grantPermissions();
        launch();
        awaitDialog(R.string.force_update_comment);
        assertNull(latestDialog().findViewById(R.id.buttonCancel));
        press(R.id.buttonOK);
        runDownload();
        String failed = app.getString(R.string.update_failed);
        waitFor(() -> failed.equals(toastText()));
        // After a failed forced download the splash stays where it is: a failure toast, no next
        // activity and the progress HUD dismissed.
        assertNull(nextStarted());
        assertTrue(latestDialog() instanceof KProgressHUD);
        assertFalse(latestDialog().isShowing());

        // The same missing file, offered as optional: the failure toast still shows, but the
        // splash goes on to login.
        server.setRelease("2.7.0", server.baseUrl() + "missing/app.apk", false);
        launch();
        awaitDialog(R.string.update_comment);
        press(R.id.buttonOK);
        runDownload();
        assertEquals(LoginActivity.class.getName(), started(awaitStarted()));
        assertEquals(failed, toastText());
    }

    @Test
    public void savedCredentialsSignInAndOpenMain() {
        signIn("saved@example.com", "secret1", null);
        grantPermissions();
        launch();
        assertEquals(MainActivity.class.getName(), started(awaitStarted()));
        Map<String, String> login = server.lastRequest("wxapi/login.php");
        assertEquals("saved@example.com", login.get("username"));
        assertEquals("secret1", login.get("password"));
        // The login was repeated by the splash itself, since its nonce differs from the one signIn
        // sent.
        assertNotEquals("nonce", login.get("nonce_str")); // Splash's own request, not signIn's
        assertTrue(AppPrefs.isLoggedIn());
    }

    @Test
    public void connectedVpnWithoutCredentialsSignsInAsTrial() {
        AppPrefs.saveVpnConnected(true);
        grantPermissions();
        launch();
        assertEquals(MainActivity.class.getName(), started(awaitStarted()));
        // With no saved credentials but a VPN marked connected, the splash signs in through the
        // low-speed endpoint, using the app token as username, and stores a Trial user.
        assertEquals(Tokens.getToken(app), server.lastRequest("wxapi/lowSpeedRes.php").get("username"));
        assertEquals("Trial", AppPrefs.getUser().getVipEn());
        assertTrue(AppPrefs.isLoggedIn());
    }

    @Test
    public void refusedPhoneStatePermissionShowsNoticeThenLogin() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = launch();
        waitFor(() -> shadowOf(splash).getLastRequestedPermission() != null);
        // Storage is granted but phone state is not, so the splash asks for permissions with
        // request code 2, and the test answers with a denial.
        assertEquals(2, shadowOf(splash).getLastRequestedPermission().requestCode);
        splash.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Robolectric records the permission request as a started activity, so it is taken off the
        // queue before checking what follows.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(nextStarted()));
        assertEquals(app.getString(R.string.error_permission), dialogText(R.id.textContent));
        assertNull(nextStarted());
        press(R.id.buttonOK);
        assertEquals(LoginActivity.class.getName(), started(nextStarted()));
    }
}
