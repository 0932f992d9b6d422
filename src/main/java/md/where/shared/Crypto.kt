/*
 * Makes device key pairs and seals and opens messages addressed to one device. Sealing signs a
 * 40-byte header and the payload with the sender's Ed25519 key, then encrypts them under an AES
 * key agreed with the recipient through a fresh ephemeral X25519 key. Opening reverses this and
 * returns the parsed contents together with a function that checks the signature. The caller can
 * look up the sender's signing key from the sender id first. Both sides rebuild the same signed
 * bytes and the same key input, so the byte offsets here must stay in step between seal and open.
 */
package md.where.shared

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Device keys and sealed messages. Pure, no platform deps.
 *
 * A sealed blob is: ephemeral X25519 public key (32) | AES-GCM nonce (12) | ciphertext.
 * The AES key is HMAC(X25519(ephemeral, recipient), ephemeral | recipient key); the recipient's
 * device id is the associated data. Inside: sender id (16) | timestamp (8) | msgId (16) |
 * Ed25519 signature (64) over recipient id, sender id, timestamp, msgId and payload | payload.
 */
object Crypto {
    /**
     * One generator shared by key generation, nonces, message ids and ephemeral keys.
     */
    private val rng = SecureRandom()

    /** Raw 32-byte keys: X25519 for encryption, Ed25519 for signing. */
    class DeviceKeys(val encPub: ByteArray, val encPriv: ByteArray, val sigPub: ByteArray, val sigPriv: ByteArray)

    class Opened(val sender: UUID, val timestamp: Long, val msgId: String, val payload: ByteArray)

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
    fun random(n: Int): ByteArray = ByteArray(n).also { rng.nextBytes(it) }

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    fun newDeviceKeys(): DeviceKeys {
        val enc = X25519PrivateKeyParameters(rng)
        val sig = Ed25519PrivateKeyParameters(rng)
        return DeviceKeys(enc.generatePublicKey().encoded, enc.encoded, sig.generatePublicKey().encoded, sig.encoded)
    }

    fun seal(plain: ByteArray, senderDeviceId: UUID, sigPriv: ByteArray, recipientDeviceId: UUID, recipientEncPub: ByteArray): ByteArray {
        // 16 bytes sender id, 8 bytes big-endian timestamp in milliseconds, 16 random bytes of
        // message id: 40 in all.
        val head = ByteBuffer.allocate(40).put(uuid(senderDeviceId)).putLong(System.currentTimeMillis()).put(random(16)).array()
        val signer = Ed25519Signer().apply { init(true, Ed25519PrivateKeyParameters(sigPriv, 0)) }
        // The recipient id is signed but not stored inside, so a signature only holds for the
        // device the blob was sealed to.
        val signed = uuid(recipientDeviceId) + head + plain
        signer.update(signed, 0, signed.size)
        // A new ephemeral key for every message, so no two messages share an AES key.
        val eph = X25519PrivateKeyParameters(rng)
        val ephPub = eph.generatePublicKey().encoded
        val nonce = random(12)
        // The sender's side of the agreement: ephemeral private key with the recipient's public
        // key.
        val ct = aes(Cipher.ENCRYPT_MODE, key(eph, recipientEncPub, ephPub, recipientEncPub), nonce, recipientDeviceId,
            head + signer.generateSignature() + plain)
        // Size is 32 + 12 + (40 + 64 + payload + 16-byte GCM tag); a 10-byte payload gives 174
        // bytes.
        return ephPub + nonce + ct
    }

    /** Opens a blob sealed to this device; throws when it isn't. The function verifies the signer. */
    fun open(blob: ByteArray, myDeviceId: UUID, encPriv: ByteArray, encPub: ByteArray): Pair<Opened, (ByteArray) -> Boolean> {
        val ephPub = blob.copyOfRange(0, 32)
        // The recipient's side: its own private key with the ephemeral public key gives the same
        // shared secret. The HMAC input, ephemeral key then own public key, must match the
        // sender's, or GCM authentication fails and doFinal throws.
        val inner = aes(Cipher.DECRYPT_MODE, key(X25519PrivateKeyParameters(encPriv, 0), ephPub, ephPub, encPub),
            blob.copyOfRange(32, 44), myDeviceId, blob.copyOfRange(44, blob.size))
        val buf = ByteBuffer.wrap(inner)
        // Three big-endian longs give sender id halves and timestamp; bytes 24 to 40 are the
        // message id, whose 16 bytes encode to a 24-character base64 string; the payload starts
        // after the 64-byte signature at 104.
        val opened = Opened(UUID(buf.long, buf.long), buf.long, b64(inner.copyOfRange(24, 40)), inner.copyOfRange(104, inner.size))
        // Rebuilt exactly as seal built it: recipient id, 40-byte header, payload.
        val signed = uuid(myDeviceId) + inner.copyOfRange(0, 40) + opened.payload
        val sig = inner.copyOfRange(40, 104)
        // A malformed public key makes the check return false instead of throwing.
        return opened to { sigPub: ByteArray ->
            runCatching {
                Ed25519Signer().run {
                    init(false, Ed25519PublicKeyParameters(sigPub, 0)); update(signed, 0, signed.size); verifySignature(sig)
                }
            }.getOrDefault(false)
        }
    }

    /**
     * Big-endian 16 bytes, the same order UUID(long, long) reads back in open.
     */
    private fun uuid(u: UUID): ByteArray =
        ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array()

    private fun key(priv: X25519PrivateKeyParameters, peerPub: ByteArray, ephPub: ByteArray, recipientEncPub: ByteArray): ByteArray {
        val shared = ByteArray(32)
        X25519Agreement().apply { init(priv) }.calculateAgreement(X25519PublicKeyParameters(peerPub, 0), shared, 0)
        // HMAC-SHA256 gives 32 bytes, so AES runs with a 256-bit key.
        return hmacSha256(shared, ephPub + recipientEncPub)
    }

    private fun aes(mode: Int, key: ByteArray, nonce: ByteArray, recipient: UUID, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            // 128-bit tag; decryption throws on any change to nonce, data or associated data.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // The recipient id as associated data makes a blob fail to decrypt under a different
            // device id.
            updateAAD(uuid(recipient))
            doFinal(data)
        }
}
