// Stand-in for the VPN library's data-store change listener.
package com.github.shadowsocks.preference

import android.support.v7.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String?)
}
