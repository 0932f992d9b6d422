package md.where.shared

import kotlinx.serialization.json.Json

/**
 * Shared JSON codec for the wire encoding. The
 * [Payload] discriminator property is `"t"`.
 */
val WireJson = Json {
    ignoreUnknownKeys = true
    // Defaults such as ttl 300 are left out, so both ends must share the same defaults.
    encodeDefaults = false
    explicitNulls = false
    classDiscriminator = "t"
}

fun Payload.encode(): ByteArray = WireJson.encodeToString(Payload.serializer(), this).encodeToByteArray()

fun decodePayload(b: ByteArray): Payload =
    WireJson.decodeFromString(Payload.serializer(), b.decodeToString())
