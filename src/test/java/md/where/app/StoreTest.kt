/*
 * Checks that Store keeps every update when eight threads each log 50 entries at once, 400 in
 * total. A new Store for the same app must load equal state. After clear, a new Store must start
 * from AppState() and state.json must be gone.
 */
package md.where.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @Test
    fun stateSurvivesANewStoreUpdatesAreAtomicAndClearLeavesNothing() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val store = Store(app)
        store.update { it.copy(settings = Settings(askTimeoutMin = 7), policies = mapOf("bob" to ContactPolicy())) }
        (1..8).map { t -> thread { repeat(50) { store.log("bob", "k", "$t") } } }.forEach { it.join() }
        assertEquals(400, store.now.log.size)
        assertEquals(store.now, Store(app).now)
        store.clear()
        assertEquals(AppState(), Store(app).now)
        assertFalse(File(app.filesDir, "state.json").exists())
    }
}
