// Stand-in for the VPN library's application class: an in-process service that reports states, no tunnel.
package com.github.shadowsocks

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import java.util.concurrent.CopyOnWriteArraySet

class App : Application() {
    companion object { lateinit var app: App }

    class RemoteConfig { fun fetch() {} }

    val handler by lazy { Handler(Looper.getMainLooper()) }
    val remoteConfig = RemoteConfig()
    private val callbacks = CopyOnWriteArraySet<IShadowsocksServiceCallback>()
    @Volatile private var state = 4

    val service = object : IShadowsocksService {
        override val state get() = this@App.state
        override fun registerCallback(cb: IShadowsocksServiceCallback) { callbacks.add(cb) }
        override fun unregisterCallback(cb: IShadowsocksServiceCallback) { callbacks.remove(cb) }
    }

    val currentProfile: Profile?
        get() = DataStore.publicStore.getInt("profileId", -1).let { id -> ProfileManager.getAllProfiles().firstOrNull { it.id == id } }

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    fun switchProfile(id: Int): Profile? {
        DataStore.publicStore.putInt("profileId", id)
        return currentProfile
    }

    fun startService() {
        val profile = currentProfile
        if (profile == null) return report(4, null, "no profile selected")
        report(1, profile.name, null)
        report(2, profile.name, null)
    }

    fun stopService() {
        val name = currentProfile?.name
        report(3, name, null)
        report(4, name, null)
    }

    /**
     * Here a reload stops and then starts in process, posting four state reports; the library's
     * reloadService only sends a reload broadcast to the running service.
     */
    fun reloadService() {
        stopService()
        startService()
    }

    private fun report(newState: Int, name: String?, msg: String?) {
        state = newState
        handler.post { callbacks.forEach { it.stateChanged(newState, name, msg) } }
    }
}
