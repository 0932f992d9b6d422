/*
 * Checks how Api turns HTTP failures into ApiFailure codes and messages, and when it calls its
 * signed-out callback. The responses queued on MockWebServer are used in order by the calls that
 * follow.
 */
package md.where.app

import kotlinx.coroutines.runBlocking
import md.where.shared.LoginReq
import md.where.shared.NewDevice
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private fun failure(call: suspend () -> Unit) = runCatching { runBlocking { call() } }.exceptionOrNull() as ApiFailure
    /**
     * The server property is set only while Api is built and then restored, so a value set by
     * other tests is kept.
     */
    private fun api(base: String, signedOut: () -> Unit = {}): Api {
        val before = System.getProperty("where.server")
        System.setProperty("where.server", base)
        return Api({ "token" }, signedOut).also { if (before == null) System.clearProperty("where.server") else System.setProperty("where.server", before) }
    }

    @Test
    fun errorsMapToCodeAndMessageAndA401OutsideAuthSignsOut() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse.Builder().code(500).body("oops").build())
            server.enqueue(MockResponse.Builder().code(401).body("{\"error\":\"Signed out.\"}").build())
            server.enqueue(MockResponse.Builder().code(401).body("{\"error\":\"Wrong password.\"}").build())
            server.start()
            var signedOut = 0
            val api = api(server.url("/").toString().trimEnd('/')) { signedOut++ }
            failure { api.me() }.let { assertEquals(500, it.code); assertEquals("Server error (500)", it.message) }
            failure { api.contacts() }.let { assertEquals(401, it.code); assertEquals("Signed out.", it.message) }
            // A 401 on an ordinary call triggers the callback once.
            assertEquals(1, signedOut)
            failure { api.login(LoginReq("a@b.c", "x", NewDevice("n", "android", "", ""))) }.let { assertEquals("Wrong password.", it.message) }
            // A 401 from login reports the server's message but does not sign out.
            assertEquals(1, signedOut)
        }
        // Nothing listens on port 9, so the connection fails and the code is 0.
        failure { api("http://127.0.0.1:9").me() }.let {
            assertEquals(0, it.code); assertEquals("Can't reach the server. Check your connection.", it.message)
        }
    }
}
