/*
 * Holds a 1-bit image in packed rows. fromArgb converts each pixel to weighted gray, blends it
 * over white by its alpha and marks it black below the threshold; the constructor sets the bits
 * and isBlack reads them back.
 */
package nz.melredex.onlineorder.core

/**
 * A monochrome (1-bit) image: a set bit is ink/black, packed 8 pixels per byte with the leftmost pixel in the high
 * bit, [rowBytes] bytes per row.
 */
class MonoImage(val width: Int, val height: Int, black: (Int, Int) -> Boolean) {
    /**
     * Rows round up to whole bytes: width 10 needs 2 bytes, and the 6 padding bits stay clear.
     */
    val rowBytes: Int = (width + 7) / 8
    val packed: ByteArray = ByteArray(rowBytes * height)

    init {
        for (y in 0 until height) for (x in 0 until width) if (black(x, y)) packed[y * rowBytes + x / 8] =
            (packed[y * rowBytes + x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
    }

    fun isBlack(x: Int, y: Int): Boolean = (packed[y * rowBytes + x / 8].toInt() and (0x80 ushr (x % 8))) != 0

    companion object {
        /** Build from a row-major ARGB pixel buffer (0xAARRGGBB). */
        fun fromArgb(pixels: IntArray, width: Int, height: Int, threshold: Int = 160): MonoImage =
            MonoImage(width, height) { x, y ->
                val p = pixels[y * width + x]
                val a = (p ushr 24) and 255
                val gray = ((((p shr 16) and 255) * 299 + ((p shr 8) and 255) * 587 + (p and 255) * 114) / 1000)
                // Alpha 0 gives 255 (white); alpha 255 keeps the gray unchanged.
                val eff = (gray * a + 255 * (255 - a)) / 255 // transparent pixels count as white
                eff < threshold
            }
    }
}
