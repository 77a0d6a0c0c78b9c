/*
 * Runs the main screen of the VPN client. It binds the drawer and the route list, shows the
 * signed-in user's membership, picks and switches to a starting profile, and mirrors the
 * background service's connection state in the UI. onCreate calls bindButtons before initViews,
 * and initViews ends by resetting the UI, opening the service connection and registering as a data
 * store listener. Service callbacks are posted to app.handler, so changeState and updateTraffic
 * touch views on the main thread. Within this class only changeState writes
 * Defaults.connectionState, and onClick and the route list read it to choose start, stop or
 * reload.
 */
package com.ixleto.thundervpn.ui

import android.app.Activity
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceDataStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Html
import android.text.format.Formatter
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.github.shadowsocks.App.Companion.app
import com.github.shadowsocks.ShadowsocksConnection
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.Executable
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.ixleto.thundervpn.R
import com.ixleto.thundervpn.adapter.BaseRecyclerAdapter
import com.ixleto.thundervpn.adapter.RouteAdapter
import com.ixleto.thundervpn.api.ServerApi
import com.ixleto.thundervpn.constants.Defaults
import com.ixleto.thundervpn.data.AppPrefs
import com.ixleto.thundervpn.model.Message
import com.ixleto.thundervpn.service.HeartBeatService
import com.ixleto.thundervpn.util.DateFormats
import com.ixleto.thundervpn.util.LanguageUtil
import com.ixleto.thundervpn.util.Logger
import com.ixleto.thundervpn.util.Toasts
import com.ixleto.thundervpn.widgets.ConnectButton
import com.ixleto.thundervpn.widgets.DividerItemDecoration
import com.ixleto.thundervpn.widgets.NoticeDialog
import com.ixleto.thundervpn.widgets.StatusView
import java.util.Locale

/**
 * One onClick serves the drawer buttons, the connect button, the announcement button, the unlock
 * link and both route layouts, and it tells them apart by view id.
 */
