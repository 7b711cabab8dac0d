/*
 * Converts a paper width in millimetres into printer dots and text columns: dots is the clamped
 * width times 8 (80 mm gives 640), and columns is dots divided by 12 with a floor of 16 (640 gives
 * 53).
 */
package nz.melredex.onlineorder.core

/**
 * Pure printer-width helpers with no Android dependency: paper width in mm to dots and character columns.
 */
object PrintWidth {

    const val SCALE = 2.1166666f

    /** The printable dot width for a `widthMm` paper, with the width clamped to 30..120 mm. */
    fun dots(widthMm: Int): Int =
        widthMm.coerceIn(30, 120) * 8

    /** The character columns for a `widthMm` paper: dots/12, at least 16. */
    fun columns(widthMm: Int): Int = maxOf(16, dots(widthMm) / 12)
}
