// Stand-in for the VPN library's service callback interface and its Stub.
package com.github.shadowsocks.aidl

interface IShadowsocksServiceCallback {
    fun stateChanged(state: Int, profileName: String?, msg: String?)
    fun trafficPersisted(profileId: Int)
    fun trafficUpdated(profileId: Int, txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long)

    abstract class Stub : IShadowsocksServiceCallback
}
