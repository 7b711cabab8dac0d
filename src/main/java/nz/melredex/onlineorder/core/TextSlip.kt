/*
 * Encodes a slip's blocks as ESC/POS text for printers that take text: large blocks (20 pt and
 * up) print at double size, columns are padded to the paper's character width, a rule is a line
 * of dashes, and the slip ends with a feed and a cut.
 */
package nz.melredex.onlineorder.core

object TextSlip {
    private fun scale(size: Int) = if (size >= 20) 2 else 1

    fun bytes(blocks: List<Block>, widthMm: Int): ByteArray {
        val cols = PrintWidth.columns(widthMm)
        val e = EscPos().init()
        for (b in blocks) when (b) {
            is Block.Text -> {
                val k = scale(b.size)
                e.align(b.align).bold(b.bold).size(k, k).line(b.text)
            }
            is Block.Columns -> {
                val k = scale(b.size)
                val width = cols / k
                val gap = maxOf(1, width - b.left.length - b.right.length)
                e.align(Align.LEFT).bold(b.bold).size(k, k).line(b.left + " ".repeat(gap) + b.right)
            }
            Block.Rule -> e.align(Align.LEFT).bold(false).size(1, 1).line("-".repeat(cols))
            is Block.Qr -> e.align(Align.CENTER).qr(b.data).raw(0x0A)
        }
        return e.bold(false).size(1, 1).feed(4).cut().toByteArray()
    }
}
