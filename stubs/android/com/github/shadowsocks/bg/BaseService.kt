// Stand-in for the VPN library's service base: VPN mode only when "serviceMode" is "vpn" (default: proxy mode).
package com.github.shadowsocks.bg

import com.github.shadowsocks.preference.DataStore

object BaseService {
    val usingVpnMode: Boolean get() = DataStore.publicStore.getString("serviceMode", "proxy") == "vpn"
}
