package md.where.app

import android.app.Application
import android.os.Build
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class WhereApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Engine is set up first because the session check and the crash upload below read
        // Engine.store and Engine.api.
        Engine.init(this)
        Notifs.createChannels(this)
        installCrashCatcher()
        // If already signed in, make sure the services are up.
        if (Engine.store.now.session != null) {
            LinkService.start(this)
            // KEEP leaves an already scheduled watchdog alone, so each launch does not restart its
            // 15-minute period.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "watchdog", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(Watchdog::class.java, 15, TimeUnit.MINUTES).build(),
            )
            // Upload a crash from the previous run, if there was one.
            uploadLastCrash()
        }
    }

    /** Save uncaught crash + log to a file so we can see it next launch. */
    private fun installCrashCatcher() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // Write failures are swallowed so the handler never throws and still reaches the
                // previous one.
                val f = File(filesDir, "crash.txt")
                f.writeText("v0.1.2 ${Build.MANUFACTURER} ${Build.MODEL} SDK${Build.VERSION.SDK_INT}\n${e.stackTraceToString()}\n--- log ---\n${Dbg.dump()}")
            } catch (_: Throwable) {}
            // Handing on to the previous handler keeps the platform's normal crash handling after
            // the file is written.
            prev?.uncaughtException(t, e)
        }
    }

    private fun uploadLastCrash() {
        val f = File(filesDir, "crash.txt")
        if (!f.exists()) return
        Engine.scope.launch {
            // The file is deleted only if the upload returns without throwing, so a failed upload
            // is retried next launch.
            runCatching { Engine.api.debug("CRASH\n" + f.readText()); f.delete() }
        }
    }
}
