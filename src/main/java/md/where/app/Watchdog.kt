/*
 * This periodic worker does nothing while signed out; otherwise it starts LinkService and pulls
 * once. A failed pull is logged but still reported as success, so WorkManager does not retry the
 * work.
 */
package md.where.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking

/** Periodic work that keeps the link up while signed in and pulls what is waiting. */
class Watchdog(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        if (Engine.store.now.session == null) return Result.success()
        LinkService.start(applicationContext)
        runCatching { runBlocking { Engine.pull() } }.onFailure { Dbg.log("watchdog pull: ${it.message}") }
        return Result.success()
    }
}
