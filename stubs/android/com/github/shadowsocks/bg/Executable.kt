// Stand-in for the VPN library's native-process helper; the stand-in starts no native processes.
package com.github.shadowsocks.bg

object Executable {
    fun killAll() {}
}
