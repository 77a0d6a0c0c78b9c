// Stand-in for the VPN library's server profile (plain fields; Gson-storable).
package com.github.shadowsocks.database

class Profile {
    var id = 0
    var name: String? = null
    var host: String? = null
    var remotePort = 0
    var password: String? = null
    var method: String? = null
    /**
     * route starts null here; the library's Profile defaults it to "all".
     */
    var route: String? = null
    var remoteDns: String? = null
    var proxyApps = false
    var bypass = false
    var udpdns = false
    var ipv6 = false
    var individual: String? = null
    var tx = 0L
    var rx = 0L
    var userOrder = 0L
    var plugin: String? = null
    var node: String? = null
    var ip: String? = null
    var domain: String? = null
    var status: String? = null
    var statusEn: String? = null
    var online: String? = null
    var info: String? = null
}
