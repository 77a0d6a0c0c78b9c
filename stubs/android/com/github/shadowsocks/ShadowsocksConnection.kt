// Stand-in for the VPN library's service connection: binds the in-process service of App.
package com.github.shadowsocks

import com.github.shadowsocks.App.Companion.app
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import java.util.WeakHashMap

class ShadowsocksConnection(private val owner: Interface) {
    interface Interface {
        val serviceCallback: IShadowsocksServiceCallback? get() = null
        val listenForDeath: Boolean get() = false
        val connection: ShadowsocksConnection get() = of(this)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun binderDied() { connection.service = null }
    }

    companion object {
        private val connections = WeakHashMap<Interface, ShadowsocksConnection>()
        @Synchronized fun of(owner: Interface) = connections.getOrPut(owner) { ShadowsocksConnection(owner) }
    }

    var service: IShadowsocksService? = null
        internal set
    var listeningForBandwidth = false
        private set

    /**
     * connect here hands over the in-process service at once and calls onServiceConnected
     * synchronously; the library binds the service and calls back later.
     */
    fun connect() {
        if (service != null) return
        val s = app.service
        service = s
        owner.serviceCallback?.let { s.registerCallback(it) }
        owner.onServiceConnected(s)
    }

    fun disconnect() {
        val s = service ?: return
        owner.serviceCallback?.let { s.unregisterCallback(it) }
        service = null
    }

    fun setListeningForBandwidth(value: Boolean) { listeningForBandwidth = value }
}
