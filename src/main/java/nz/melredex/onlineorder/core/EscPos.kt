/*
 * Builds an ESC/POS byte stream in memory: each command appends its bytes and returns the same
 * builder so calls chain, and toByteArray returns everything written so far. Text is reduced to
 * printable ASCII, images go out as GS v 0 raster bands, and QR codes go out as a setup, store and
 * print sequence.
 */
package nz.melredex.onlineorder.core

import java.io.ByteArrayOutputStream

/** ESC/POS kitchen-ticket builder. */
class EscPos {
    private val out = ByteArrayOutputStream()
    fun raw(vararg b: Int) = also { for (x in b) out.write(x and 0xFF) }
    fun bytes(b: ByteArray) = also { out.write(b, 0, b.size) }

    fun init() = raw(0x1B, 0x40)                       // ESC @
    fun align(a: Align) = raw(0x1B, 0x61, when (a) { Align.LEFT -> 0; Align.CENTER -> 1; Align.RIGHT -> 2 })
    fun bold(on: Boolean) = raw(0x1B, 0x45, if (on) 1 else 0)
    /**
     * Width sits in the high nibble and height in the low: size(2, 3) sends 0x12, and factors
     * outside 1..8 are clamped.
     */
    fun size(width: Int, height: Int) =                 // GS ! n
        raw(0x1D, 0x21, ((width.coerceIn(1, 8) - 1) shl 4) or (height.coerceIn(1, 8) - 1))
    /**
     * Characters outside 0x20..0x7E, newlines included, become '?', which is why line appends 0x0A
     * through raw.
     */
    fun text(s: String) = also { out.write(ascii(s)) }
    fun line(s: String) = text(s).raw(0x0A)
    fun feed(lines: Int) = raw(0x1B, 0x64, lines.coerceIn(0, 255))  // ESC d
    fun cut() = raw(0x1D, 0x56, 0x42, 0x00)             // GS V 66 0 — feed + partial cut

    /** Print a host-rasterised image: GS v 0 raster bit-image, in row bands. */
    fun raster(img: MonoImage, bandRows: Int = 128) = apply {
        val xL = img.rowBytes and 0xFF; val xH = (img.rowBytes shr 8) and 0xFF
        var y = 0
        // Each band has its own header carrying its height, so 300 rows in 128-row bands go out as
        // 128, 128 and 44.
        while (y < img.height) {
            val h = minOf(bandRows, img.height - y)
            raw(0x1D, 0x76, 0x30, 0x00, xL, xH, h and 0xFF, (h shr 8) and 0xFF)
            out.write(img.packed, y * img.rowBytes, h * img.rowBytes)
            y += h
        }
    }

    fun qr(data: String) = apply {
        val d = data.toByteArray(Charsets.UTF_8)
        val d2 = if (d.size > 700) d.copyOf(700) else d
        // The length also counts the three bytes 0x31 0x50 0x30 ahead of the data; data over 700
        // bytes is cut to its first 700.
        val len = d2.size + 3
        raw(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0x00) // model 2
        raw(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6)          // size 6
        raw(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31)       // M
        raw(0x1D, 0x28, 0x6B, len and 0xFF, (len shr 8) and 0xFF, 0x31, 0x50, 0x30) // store
        bytes(d2)
        raw(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)       // print
    }

    fun toByteArray(): ByteArray = out.toByteArray()

    companion object {
        fun ascii(s: String): ByteArray = ByteArray(s.length) { i ->
            (if (s[i].code in 0x20..0x7E) s[i] else '?').code.toByte()
        }
    }
}
