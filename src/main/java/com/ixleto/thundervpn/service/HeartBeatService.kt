package com.ixleto.thundervpn.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.ixleto.thundervpn.api.ServerApi
import com.ixleto.thundervpn.data.AppPrefs
import com.ixleto.thundervpn.util.HashUtils
import com.ixleto.thundervpn.util.Logger
import com.ixleto.thundervpn.util.ServiceUtils
import com.ixleto.thundervpn.util.Tokens

/**
 * Sends a signed heartbeat every minute while logged in or connected. It also restarts
 * AliveService every five seconds, pairing with that service's own watchdog.
 */
class HeartBeatService : Service() {

    companion object {
        val tag = "HeartBeatService"
        fun start(context : Context) {
            Logger.debug(tag, "start: trying to start HeartBeatService")

            // Starting a running service would only call onStartCommand again, so the check avoids
            // extra start commands.
            if (!ServiceUtils.isServiceRunning(context, HeartBeatService::class.java)) {
                val intent = Intent(context, HeartBeatService::class.java)
                context.startService(intent)
            }
        }
    }

    private var aliveThread : AliveWatchdogThread? = null
    private var heartBeatThread : HeartBeatThread? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Both threads are started on every creation, including when the system recreates the sticky
     * service.
     */
    override fun onCreate() {
        super.onCreate()
        heartBeatThread = HeartBeatThread()
        heartBeatThread!!.start()

        aliveThread = AliveWatchdogThread()
        aliveThread!!.start()
    }

    override fun onDestroy() {
        super.onDestroy()

        if (aliveThread != null) {
            aliveThread!!.interrupt()
            aliveThread = null
        }

        if (heartBeatThread != null) {
            heartBeatThread!!.interrupt()
            heartBeatThread = null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If service death let the system revive us
        return Service.START_STICKY
    }

    inner class HeartBeatThread : Thread() {
        override fun run() {
            while (true) {
                // Sleeping in finally keeps the one-minute pace whether a beat succeeds or throws.
                // A thrown exception still ends the thread once the sleep is over, and so does the
                // interrupt from onDestroy.
                try {
                    Logger.debug(tag, "HeartBeatThread >>> trying")
                    if (AppPrefs.isLoggedIn() || AppPrefs.isVpnConnected()) {
                        Logger.debug(tag, "HeartBeatThread >>> try actually")
                        val keyToken = Tokens.getKeyToken(this@HeartBeatService)

                        // A fresh nonce for every beat makes each sign different even when the key
                        // token stays the same.
                        val nonce = HashUtils.randomString(20)
                        val sign = Tokens.hashParts("android", keyToken, nonce,
                            "YOUR_SIGN_SECRET")

                        // The nonce sent here must be the same value used to build sign.
                        ServerApi.heartbeat(this@HeartBeatService, keyToken, nonce, sign)

                    }
                } finally {
                    // Wait a minute before the next heartbeat
                    try { Thread.sleep(60000) } catch (e: InterruptedException) { return }
                }
            }
        }
    }

    /**
     * Thread which checks every 5 seconds if the keep-alive service (AliveService) is running.
     * If it's not then the service is explicitly started here!
     */
    inner class AliveWatchdogThread : Thread() {
        override fun run() {
            while (true) {
                // As in HeartBeatThread, the sleep in finally sets the pace, and an exception or the
                // interrupt from onDestroy ends the loop after it.
                try {
                    // Trying to make sure the keep-alive service is running
                    if (AppPrefs.isLoggedIn() || AppPrefs.isVpnConnected()) {
                        AliveService.start(this@HeartBeatService)
                    }
                } finally {
                    try { Thread.sleep(5000) } catch (e: InterruptedException) { return }
                }
            }
        }

    }
}