class MainActivity : AppCompatActivity(),
        View.OnClickListener,
        ShadowsocksConnection.Interface,
        OnPreferenceDataStoreChangeListener {

    /**
     * Set up once in initViews. The adapter's selected position marks the profile that
     * app.switchProfile was last given from this screen.
     */
    private lateinit var routesRecycler: RecyclerView
    private lateinit var routesAdapter: RouteAdapter

    /**
     * counter is incremented on each changeState call whose state is not 2. lastState holds the
     * last value passed to changeState.
     */
    private var counter = 0
    private var lastState = 0

    private lateinit var announcementButton: ImageButton
    private lateinit var connectButton: ConnectButton
    private lateinit var connectionStatusText: TextView
    private lateinit var statusView: StatusView
    private lateinit var statusText: TextView
    private lateinit var routeText: TextView
    private lateinit var lockImage: ImageView
    private lateinit var toolbar: Toolbar
    private lateinit var emailText: TextView
    private lateinit var badgeImage: ImageView
    private lateinit var membershipText: TextView
    private lateinit var validDateText: TextView
    private lateinit var membershipButton: Button
    private lateinit var websiteButton: Button
    private lateinit var purchaseButton: Button
    private lateinit var contactButton: Button
    private lateinit var aboutButton: Button
    private lateinit var settingsButton: Button
    private lateinit var navigationView: NavigationView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var unlockRouteText: TextView
    private lateinit var unlockLayout: LinearLayout
    private lateinit var routeLayout: LinearLayout
    private lateinit var routesListLayout: RelativeLayout

    /**
     * Built on first access, with the toolbar tinted in the primary colour.
     */
    private val customTabsIntent by lazy {
        CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(this, R.color.material_primary_500))
                .build()
    }

    /**
     * The service calls these methods on a binder thread, so each one posts to app.handler before
     * touching views. Passing animated = true lets live transitions animate, unlike the plain
     * changeState(0) made during setup.
     */
    override val serviceCallback: IShadowsocksServiceCallback.Stub by lazy {
        object : IShadowsocksServiceCallback.Stub() {
            override fun stateChanged(state: Int, profileName: String?, msg: String?) {
                app.handler.post { changeState(state, msg, true) }
            }

            override fun trafficPersisted(profileId: Int) {
                // ignore
            }

            override fun trafficUpdated(profileId: Int, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
                app.handler.post { updateTraffic(profileId, txRate, rxRate, txTotal, rxTotal) }
            }
        }
    }

    /**
     * Maps a service state onto the button, the label and saved prefs. For example, state 2 saves
     * connected = true and the current profile as the default. State 4 shows not_connected and
     * saves connected = false. State 0, sent from initViews and onServiceDisconnected, also takes
     * the else branch but leaves the saved flag alone.
     */
    fun changeState(state: Int, msg: String? = null, animated: Boolean = false) {
        Logger.debug("MainActivity", "changeState: $state")

        connectButton.applyState(state, animated)

        // 1: connecting, 2: connected, 3: stopping, 4: stopped
        when (state) {
            1 -> {
                connectionStatusText.setText(R.string.connecting)
            }
            2 -> {
                connectionStatusText.setText(R.string.connected)

                AppPrefs.saveVpnConnected(true)
                AppPrefs.saveDefaultProfile(app.currentProfile)
            }
            3 -> {
                connectionStatusText.setText(R.string.disconnecting)
            }
            else -> {
                // Only the else branch reports a message, so an error text that arrives with
                // states 1 to 3 is dropped.
                if (msg != null) {
                    // The fixed locale keeps any numeric placeholders in the warning from changing
                    // with the device language.
                    Toasts.showWarningToast(this, String.format(Locale.ENGLISH, getString(R.string.vpn_error), msg))
                    Logger.warn("MainActivity", "Error to start VPN service: $msg")
                }
                connectionStatusText.setText(R.string.not_connected)

                // Only an explicit stop clears the saved connected flag. The idle value 0 keeps
                // whatever was saved before.
                if (state == 4) {
                    AppPrefs.saveVpnConnected(false)
                }
            }
        }

        // Defaults.connectionState mirrors the latest state. onClick reads it to choose stop or
        // start, and the route list reads it to decide on a reload.
        Defaults.connectionState = state
        lastState = state

        // Every state other than connected resets the traffic readout by passing profile id -1
        // with all counters at zero.
        if (state != 2) {
            updateTraffic(-1, 0, 0, 0, 0)
            ++counter
        }

        // Forwards each state to an outside observer. The setter is private to Launcher, so the
        // listener can only be assigned from inside the companion.
        Launcher.stateListener?.invoke(state)
    }

    /**
     * Turns byte totals into readable sizes with Formatter.formatFileSize and wraps the rates in
     * the R.string.speed pattern. The result is only logged, and no view is updated here.
     */
    fun updateTraffic(profileId: Int, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        val txt = Formatter.formatFileSize(this, txTotal)
        val rxt = Formatter.formatFileSize(this, rxTotal)
        val txr = getString(R.string.speed, Formatter.formatFileSize(this, txRate))
        val rxr = getString(R.string.speed, Formatter.formatFileSize(this, rxRate))

        Logger.debug("MainActivity", "updateTraffic: $txt $rxt $txr, $rxr")
    }

    /**
     * Called once at the end of onCreate, after both view setup passes.
     */
    fun startHeartBeat() {
        HeartBeatService.start(this)
    }

    /**
     * Binds the drawer header and drawer buttons and points every drawer button at onClick. It has
     * to run before initViews, which fills the email, badge, membership and date views found here.
     */
    private fun bindButtons() {
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.nav_view)
        emailText = findViewById(R.id.textEmail)
        badgeImage = findViewById(R.id.imageBadge)
        membershipText = findViewById(R.id.textMembership)
        validDateText = findViewById(R.id.textValidDate)
        membershipButton = findViewById(R.id.buttonMembership)
        websiteButton = findViewById(R.id.buttonWebsite)
        purchaseButton = findViewById(R.id.buttonPurchase)
        contactButton = findViewById(R.id.buttonContactUs)
        aboutButton = findViewById(R.id.buttonAbout)
        settingsButton = findViewById(R.id.buttonSetting)

        membershipButton.setOnClickListener(this)
        websiteButton.setOnClickListener(this)
        purchaseButton.setOnClickListener(this)
        contactButton.setOnClickListener(this)
        aboutButton.setOnClickListener(this)
        settingsButton.setOnClickListener(this)
    }

    /**
     * Order matters here. Views are found first, then the membership decides whether the route
     * picker is usable, then the current profile is chosen and switched to. The adapter is built
     * around that profile, and only at the end is the UI reset and the service connection started.
     */
    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        announcementButton = findViewById(R.id.buttonAnnouncement)
        connectButton = findViewById(R.id.buttonConnect)
        connectionStatusText = findViewById(R.id.textConnectionStatus)
        routeLayout = findViewById(R.id.layoutRoute)
        statusView = findViewById(R.id.statusView)
        statusText = findViewById(R.id.textStatus)
        routeText = findViewById(R.id.textRoute)
        lockImage = findViewById(R.id.imageLock)
        unlockLayout = findViewById(R.id.layoutUnlockFullSpeedRoute)
        unlockRouteText = findViewById(R.id.textUnlockFullSpeedRoute)
        routesRecycler = findViewById(R.id.recyclerViewRoutes)
        routesListLayout = findViewById(R.id.layoutRoutesList)

        // change toolbar icon to drawer icon
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_menu)
        // Toggles the drawer, so the same icon both opens and closes it.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    drawerLayout.openDrawer(GravityCompat.START)
                }
            }
        })

        // FROM_HTML_MODE_LEGACY exists from API 24 (N) onward; older releases use the one-argument
        // fromHtml.
        val html = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(getString(R.string.press_here), Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(getString(R.string.press_here))
        }
        unlockRouteText.text = html

        val user = AppPrefs.getUser()
        // With no saved user, the drawer header keeps its layout defaults and routeLayout never
        // gets a click listener, so the route list cannot be opened.
        if (user != null) {
            emailText.text = user.name
            // membership level codes: "4" silver, "6" gold, "8" platinum, anything else a basic card member
            when (user.vipLevel) {
                "4" -> {
                    badgeImage.visibility = View.VISIBLE
                    badgeImage.setImageResource(R.drawable.ic_badge_silver)
                    membershipText.text = getString(R.string.silver)
                    // The text shown ends up as user.vip or user.vipEn, chosen by
                    // LanguageUtil.isChinese.
                    membershipText.text = if (LanguageUtil.isChinese) user.vip else user.vipEn
                    validDateText.text = DateFormats.reformatDate(user.period)

                    // All three paid levels hide the unlock prompt and make routeLayout open the
                    // route list through onClick.
                    unlockLayout.visibility = View.INVISIBLE

                    routeLayout.isClickable = true
                    routeLayout.setOnClickListener(this)
                    lockImage.setImageResource(R.drawable.ic_arrow_down)
                }
                "6" -> {
                    badgeImage.visibility = View.VISIBLE
                    badgeImage.setImageResource(R.drawable.ic_badge_gold)
                    membershipText.text = getString(R.string.gold)
                    membershipText.text = if (LanguageUtil.isChinese) user.vip else user.vipEn
                    validDateText.text = DateFormats.reformatDate(user.period)

                    unlockLayout.visibility = View.INVISIBLE

                    routeLayout.isClickable = true
                    routeLayout.setOnClickListener(this)
                    lockImage.setImageResource(R.drawable.ic_arrow_down)
                }
                "8" -> {
                    badgeImage.visibility = View.VISIBLE
                    badgeImage.setImageResource(R.drawable.ic_badge_platinum)
                    membershipText.text = getString(R.string.platinum)
                    membershipText.text = if (LanguageUtil.isChinese) user.vip else user.vipEn
                    validDateText.text = DateFormats.reformatDate(user.period)

                    unlockLayout.visibility = View.INVISIBLE

                    routeLayout.isClickable = true
                    routeLayout.setOnClickListener(this)
                    lockImage.setImageResource(R.drawable.ic_arrow_down)
                }
                else -> {
                    badgeImage.visibility = View.VISIBLE
                    badgeImage.setImageResource(R.drawable.account)
                    membershipText.text = getString(R.string.card_member)
                    membershipText.text = if (LanguageUtil.isChinese) user.vip else user.vipEn
                    validDateText.text = getString(R.string.long_term)

                    // Basic members get the unlock link instead. Clearing the listener means taps
                    // on routeLayout never reach onClick, and the grey text and lock icon mark the
                    // picker as disabled.
                    unlockLayout.visibility = View.VISIBLE

                    routeLayout.isClickable = false
                    routeLayout.setOnClickListener(null)
                    routeText.setTextColor(Color.LTGRAY)
                    lockImage.setImageResource(R.drawable.ic_lock)
                }
            }
        }

        // Starts from the first stored profile and swaps in the one whose ip matches the saved
        // default, which changeState saves on connect. Example: with A(ip1) and B(ip2) and a saved
        // default of ip2, B is chosen. If nothing matches, or the list or the default is null, A
        // stays.
        var curProfile = ProfileManager.getFirstProfile()
        val profiles = ProfileManager.getAllProfiles()
        val defaultProfile = AppPrefs.getDefaultProfile()
        if (profiles != null && defaultProfile != null) {
            for (profile in profiles) {
                if (profile.ip == defaultProfile.ip) {
                    curProfile = profile
                    break
                }
            }
        }

        if (curProfile != null) {
            // Before switching, the route field is rewritten from the intelligent-route preference
            // and saved. Any exception while saving is ignored, and the switch still goes ahead.
            try {
                curProfile.route = if (AppPrefs.isIntelligentRoute()) "gfwlist" else "all"
                ProfileManager.updateProfile(curProfile)
            } catch (ex: Exception) {
                /* don't care */
            }

            app.switchProfile(curProfile.id)
            // statusView always gets the English status, while the visible texts follow the device
            // language.
            statusView.setStatus(curProfile.statusEn)

            statusText.text = if (LanguageUtil.isChinese) curProfile.status else curProfile.statusEn
            routeText.text = if (LanguageUtil.isChinese) curProfile.name else curProfile.info
        }

        routesRecycler.layoutManager = LinearLayoutManager(this)
        routesRecycler.setHasFixedSize(true)
        routesRecycler.addItemDecoration(DividerItemDecoration(this))
        routesAdapter = RouteAdapter(this, profiles)
        // Finds the current profile by id. If no entry matches, no position is marked as selected.
        if (curProfile != null && profiles != null) {
            for (i in profiles.indices) {
                if (profiles[i].id == curProfile.id) {
                    routesAdapter.setSelectedPosition(i)
                    break
                }
            }
        }
        routesRecycler.adapter = routesAdapter

        // Picking a route hides the list, switches the app to that profile, rewrites and saves its
        // route setting, then refreshes the status and route texts in the current language.
        routesAdapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                routesAdapter.setSelectedPosition(position)
                routesListLayout.visibility = View.GONE

                // The position comes from the adapter's own click, so it indexes the list the
                // adapter holds.
                val profile = routesAdapter.getItems()[position] as Profile
                app.switchProfile(profile.id)

                if (profile != null) {
                    try {
                        profile.route = if (AppPrefs.isIntelligentRoute()) "gfwlist" else "all"
                        ProfileManager.updateProfile(profile)
                    } catch (ex: Exception) {
                        /* don't care */
                    }
                }

                // reload the running service so the newly selected route takes effect
                if (Defaults.connectionState == 2) {
                    app.reloadService()
                }

                statusView.setStatus(profile.statusEn)

                if (LanguageUtil.isChinese) {
                    routeText.text = profile.name
                    statusText.text = profile.status
                } else {
                    routeText.text = profile.info
                    statusText.text = profile.statusEn
                }
            }
        })

        announcementButton.setOnClickListener(this)
        connectButton.setOnClickListener(this)
        unlockRouteText.setOnClickListener(this)
        routesListLayout.setOnClickListener(this)

        // Puts the UI in its idle look: not_connected and zeroed traffic, with the saved connected
        // flag left untouched. The real state arrives later through onServiceConnected.
        changeState(0)

        // Posted so that connecting starts after the current main-thread work, which includes the
        // rest of onCreate.
        app.handler.post {
            connection.connect()
        }

        // Paired with the unregister call in onDestroy.
        DataStore.publicStore.registerChangeListener(this)
    }

    /**
     * Shows the saved unread flag at once, then loads announcements from the server and works the
     * flag out again when they arrive.
     */
    private fun updateAnnouncementBadge() {
        if (AppPrefs.isAnnouncementUnread()) {
            findViewById<View>(R.id.viewNewAnnouncement)
                        .visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.viewNewAnnouncement)
                        .visibility = View.GONE
        }

        ServerApi.loadAnnouncements(object : ServerApi.AnnouncementListener {
            override fun onAnnouncementsLoaded(messages: ArrayList<Message>) {
                // An unread flag that is already set stays set. Otherwise the badge is cleared
                // only when every loaded message's id is among the saved ones. An empty list
                // leaves read false, which shows the badge and saves it as unread.
                if (!AppPrefs.isAnnouncementUnread()) {
                    // Example: with saved ids {1, 2}, a load of 1, 2 ends with read true, which
                    // hides the badge. A load of 1, 3 stops at 3 with read false, which shows the
                    // badge and saves it as unread.
                    val oldMessages = AppPrefs.getAnnouncements()
                    var read = false
                    for (message in messages) {
                        read = false
                        for (oldMessage in oldMessages) {
                            if (message.id == oldMessage.id) {
                                read = true
                                break
                            }
                        }
                        if (!read) {
                            break
                        }
                    }
                    if (read) {
                        findViewById<View>(R.id.viewNewAnnouncement).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.viewNewAnnouncement).visibility = View.VISIBLE
                    }
                    AppPrefs.saveAnnouncementUnread(!read)
                } else {
                    findViewById<View>(R.id.viewNewAnnouncement).visibility = View.VISIBLE
                }

                // The loaded list replaces the saved one, so the next comparison runs against this
                // load.
                AppPrefs.saveAnnouncements(messages)
            }
        })
    }

    /**
     * Set to true, with binderDied below handling the service's death.
     */
    override val listenForDeath: Boolean
        get() = true

    /**
     * Installed in onCreate as the default handler for every thread in the process. An uncaught
     * exception opens ExceptionActivity with the throwable's toString, which reads "null" when e
     * is null.
     */
    private val uncaughtHandler = object : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread?, e: Throwable?) {
            ExceptionActivity.start(this@MainActivity, e.toString())
        }
    }

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_main)
        // Set right after the layout is inflated, so exceptions thrown during view setup are
        // caught as well.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler)

        bindButtons()
        initViews()

        startHeartBeat()
    }

    /**
     * Posted to the main thread. The dead connection is dropped and Executable.killAll is called
     * before connecting again, so the new bind starts from a disconnected state.
     */
    override fun binderDied() {
        super.binderDied()
        app.handler.post {
            connection.disconnect()
            Executable.killAll()
            connection.connect()
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending callback and message on app.handler,
     * not just the ones this activity posted. Clearing the logged-in flag sends the next onResume
     * to LoginActivity.
     */
    override fun onDestroy() {
        super.onDestroy()

        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect()
        // Asks the platform backup manager to schedule a backup of the app's data.
        BackupManager(this).dataChanged()
        app.handler.removeCallbacksAndMessages(null)
        AppPrefs.saveLoggedIn(false)
    }

    /**
     * Closes the drawer or the route list if one is open, otherwise behaves as usual.
     */
    override fun onBackPressed() {
        // The drawer takes priority over the route list, and only when neither is open does Back
        // leave the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (routesListLayout.visibility == View.VISIBLE) {
                routesListLayout.visibility = View.GONE
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * After any click is handled, an open drawer is closed, so a drawer button shuts the drawer as
     * it navigates.
     */
    override fun onClick(view: View) {
        Logger.debug("MainActivity", "onClick")
        when (view.id) {
            R.id.buttonAnnouncement -> {
                MessagesActivity.start(this)
            }
            R.id.buttonConnect -> {
                // Stops when the last recorded state is 2 and starts otherwise. In VPN mode,
                // VpnService.prepare returns null if permission is already granted, and
                // onActivityResult is then called directly with RESULT_OK so that both paths share
                // the start step.
                if (Defaults.connectionState == 2) {
                    app.stopService()
                    connectButton.status = ConnectButton.ConnectionState.DISCONNECTED
                    connectionStatusText.setText(R.string.disconnected)
                } else if (BaseService.usingVpnMode) {
                    val intent = VpnService.prepare(this)
                    if (intent != null) startActivityForResult(intent, 1)
                    else onActivityResult(1, Activity.RESULT_OK, null)
                } else {
                    // Outside VPN mode, the route setting is refreshed before starting. The button
                    // and label are set to connected right away, and the service's later
                    // stateChanged callback then applies the real state.
                    val profile = app.currentProfile
                    if (profile != null) {
                        try {
                            profile.route = if (AppPrefs.isIntelligentRoute()) "gfwlist" else "all"
                            ProfileManager.updateProfile(profile)
                        } catch (ex: Exception) {
                            /* don't care */
                        }
                    }
                    app.startService()
                    connectButton.status = ConnectButton.ConnectionState.CONNECTED
                    connectionStatusText.setText(R.string.connected)
                }
            }
            R.id.buttonAbout -> {
                AboutUsActivity.start(this)
            }
            R.id.buttonContactUs -> {
                // Contacting support needs a card account; anyone else gets a sign-up notice
                // instead.
                if (AppPrefs.isCardUser()) {
                    ContactActivity.start(this)
                } else {
                    NoticeDialog(this, R.string.warning, R.string.sign_up_first).show()
                }
            }
            R.id.buttonPurchase, R.id.textUnlockFullSpeedRoute -> {
                ProductListActivity.start(this)
            }
            R.id.buttonSetting -> {
                SettingsActivity.start(this)
            }
            R.id.buttonWebsite -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("http://www.product-site.example")
                startActivity(intent)
            }
            R.id.home -> {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    drawerLayout.openDrawer(GravityCompat.START)
                }
            }
            // Reached only for paid members, because only they get a listener on routeLayout.
            R.id.layoutRoute -> {
                routesListLayout.visibility = View.VISIBLE
            }
            // A tap on the list's background layout closes the list again.
            R.id.layoutRoutesList -> {
                routesListLayout.visibility = View.GONE
            }
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * Any result other than RESULT_OK, whatever the request code, is treated as a denied VPN
     * permission.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) app.startService() else {
            NoticeDialog(this, R.string.warning, R.string.vpn_permission_denied).show()
            Logger.warn("MainActivity", "Failed to start VpnService: " + data)
        }
    }

    /**
     * Only a change to serviceMode matters. It drops and reopens the service connection on the
     * main thread, and other keys are ignored.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String?) {
        when (key) {
            "serviceMode" -> {
                app.handler.post {
                    connection.disconnect()
                    connection.connect()
                }
            }
        }
    }

    /**
     * When not logged in, this opens LoginActivity and finishes, but updateAnnouncementBadge still
     * runs because there is no early return.
     */
    override fun onResume() {
        super.onResume()

        app.remoteConfig.fetch()

        if (!AppPrefs.isLoggedIn()) {
            LoginActivity.start(this)
            finish()
        }

        updateAnnouncementBadge()
    }

    /**
     * Applies the service's current state without animation as soon as the connection is bound.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(service.state)

    override fun onServiceDisconnected() = changeState(0)

    override fun onStart() {
        super.onStart()

        // Bandwidth updates are received only between onStart and onStop, so traffic callbacks
        // arrive only while the screen is visible.
        connection.setListeningForBandwidth(true)
    }

    override fun onStop() {
        connection.setListeningForBandwidth(false)
        super.onStop()
    }

    /**
     * Named Launcher, so changeState can refer to Launcher.stateListener.
     */
    companion object Launcher {
        var stateListener: ((Int) -> Unit)? = null
            private set

        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }

        /**
         * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity forward instead of
         * stacking a new one. The request code and PendingIntent flags are both 0.
         */
        fun createActivityPendingIntent(context: Context) =
                PendingIntent.getActivity(context, 0,
                        Intent(context, MainActivity::class.java)
                                .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0)
    }
}
