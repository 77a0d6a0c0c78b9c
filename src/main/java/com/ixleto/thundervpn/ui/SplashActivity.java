/*
 * Runs the app's launch sequence. It fetches server domains from a primary endpoint, falling back
 * to a backup one, and probes them in order until one answers, then saves it. Next it checks the
 * app version, offers an update download and install, and logs in with stored credentials or a
 * token before opening the main or login screen. The steps are chained through asynchronous
 * callbacks and SplashPermissions, which calls checkAppVersion and authenticate once the storage
 * or phone-state permissions are held. The domains list and domainIndex are shared by both fetch
 * paths and verifyDomain, and forceUpdate is set by startDownload and read when a download-failure
 * broadcast arrives.
 */
package com.ixleto.thundervpn.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ixleto.thundervpn.R;
import com.ixleto.thundervpn.api.ApiServiceFactory;
import com.ixleto.thundervpn.api.ServerApi;
import com.ixleto.thundervpn.data.AppPrefs;
import com.ixleto.thundervpn.service.download.DownloadProgress;
import com.ixleto.thundervpn.service.download.DownloadService;
import com.ixleto.thundervpn.util.HashUtils;
import com.ixleto.thundervpn.util.Logger;
import com.ixleto.thundervpn.util.Tokens;
import com.ixleto.thundervpn.util.Toasts;
import com.ixleto.thundervpn.widgets.NoticeDialog;
import com.ixleto.thundervpn.widgets.TwoButtonDialog;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The permission-annotated methods below are reached through SplashPermissions, which checks or
 * requests the permissions before calling them; permission results are forwarded there from
 * onRequestPermissionsResult.
 */
