// Stand-in for the VPN library's profile store: profiles kept as JSON in the app's SharedPreferences.
package com.github.shadowsocks.database

import android.content.Context
import com.github.shadowsocks.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.sql.SQLException

object ProfileManager {
    private val gson = Gson()
    private val listType = object : TypeToken<ArrayList<Profile>>() {}.type
    private val prefs get() = App.app.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    @Synchronized fun getAllProfiles(): MutableList<Profile> =
        prefs.getString("profiles", null)?.let { gson.fromJson<ArrayList<Profile>>(it, listType) } ?: ArrayList()

    fun getFirstProfile(): Profile? = getAllProfiles().firstOrNull()

    @Synchronized @Throws(SQLException::class)
    fun createProfile(profile: Profile): Profile {
        save(getAllProfiles().apply { add(profile) })
        return profile
    }

    @Synchronized @Throws(SQLException::class)
    fun updateProfile(profile: Profile): Boolean {
        val all = getAllProfiles()
        val i = all.indexOfFirst { it.id == profile.id }
        if (i < 0) return false
        all[i] = profile
        save(all)
        return true
    }

    @Synchronized @Throws(SQLException::class)
    fun delAllProfiles() = save(ArrayList())

    private fun save(all: List<Profile>) {
        if (!prefs.edit().putString("profiles", gson.toJson(all, listType)).commit()) throw SQLException("profiles not written")
    }
}
