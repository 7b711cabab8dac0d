package nz.melredex.onlineorder.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.max
import kotlin.math.min

/**
 * A QR code as a 1-bit [MonoImage]; null when the encoding fails.
 */
object QrImage {

    fun matrix(data: String): BitMatrix? = try {
        QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    } catch (e: Exception) {
        null
    }

    fun mono(data: String, widthMm: Int): MonoImage? {
        val m = matrix(data) ?: return null
        val dots = PrintWidth.dots(widthMm)
        val cell = max(1, min(dots, 240) / m.width) // cell size, so the code is at most 240 dots wide
        val size = m.width * cell
        val left = max(0, (dots - size) / 2)
        return MonoImage(dots, size) { x, y ->
            val mx = x - left
            if (mx in 0 until size) m[mx / cell, y / cell] else false
        }
    }
}
