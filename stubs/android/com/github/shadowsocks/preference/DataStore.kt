// Stand-in for the VPN library's settings store: a PreferenceDataStore over the app's SharedPreferences.
package com.github.shadowsocks.preference

import android.content.Context
import android.support.v7.preference.PreferenceDataStore
import com.github.shadowsocks.App
import java.util.concurrent.CopyOnWriteArraySet

object DataStore {
    class Store(val app: App) : PreferenceDataStore() {
        private val prefs = app.getSharedPreferences("public", Context.MODE_PRIVATE)
        private val listeners = CopyOnWriteArraySet<OnPreferenceDataStoreChangeListener>()
        override fun getString(key: String?, defValue: String?): String? = prefs.getString(key, defValue)
        override fun getInt(key: String?, defValue: Int) = prefs.getInt(key, defValue)
        override fun putString(key: String?, value: String?) { prefs.edit().putString(key, value).apply(); changed(key) }
        override fun putInt(key: String?, value: Int) { prefs.edit().putInt(key, value).apply(); changed(key) }
        fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) { listeners.add(listener) }
        fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) { listeners.remove(listener) }
        private fun changed(key: String?) = listeners.forEach { it.onPreferenceDataStoreChanged(this, key) }
    }

    private var store: Store? = null
    val publicStore: Store
        @Synchronized get() = store?.takeIf { it.app === App.app } ?: Store(App.app).also { store = it }
}
