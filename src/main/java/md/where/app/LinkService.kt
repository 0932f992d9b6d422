package md.where.app

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder

import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Foreground service that keeps the WebSocket link to the server alive and reconnects it
 * when it drops or when the network comes back.
 */
class LinkService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    private var connected = false
    private var ws: WebSocket? = null
    private var reconnectJob: Job? = null
    private var backoff = 2_000L
    private var netCb: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // First of all: go foreground right away after startForegroundService.
        goForeground()
        // Reconnect right when the network shows up.
        netCb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A pending backoff attempt is left alone, so a network change doesn't cut its
                // delay short.
                if (!connected && reconnectJob?.isActive != true) reconnectSoon(500)
            }
        }
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(netCb!!)
        reconnectSoon(0)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If the session is gone there's nothing to do — don't sit as a phantom foreground.
        if (Engine.store.now.session == null) { stopSelf(); return START_NOT_STICKY }
        goForeground()
        // onStartCommand can come AFTER onCreate has already started the ws — we don't tear down an
        // alive connection and don't start a second parallel one: just reconnect if there's no
        // link yet and no loop
        if (!connected && reconnectJob?.isActive != true && ws == null) reconnectSoon(0)
        return START_STICKY
    }

    private fun goForeground() {
        val n = Notifs.service(this, Engine.store.now.contacts.size, connected)
        // the location type is declared only when a location permission is actually held
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // On API 34+ special-use is always declared, plus location when either location permission
        // is held. On 29–33 location is declared only with that permission; otherwise the type is
        // 0.
        val type = if (Build.VERSION.SDK_INT >= 34) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                (if (fine) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        } else if (Build.VERSION.SDK_INT >= 29 && fine) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        else 0
        runCatching { ServiceCompat.startForeground(this, Notifs.ID_SERVICE, n, type) }
            .onFailure { e ->
                Dbg.log("startForeground failed: ${e.message}")
                // If the combined type is rejected on API 34+, foreground is entered with
                // special-use alone.
                if (Build.VERSION.SDK_INT >= 34) {
                    // retry with the special-use type only
                    runCatching { ServiceCompat.startForeground(this, Notifs.ID_SERVICE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE) }
                }
            }
    }

    /** WebSocket with the link; on loss it is reopened with exponential backoff. */
    internal fun connect() {
        // Without a session token, connect returns without scheduling a retry, which ends the
        // reconnect loop.
        val token = Engine.store.now.session?.token ?: return
        // ws is cleared before cancel() so the failure callback that cancel triggers fails the
        // identity check and never calls lost(). This keeps a replaced socket from starting a new
        // reconnect.
        ws?.let { ws = null; it.cancel() } // kill the previous one so its stale callbacks don't kick a new connection
        val url = Engine.api.base.replace("https://", "wss://") + "/v1/ws"
        val req = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
        // callbacks of replaced sockets are ignored by comparing them against the current ws
        val s = Engine.api.http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (webSocket !== ws) return // link already replaced
                // refresh() redraws the notification so it shows the connected state.
                connected = true; backoff = 2_000; Dbg.log("ws connected"); refresh()
                Engine.scope.launch { runCatching { Engine.sync(); Engine.pull() }.onFailure { Dbg.log("sync after connect: ${it.message}") } }
            }
            override fun onMessage(webSocket: WebSocket, text: String) = Engine.onWsText(text)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // The close handshake is answered before the identity check, so replaced sockets
                // also finish closing.
                webSocket.close(1000, null)
                if (webSocket !== ws) return // already replaced
                // Close code 4401 marks the link down but schedules no reconnect, so the loop stops
                // until something else calls reconnectSoon or connect.
                if (code == 4401) { Dbg.log("ws unauthorized"); connected = false; refresh() } else lost("closing $code") // unauthorized = don't reconnect
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (webSocket === ws) lost("failure ${t.javaClass.simpleName}: ${t.message}")
            }
        })
        ws = s
    }

    private fun lost(why: String) {
        if (connected) Dbg.log("ws lost: $why")
        connected = false
        refresh()
        reconnectSoon(backoff)
        // Delays run 2s, 4s, 8s, 16s, 32s, then stay at 60s. onOpen resets the delay to 2s.
        backoff = (backoff * 2).coerceAtMost(60_000)
    }

    @Synchronized
    private fun reconnectSoon(ms: Long) {
        // Only one pending attempt exists at a time, even when the network callback and a socket
        // failure schedule at once. A new schedule replaces the earlier one instead of running
        // alongside it.
        reconnectJob?.cancel()
        reconnectJob = Engine.scope.launch { delay(ms); connect() }
    }

    private fun refresh() = Notifs.show(this, Notifs.ID_SERVICE, Notifs.service(this, Engine.store.now.contacts.size, connected))

    override fun onDestroy() {
        instance = null
        reconnectJob?.cancel()
        // ws is cleared before close() so the closing callbacks fail the identity check and never
        // call lost(), which would reconnect and redraw the notification after the service is gone.
        ws?.let { ws = null; it.close(1000, null) }
        netCb?.let { runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }
        super.onDestroy()
    }

    companion object {
        @Volatile private var instance: LinkService? = null
        /**
         * Reports false whenever no service instance exists.
         */
        val isConnected: Boolean get() = instance?.connected == true

        fun start(ctx: Context) {
            if (Engine.store.now.session == null) return // session is gone — nothing to raise
            // Failures of startForegroundService are caught here and logged.
            runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, LinkService::class.java)) }
                .onFailure { Dbg.log("can't start service: ${it.message}") }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, LinkService::class.java))
        }

        fun refreshNotification(ctx: Context) {
            instance?.refresh()
        }

        /** Re-enters foreground with the type matching the current permissions, or starts the service. */
        fun regrant(ctx: Context) {
            // With no running instance, start() creates one, and its onCreate enters foreground.
            instance?.goForeground() ?: start(ctx)
        }
    }
}
