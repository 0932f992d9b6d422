package md.where.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.BatteryManager
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import md.where.shared.Fix

/** Best-effort one-shot location: prefer a fresh, accurate read, but always try to get *some* fix.
 *  1. High-accuracy current (GPS), waiting up to 25s.
 *  2. Balanced current (cell+wifi), waiting up to 10s.
 *  3. Last known, if the provider has one; else null. */
object Locator {

    /**
     * Each step runs only when the one before yields null, so the worst case waits about 39s (27s,
     * then 12s) before trying the last known location.
     */
    suspend fun fix(ctx: Context): Fix? {
        val client = LocationServices.getFusedLocationProviderClient(ctx)

        // High accuracy first; a fix within 40m is labelled as GPS.
        fixCurrent(client, Priority.PRIORITY_HIGH_ACCURACY, 25_000)?.let {
            return toFix(it, if (it.accuracy <= 40f) "gps" else "fused")
        }
        // Fast WiFi/cell-only read + last-ditch known fix.
        fixCurrent(client, Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10_000)?.let {
            return toFix(it, "network")
        }
        // A failed call is treated like an absent location, so this step never throws.
        runCatching { client.lastLocation.await() }.getOrNull()?.let { return toFix(it, "last known") }
        currentCoroutineContext().ensureActive() // a cancelled caller stays cancelled, not fix-less
        return null
    }

    private suspend fun fixCurrent(
        client: FusedLocationProviderClient,
        priority: Int, ms: Long,
    ): Location? {
        val cts = CancellationTokenSource()
        // Any failure in the request but the caller's cancellation returns null, which sends the
        // caller on to its next fallback.
        return try {
            // Cached locations up to 20s old are accepted — durationMillis is the max wait.
            val wait = ms + 2_000L // also bound the await in case the provider never calls back
            val loc = withTimeoutOrNull(wait) {
                client.getCurrentLocation(
                    CurrentLocationRequest.Builder()
                        .setPriority(priority)
                        .setMaxUpdateAgeMillis(20_000)
                        .setDurationMillis(ms)
                        .build(),
                    cts.token,
                ).await()
            }
            // Cancelling the token ends a request still pending after the timeout.
            if (loc == null) cts.cancel()
            loc
        } catch (_: Throwable) {
            // A cancelled caller ends the request and stays cancelled instead of getting null.
            cts.cancel(); currentCoroutineContext().ensureActive(); null
        }
    }

    private fun toFix(loc: Location, src: String) =
        Fix(loc.latitude, loc.longitude, loc.accuracy, src, loc.time)

    /** Battery percent (0..100), or null. */
    fun battery(ctx: Context): Int? {
        val bm = ctx.getSystemService(BatteryManager::class.java)
        val p = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        if (p in 0..100) return p
        // With a null receiver this only reads the sticky battery broadcast.
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val lvl = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Integer division, so level 45 of scale 200 gives 22.
        return if (lvl >= 0 && scale > 0) (lvl * 100 / scale) else null
    }
}
