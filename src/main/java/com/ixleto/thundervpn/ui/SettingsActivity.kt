/*
 * Settings screen where a user toggles intelligent routing, opens the password, terms and about
 * screens, or logs out. onCreate must call setContentView before initViews, because initViews
 * looks up every view by id. Routing changes go through the switch listener, which checks the
 * stored account level, saves the preference, may download the rule list into app-private storage,
 * and then has applyRouteSetting write the route to the current profile. The routing row's click
 * handler only flips the switch, so each routing change passes through that listener.
 */
package com.ixleto.thundervpn.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import com.github.shadowsocks.App
import com.github.shadowsocks.database.ProfileManager
import com.kaopiz.kprogresshud.KProgressHUD
import com.ixleto.thundervpn.R
import com.ixleto.thundervpn.api.ServerApi
import com.ixleto.thundervpn.constants.Defaults
import com.ixleto.thundervpn.data.AppPrefs
import com.ixleto.thundervpn.util.Tokens
import com.ixleto.thundervpn.widgets.NoticeDialog

class SettingsActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var globalRouteSwitch: Switch
    private lateinit var globalRouteLayout: LinearLayout
    private lateinit var changePasswordLayout: LinearLayout
    private lateinit var userAgreementLayout: LinearLayout
    private lateinit var aboutUsLayout: LinearLayout
    private lateinit var logoutButton: Button
    private lateinit var toolbar: Toolbar

    private lateinit var progressHud: KProgressHUD

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        globalRouteSwitch = findViewById(R.id.switchGlobalRoute)
        globalRouteLayout = findViewById(R.id.layoutGlobalRoute)
        changePasswordLayout = findViewById(R.id.layoutChangePassword)
        userAgreementLayout = findViewById(R.id.layoutUserAgreement)
        aboutUsLayout = findViewById(R.id.layoutAboutUs)
        logoutButton = findViewById(R.id.buttonLogout)

        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        globalRouteSwitch.isChecked = AppPrefs.isIntelligentRoute()
        // Fires for user taps and also for programmatic setChecked calls, including the reset to
        // false below and the toggle in onClick.
        globalRouteSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (AppPrefs.getAccountLevel() == AppPrefs.AccountLevel.PLATINUM ||
                    AppPrefs.getAccountLevel() == AppPrefs.AccountLevel.GOLD ||
                    AppPrefs.getAccountLevel() == AppPrefs.AccountLevel.SILVER ) {
                // Saved before the download because applyRouteSetting reads the preference back,
                // so both callbacks see the new value.
                AppPrefs.saveIntelligentRoute(isChecked)
                if (isChecked) {
                    // Example: a GOLD user switches on, so true is saved and the list is
                    // requested. On success the file is written before the route becomes
                    // "gfwlist". On error the route is still set to "gfwlist" without writing a
                    // new file.
                    ServerApi.loadGfwList(object : ServerApi.ResponseListener {
                        override fun onSuccess(body: String) {
                            saveGfwList(body)
                            applyRouteSetting()
                        }

                        override fun onError(msg: String) {
                            applyRouteSetting()
                        }
                    })
                } else {
                    applyRouteSetting()
                }
            }
            else {
                // Lower levels can only switch off. Switching on shows a notice and resets the
                // switch, which re-enters this listener with false and does nothing more.
                if(isChecked) {
                    NoticeDialog(this, R.string.warning, R.string.only_for_premium).show()
                    globalRouteSwitch.isChecked = false
                }
            }
        }

        // All five rows share onClick, which dispatches on the view id.
        globalRouteLayout.setOnClickListener(this)
        changePasswordLayout.setOnClickListener(this)
        userAgreementLayout.setOnClickListener(this)
        aboutUsLayout.setOnClickListener(this)
        logoutButton.setOnClickListener(this)
    }

    /**
     * Writes the route to the current profile: "gfwlist" when intelligent routing is on, "all"
     * otherwise. Does nothing when there is no current profile. The service is reloaded only when
     * Defaults.connectionState is 2.
     */
    private fun applyRouteSetting() {
        App.app.currentProfile?.let {
            try {
                // An exception from the route change or the save is swallowed, and the reload
                // check below still runs.
                it.route = if (AppPrefs.isIntelligentRoute()) "gfwlist" else "all"
                ProfileManager.updateProfile(it)
            } catch (e: Exception) {
            }
            if (Defaults.connectionState == 2) {
                App.app.reloadService()
            }
        }
    }

    private fun saveGfwList(data: String) {
        try {
            // MODE_PRIVATE overwrites any earlier gfwlist.acl in the app's files directory.
            // Failures are printed and otherwise ignored, so the caller still goes on to apply the
            // route.
            val out = openFileOutput("gfwlist.acl", Context.MODE_PRIVATE)
            out.write(data.toByteArray(Charsets.UTF_8))
            out.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun logout() {
        // The signature hashes a platform tag, the two token values and a fixed key; the logout
        // request's result is not checked here.
        val keyToken = Tokens.getKeyToken(this)
        val authToken = Tokens.getKeyToken(this)
        val sign = Tokens.hashParts("android", keyToken, authToken,
                "SIGN_KEY_PLACEHOLDER")
        ServerApi.logout(keyToken, authToken, sign)

        // The login screen opens whatever the request's outcome, and this activity finishes so
        // back does not return to settings.
        LoginActivity.start(this)
        finish()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.layoutGlobalRoute -> {
                if (AppPrefs.getAccountLevel() == AppPrefs.AccountLevel.PLATINUM ||
                        AppPrefs.getAccountLevel() == AppPrefs.AccountLevel.GOLD ||
                        AppPrefs.getAccountLevel() == AppPrefs.AccountLevel.SILVER ) {
                    // Flipping the switch leaves the decision to its change listener, which
                    // applies the account-level check.
                    globalRouteSwitch.isChecked = !globalRouteSwitch.isChecked
                }
                else {
                    globalRouteSwitch.isChecked = !globalRouteSwitch.isChecked
                }
            }
            R.id.layoutChangePassword -> {
                // Only card users may change a password; other users get a sign-up notice instead.
                if (AppPrefs.isCardUser()) {
                    ChangePasswordActivity.start(this)
                }
                else {
                    NoticeDialog(this, R.string.warning, R.string.sign_up_first).show()
                }
            }
            R.id.layoutUserAgreement -> {
                // The terms URL is built from the stored domain, so a domain "d" gives
                // "d/policy/terms_and_policy.html".
                val url = "%s/policy/terms_and_policy.html".format(AppPrefs.getDomain())
                WebViewActivity.start(this, getString(R.string.terms_and_policy), url)
            }
            R.id.layoutAboutUs -> {
                AboutUsActivity.start(this)
            }
            R.id.buttonLogout -> {
                logout()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        // Configures a non-cancellable spinning overlay that dims the screen by half; building it
        // does not display it.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)

        initViews()
    }

    /**
     * Launches with a plain explicit intent and no extras.
     */
    companion object SettingsLauncher {
        fun start(context: Context) {
            val intent = Intent(context, SettingsActivity::class.java)
            context.startActivity(intent)
        }
    }
}
