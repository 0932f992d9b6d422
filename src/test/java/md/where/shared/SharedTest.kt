/*
 * Tests the shared crypto and the location grid. A sealed blob must open only with the recipient's
 * id and keys. It must carry the sender, a current timestamp and a fresh msgId, verify only with
 * the sender's signing key, and fail to open after any changed byte. Grid.snap must stay within
 * its precision and depend only on the position, the precision and the secret's bytes.
 */
package md.where.shared

import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the rest: a plain-JVM test first would leave Android classes failed to load for them.
@RunWith(RobolectricTestRunner::class)
class SharedTest {
    @Test
    fun sealedBlobOpensOnlyForItsRecipientAndVerifiesOnlyItsSender() {
        val (ann, bob, eve) = List(3) { Crypto.newDeviceKeys() }
        val annId = UUID.randomUUID()
        val bobId = UUID.randomUUID()
        val blob = Crypto.seal("hi".encodeToByteArray(), annId, ann.sigPriv, bobId, bob.encPub)
        val (opened, verify) = Crypto.open(blob, bobId, bob.encPriv, bob.encPub)
        assertEquals("hi", opened.payload.decodeToString())
        assertEquals(annId, opened.sender)
        assertTrue(System.currentTimeMillis() - opened.timestamp in 0..5_000)
        assertTrue(verify(ann.sigPub))
        assertFalse(verify(eve.sigPub))
        val again = Crypto.seal("hi".encodeToByteArray(), annId, ann.sigPriv, bobId, bob.encPub)
        assertNotEquals(opened.msgId, Crypto.open(again, bobId, bob.encPriv, bob.encPub).first.msgId)
        // Signed with Eve's key, the blob still opens, but verifying it against Ann's key must
        // fail.
        assertFalse(Crypto.open(Crypto.seal(byteArrayOf(1), annId, eve.sigPriv, bobId, bob.encPub), bobId, bob.encPriv, bob.encPub).second(ann.sigPub))
        val fails = { b: ByteArray, id: UUID, k: Crypto.DeviceKeys -> runCatching { Crypto.open(b, id, k.encPriv, k.encPub) }.isFailure }
        assertTrue(fails(blob, UUID.randomUUID(), bob))
        assertTrue(fails(blob, bobId, eve))
        // Bumps every fifth byte in turn; each altered copy must fail to open.
        for (i in blob.indices step 5) assertTrue(fails(blob.copyOf().also { it[i] = (it[i] + 1).toByte() }, bobId, bob))
    }

    @Test
    fun gridSnapStaysWithinThePrecisionAndFollowsTheSecret() {
        val secret = Crypto.random(32)
        val rnd = Random(7)
        repeat(300) {
            val lat = rnd.nextDouble(-70.0, 70.0)
            val lon = rnd.nextDouble(-180.0, 180.0)
            val r = Precision.PRESETS.drop(1).random(rnd)
            val s = Grid.snap(lat, lon, r, secret)
            val m = 111_320.0
            // A flat-earth estimate at 111,320 m per degree, with longitude scaled by the cosine
            // of latitude. For example, 0.01° of latitude off counts as about 1113 m.
            val off = hypot((s.lat - lat) * m, (s.lon - lon) * m * cos(s.lat * PI / 180))
            // A tiny relative tolerance absorbs floating-point rounding at the edge of the radius.
            assertTrue("$lat,$lon at $r is $off m off", off <= r * (1 + 1e-9))
            // A copy of the secret gives the same snap, so the result depends on its bytes, not on
            // the array instance.
            assertEquals(s, Grid.snap(lat, lon, r, secret.copyOf()))
        }
        assertNotEquals(Grid.snap(47.0, 28.8, 1000, secret), Grid.snap(47.0, 28.8, 1000, Crypto.random(32)))
        // Precision 0 returns the position unchanged.
        assertEquals(Grid.Snapped(47.0, 28.8, 0), Grid.snap(47.0, 28.8, 0, secret))
    }
}
