package com.ixleto.thundervpn.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import java.util.UUID

object DeviceInfo {

    /** A random id made once for this install and kept in its preferences. */
    fun getIdentifier(context: Context): String {
        val prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE)
        return prefs.getString("identifier", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("identifier", it).apply() }
    }

    /** The phone's device id where the phone-state permission gives it, else the install id. */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getDeviceId(context: Context): String {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                telephony.deviceId?.let { return it }
            } catch (e: SecurityException) {
                // newer systems keep the device id from ordinary apps
            }
        }
        return getIdentifier(context)
    }
}
