/*
 * A sealed set of printable block kinds; Text and Columns carry a size and a bold flag, and Rule
 * is a singleton.
 */
package nz.melredex.onlineorder.core

/** One thing to print — a text line, a columns row, a rule, or a QR code. */
sealed class Block {
    data class Text(val text: String, val size: Int, val bold: Boolean = false, val align: Align = Align.LEFT) : Block()
    data class Columns(val left: String, val right: String, val size: Int, val bold: Boolean = false) : Block()
    object Rule : Block() {
        override fun toString(): String = "Rule"
    }

    /** A QR code carrying [data]. */
    data class Qr(val data: String) : Block()
}