@RuntimePermissions
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Used as the last part of every hash this class builds for the version check, login and
     * profile requests.
     */
    private static final String API_SECRET = "YOUR_API_SECRET";

    /**
     * Candidate domains in the order first seen, without duplicates; filled by fetchDomains and,
     * when that yields none or throws, extended by fetchBackupDomains.
     */
    ArrayList<String> domains = new ArrayList<>();
    /**
     * Index of the domain being probed; it only moves forward, so after every domain fails it
     * equals domains.size().
     */
    private int domainIndex = 0;
    private KProgressHUD progressHud;
    /**
     * True while a mandatory update is downloading; a failed forced download then stops here
     * instead of going on to authentication.
     */
    private boolean forceUpdate = false;


    public static void start(Context ctx) {
        Intent starter = new Intent(ctx, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so the splash becomes the only
        // activity and the whole launch sequence runs again.
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(starter);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the rest of the screen so failures during setup are
        // reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        // The HUD is built once here but shown only when a download starts; a maximum of 100 lets
        // download percentages be passed straight in.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                .setLabel(getString(R.string.download))
                .setDetailsLabel(getString(R.string.preparing))
                .setCancellable(false)
                .setMaxProgress(100)
                .setDimAmount(0.5f);
        // The receiver is registered before anything can start a download, and fetchDomains then
        // begins the chain.
        registerDownloadReceiver();
        fetchDomains();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerDownloadReceiver, and the HUD is dismissed so it does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        dismissProgress();
        super.onDestroy();
    }

    /**
     * Probes one domain at a time in list order: on failure it advances domainIndex and recurses
     * on the next entry. With three domains where only the third answers, two onUnreachable calls
     * raise domainIndex to 2 before onReachable saves the third; if all three fail, the no-domain
     * dialog ends the screen.
     */
    private void verifyDomain(final String domain) {
        Logger.debug(TAG, "verifyDomain: " + domain);
        ServerApi.checkReachability(domain, new ServerApi.ReachabilityListener() {
            @Override
            public void onUnreachable() {
                Logger.debug(TAG, "onFailed: verifyDomain: " + domain);
                domainIndex++;
                if (domainIndex < domains.size()) {
                    verifyDomain(domains.get(domainIndex));
                } else {
                    showNoDomainDialog();
                }
            }

            @Override
            public void onReachable(String reachableDomain) {
                Logger.debug(TAG, "onSuccess: verifyDomain: " + reachableDomain);
                // The working domain is saved before the version check, which first needs the
                // storage permissions.
                AppPrefs.saveDomain(reachableDomain);
                SplashPermissions.checkAppVersionWithPermissionCheck(SplashActivity.this);
            }
        });
    }

    private void startDownload(String url, boolean forceUpdate) {
        // Skips show when the HUD is already up, so a repeat call does not show it twice.
        if (!progressHud.isShowing()) {
            progressHud.show();
        }
        // Recorded for the MESSAGE_FAILED branch of downloadReceiver, which decides whether the
        // launch may continue.
        this.forceUpdate = forceUpdate;
        startDownloadService(url);
    }

    private void startDownloadService(String url) {
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", url);
        startService(intent);
    }

    private void dismissProgress() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
    }

    /**
     * Asks the primary endpoint for the domain list; an empty result, any exception while decoding
     * or parsing, or a network failure all fall through to fetchBackupDomains.
     */
    private void fetchDomains() {
        ApiServiceFactory.primary().getDomains().enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    // Base64-encoded HTML: entries split by "<->", fields by '|'
                    String codedBody = response.body();
                    // Base64 is decoded first, then HTML entities are resolved, and only the
                    // resulting plain text is split.
                    String decodedBody = new String(Base64.decode(codedBody, Base64.DEFAULT));
                    String message = Html.fromHtml(decodedBody).toString();
                    Logger.debug(TAG, "onResponse: " + message);
                    // For example "name=A|url= a.example <->url=b.example" gives the entries
                    // "name=A|url= a.example " and "url=b.example", whose url= fields yield
                    // "a.example" and "b.example".
                    String[] entries = message.split("<->");
                    for (String entry : entries) {
                        String[] fields = entry.split("\\|");
                        for (String field : fields) {
                            if (field.trim().startsWith("url=")) {
                                // replace removes every "url=" in the field, not only the leading
                                // one, and trim drops the surrounding spaces.
                                String domain = field.replace("url=", "").trim();
                                if (!domains.contains(domain)) {
                                    Logger.debug(TAG, "onResponse: domain: " + domain);
                                    domains.add(domain);
                                }
                            }
                        }
                    }
                    // domainIndex is still 0 here because no probe has run yet.
                    if (domains.isEmpty()) {
                        fetchBackupDomains();
                    } else {
                        verifyDomain(domains.get(domainIndex));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fetchBackupDomains();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                Logger.warn(TAG, "onFailure: " + t.getMessage());
                fetchBackupDomains();
            }
        });

    }


    /**
     * Same parsing as fetchDomains but against the backup endpoint and as the last source: an
     * empty list, a parse exception or a network failure shows the no-domain dialog. Domains found
     * here are appended to any the primary response added before it threw.
     */
    private void fetchBackupDomains() {
        ApiServiceFactory.backup().getDomains().enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                try {
                    String codedBody = response.body();
                    String decodedBody = new String(Base64.decode(codedBody, Base64.DEFAULT));
                    String message = Html.fromHtml(decodedBody).toString();
                    String[] entries = message.split("<->");
                    for (String entry : entries) {
                        String[] fields = entry.split("\\|");
                        for (String field : fields) {
                            if (field.trim().startsWith("url=")) {
                                String domain = field.replace("url=", "").trim();
                                if (!domains.contains(domain)) {
                                    Logger.debug(TAG, "onResponse: domain: " + domain);
                                    domains.add(domain);
                                }
                            }
                        }
                    }
                    if (domains.isEmpty()) {
                        showNoDomainDialog();
                    } else {
                        verifyDomain(domains.get(domainIndex));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showNoDomainDialog();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                Logger.warn(TAG, "onFailure: " + t.getMessage());
                showNoDomainDialog();
            }
        });

    }

    private void gotoLogin() {
        LoginActivity.start(this);
        // Finishing the splash keeps it out of the back stack, so Back from the next screen does
        // not return here.
        finish();
    }

    private void gotoMain() {
        MainActivity.Launcher.start(this);
        finish();
    }

    /**
     * Dead end of the launch chain: confirming the notice closes the screen, with no retry.
     */
    private void showNoDomainDialog() {
        new NoticeDialog(this, R.string.warning, R.string.no_domain_available)
                .setOnOkListener(new NoticeDialog.OnOkListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }
                }).show();
    }


    /**
     * Handles the four local broadcasts from DownloadService, matched by the action strings
     * registered in registerDownloadReceiver.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            // A Handler created here binds to the main thread that delivers local broadcasts, so
            // the HUD updates run on the UI thread after this dispatch returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    switch (action) {
                        case "MESSAGE_STARTING":
                            progressHud.setLabel(getString(R.string.download));
                            progressHud.setDetailsLabel(getString(R.string.preparing));
                            break;
                        case "MESSAGE_PROGRESS":
                            // The "download" extra must hold a DownloadProgress; its percent
                            // drives both the bar and the label, so 42 puts the bar at 42 of 100
                            // and shows "42%".
                            DownloadProgress downloadProgress = (DownloadProgress) intent.getSerializableExtra("download");
                            Logger.debug(TAG, "onReceive: " + downloadProgress.getPercent());
                            progressHud.setProgress(downloadProgress.getPercent());
                            progressHud.setLabel(getString(R.string.downloading));
                            progressHud.setDetailsLabel(String.valueOf(downloadProgress.getPercent()) + "%");
                            break;
                        case "MESSAGE_FINISHED":
                            Logger.debug(TAG, "onReceive: download completed");
                            dismissProgress();
                            // The HUD is dismissed before the installer screen opens.
                            installApk();
                            break;
                        case "MESSAGE_FAILED":
                            dismissProgress();
                            Toasts.showWarningToast(SplashActivity.this, getString(R.string.update_failed));
                            // An optional update that fails moves on to authentication, while a
                            // forced one stops with only the toast shown.
                            if (!forceUpdate) {
                                SplashPermissions.authenticateWithPermissionCheck(SplashActivity.this);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    private void registerDownloadReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("MESSAGE_STARTING");
        iFilter.addAction("MESSAGE_PROGRESS");
        iFilter.addAction("MESSAGE_FINISHED");
        iFilter.addAction("MESSAGE_FAILED");
        localBroadcastManager.registerReceiver(downloadReceiver, iFilter);
    }

    private void installApk() {
        String apkName = DownloadService.getFileName(DownloadService.getUrl(), true);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(this, "com.ixleto.thundervpn.provider", file);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(apkUri);
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } else {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        }
    }

    @NeedsPermission({Manifest.permission.READ_PHONE_STATE})
    protected void authenticate() {
        //Login with stored credentials
        String deviceId = Tokens.getDeviceId(this);
        String username = AppPrefs.getUsername();
        String password = AppPrefs.getPassword();

        // Stored credentials take priority: a login is sent and the main screen opens whether it
        // succeeds or fails, and only success saves the credentials again.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // A fresh 20-character nonce per request is hashed with the device id, credentials and
            // secret in exactly this order.
            final String nonce = HashUtils.Companion.randomString(20);
            final String hash = Tokens.hashParts("android", deviceId, username, password, nonce, API_SECRET);
            final String keyToken = Tokens.getKeyToken(this);
            ServerApi.login(this, deviceId, username, password, nonce, hash, keyToken,
                    new ServerApi.ResponseListener() {
                        @Override
                        public void onSuccess(String payload) {
                            AppPrefs.saveCredentials(username, password);
                            AppPrefs.saveLoggedIn(true);
                            gotoMain();
                        }

                        @Override
                        public void onError(String message) {
                            AppPrefs.saveLoggedIn(true);
                            gotoMain();
                        }
                    });
            return;
        }

        //Login with obtained credentials to authenticate user
        if (!AppPrefs.isVpnConnected()) {
            gotoLogin();
            return;
        }
        final String token = Tokens.getToken(this);
        // This hash has no nonce: only the token, the device id and the secret follow "android".
        final String hash = Tokens.hashParts("android", token, deviceId, API_SECRET);
        ServerApi.fetchProfiles(this, token, deviceId, hash, new ServerApi.ResponseListener() {
            @Override
            public void onSuccess(String payload) {
                AppPrefs.saveLoggedIn(true);
                gotoMain();
            }

            @Override
            public void onError(String message) {
                // Both outcomes mark the user logged in and open the main screen.
                AppPrefs.saveLoggedIn(true);
                gotoMain();
            }
        });
    }

    @OnPermissionDenied({Manifest.permission.READ_PHONE_STATE})
    void onPhoneStatePermissionDenied() {
        // A denial does not block the app: after the notice the user goes to the login screen
        // without the permission.
        new NoticeDialog(this, R.string.warning, R.string.error_permission)
                .setOnOkListener(new NoticeDialog.OnOkListener() {
                    @Override
                    public void onConfirm() {
                        gotoLogin();
                    }
                }).show();
    }

    @OnNeverAskAgain({Manifest.permission.READ_PHONE_STATE})
    void onPhoneStatePermissionNeverAskAgain() {
        // Same outcome as a plain denial, since the permission can no longer be requested from
        // here.
        new NoticeDialog(this, R.string.warning, R.string.error_permission)
                .setOnOkListener(new NoticeDialog.OnOkListener() {
                    @Override
                    public void onConfirm() {
                        gotoLogin();
                    }
                }).show();
    }

    @NeedsPermission({android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    protected void checkAppVersion() {
        final String nonce = HashUtils.Companion.randomString(20);
        // The same version literal is used for the hash, for the request and for the comparison
        // below.
        final String hash = Tokens.hashParts("android", "2.6.6", nonce, API_SECRET);
        ServerApi.checkVersion("2.6.6", nonce, hash, new ServerApi.VersionListener() {
            @Override
            public void onUnavailable() {
                SplashPermissions.authenticateWithPermissionCheck(SplashActivity.this);
            }

            @Override
            public void onVersionReceived(final String version, final String url, final boolean force) {
                // An exact string match, so any other version string, even an older one, is
                // treated as an update.
                if (TextUtils.equals("2.6.6", version)) {
                    SplashPermissions.authenticateWithPermissionCheck(SplashActivity.this);
                    return;
                }

                // A forced update shows a single-button notice whose OK starts the download,
                // leaving no way to skip; an optional one offers a dialog where cancel goes on to
                // authentication.
                if (force) {
                    new NoticeDialog(SplashActivity.this, R.string.update, R.string.force_update_comment)
                            .setOnOkListener(new NoticeDialog.OnOkListener() {
                                @Override
                                public void onConfirm() {
                                    startDownload(url, true);
                                }
                            }).show();
                } else {
                    new TwoButtonDialog(SplashActivity.this, R.string.update, R.string.update_comment)
                            .setListener(new TwoButtonDialog.TwoButtonListener() {
                                @Override
                                public void onOk() {
                                    startDownload(url, false);
                                }

                                @Override
                                public void onCancel() {
                                    SplashPermissions.authenticateWithPermissionCheck(SplashActivity.this);
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding here lets request codes 1 and 2 resume the version check or authentication.
        SplashPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
