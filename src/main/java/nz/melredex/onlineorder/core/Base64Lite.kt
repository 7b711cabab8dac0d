/*
 * Decodes Base64 by shifting six-bit values into a buffer and emitting a byte whenever eight bits
 * are available.
 */
package nz.melredex.onlineorder.core

/** Decodes plain Base64 without relying on [java.util.Base64]. */
object Base64Lite {

    private const val ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun decode(s: String): ByteArray {
        val out = java.io.ByteArrayOutputStream(s.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (ch in s) {
            if (ch == '=') break
            if (ch.isWhitespace()) continue
            val value = ABC.indexOf(ch)
            if (value < 0) throw IllegalArgumentException("Not Base64")
            buffer = (buffer shl 6) or value
            bits += 6
            if (bits >= 8) {
                bits -= 8
                // Example: "TQ" gives 12 bits, writes one byte 0x4D, and the four leftover bits
                // are dropped.
                out.write((buffer shr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}
