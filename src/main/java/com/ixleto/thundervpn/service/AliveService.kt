package com.ixleto.thundervpn.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import com.ixleto.thundervpn.data.AppPrefs
import com.ixleto.thundervpn.util.ServiceUtils

/**
 * While logged in or connected, this service restarts HeartBeatService every five seconds, and
 * HeartBeatService restarts this one in turn, so each revives the other.
 */
class AliveService : Service() {

    companion object {
        fun start(context: Context) {
            // Starting a running service would only call onStartCommand again, so the check avoids
            // extra start commands.
            if (!ServiceUtils.isServiceRunning(context, AliveService::class.java)) {
                val intent = Intent(context, AliveService::class.java)
                context.startService(intent)
            }
        }
    }

    private var keepAliveThread: KeepAliveThread? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        keepAliveThread = KeepAliveThread()

        // Start the infinite loop
        keepAliveThread!!.start()
    }

    override fun onDestroy() {
        super.onDestroy()

        if (keepAliveThread != null) {
            keepAliveThread!!.interrupt()
            keepAliveThread = null
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If service death let the system revive us
        return Service.START_STICKY
    }

    /**
     * Thread which checks every 5 seconds if the heartbeat service (HeartBeatService) is running.
     * If it's not then the service is explicitly started here!
     */
    inner class KeepAliveThread : Thread() {
        override fun run() {
            while (true) {
                // Sleeping in finally keeps the five-second pace even if a check throws. The
                // exception still ends the loop once the sleep is over, and so does the interrupt
                // from onDestroy.
                try {
                    // Trying to make sure the HeartBeat service is running
                    if (AppPrefs.isLoggedIn() || AppPrefs.isVpnConnected()) {
                        HeartBeatService.start(this@AliveService)
                    }
                } finally {
                    try { Thread.sleep(5000) } catch (e: InterruptedException) { return }
                }
            }
        }
    }

}
