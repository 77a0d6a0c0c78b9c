// Stand-in for the VPN library's service interface (in-process, no binder).
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    val state: Int
    fun registerCallback(cb: IShadowsocksServiceCallback)
    fun unregisterCallback(cb: IShadowsocksServiceCallback)
}
