/*
 * Keeps the app state in a StateFlow seeded from state.json, or from a default AppState when
 * reading or parsing fails. All changes go through update, which publishes the new value and then
 * rewrites the whole file; log is one such update.
 */
package md.where.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/**
 * The app's whole state, observable, and kept as JSON in the app's files so that it survives a
 * restart. Defaults are written too: a policy's random grid secret must read back the same.
 */
class Store(ctx: Context) {
    private val file = File(ctx.filesDir, "state.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val flow = MutableStateFlow(
        runCatching { json.decodeFromString(AppState.serializer(), file.readText()) }.getOrDefault(AppState()),
    )

    val state: StateFlow<AppState> = flow
    val now: AppState get() = flow.value

    /** Atomic read-modify-write; the new state is saved before the next update runs. */
    @Synchronized
    fun update(f: (AppState) -> AppState) {
        val next = f(flow.value)
        // An unchanged result emits nothing and skips the file write.
        if (next == flow.value) return
        flow.value = next
        file.writeText(json.encodeToString(AppState.serializer(), next))
    }

    fun log(who: String, kind: String, detail: String) =
        update { it.copy(log = it.log + LogEntry(System.currentTimeMillis(), who, kind, detail)) }

    @Synchronized
    fun clear() {
        // With the file deleted, the next start also begins from defaults.
        flow.value = AppState()
        file.delete()
    }
}
