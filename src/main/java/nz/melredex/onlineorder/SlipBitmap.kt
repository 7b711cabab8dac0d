/*
 * Turns a list of slip blocks into one white ARGB bitmap whose width comes from PrintWidth.dots.
 * The first pass measures each block and records an Item with its height and a drawing closure.
 * The second pass sums the heights, allocates the bitmap and runs the closures top to bottom at a
 * running y offset. Text and column blocks wrap through StaticLayout, QR blocks are painted module
 * by module, and other block types add nothing.
 */
package nz.melredex.onlineorder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil
import nz.melredex.onlineorder.core.Align
import nz.melredex.onlineorder.core.Block
import nz.melredex.onlineorder.core.PrintWidth
import nz.melredex.onlineorder.core.QrImage

/**
 * Renders a slip's [Block]s to a Bitmap at the printer's dot width.
 * Text, word-wrapped Columns, real QR codes and a dashed rule are drawn here.
 */
object SlipBitmap {

    /** Scale from layout units to printer dots. */
    private const val FONT_SCALE = PrintWidth.SCALE

    /** TextPaint carrying every layout's style, ink black. */
    private fun paint(size: Int, bold: Boolean): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = size * FONT_SCALE
        typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /** One wrapped text run on the printer width. */
    private fun layout(text: String, p: TextPaint, width: Int, align: Layout.Alignment): StaticLayout =
        StaticLayout.Builder.obtain(text, 0, text.length, p, maxOf(1, width))
            .setAlignment(align)
            .setIncludePad(false)
            .build()

    /** Draws [blocks] onto a white bitmap exactly as wide as [widthMm] thermal-printable dots. */
    fun render(blocks: List<Block>, widthMm: Int): Bitmap {
        val width = PrintWidth.dots(widthMm)
        // ceil(2.1166666) gives 3 dots, so each text, column or QR item grows by 6 dots.
        val gap = ceil(1 * FONT_SCALE).toInt() // vertical margin above and below each item
        val items = ArrayList<Item>()
        for (b in blocks) when (b) {
            is Block.Text -> {
                val align = when (b.align) {
                    Align.CENTER -> Layout.Alignment.ALIGN_CENTER
                    Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                    else -> Layout.Alignment.ALIGN_NORMAL
                }
                val l = layout(b.text, paint(b.size, b.bold), width, align)
                // The item is the wrapped text height plus a gap above and below, and drawing
                // shifts down by one gap so the text sits inside that band.
                items.add(Item(l.height + gap * 2) { c, top ->
                    c.save(); c.translate(0f, (top + gap).toFloat()); l.draw(c); c.restore()
                })
            }
            is Block.Columns -> {
                val p = paint(b.size, b.bold)
                // Right column gets only the room it needs; left takes the rest and wraps.
                val rightW = ceil(p.measureText(b.right).toDouble()).toInt()
                // ceil(8 × 2.1166666) = 17 dots kept between the two columns.
                val gapPx = ceil(8 * FONT_SCALE).toInt()
                // The left column never drops below a third of the width. For example, with width
                // 500 and right text 80 dots, 500 − 80 − 17 = 403, so the left column gets 403.
                // With very wide right text the one-third floor wins and the right column wraps
                // instead.
                val leftW = maxOf(width / 3, width - rightW - gapPx)
                val left = layout(b.left, p, leftW, Layout.Alignment.ALIGN_NORMAL)
                // The right layout takes all the width after leftW, so the 17-dot gap becomes
                // leading space inside it, and opposite alignment pushes the text to the right
                // edge.
                val right = layout(b.right, p, maxOf(1, width - leftW), Layout.Alignment.ALIGN_OPPOSITE)
                val rowH = maxOf(left.height, right.height)
                items.add(Item(rowH + gap * 2) { c, top ->
                    c.save(); c.translate(0f, (gap + top).toFloat()); left.draw(c); c.restore()
                    // The right layout starts at x = leftW.
                    c.save(); c.translate(leftW.toFloat(), (top + gap).toFloat()); right.draw(c); c.restore()
                })
            }
            is Block.Qr -> {
                // Fit the matrix to a 240-dot square, then snap to whole dots per module.
                val target = minOf(width, 240)
                val matrix = QrImage.matrix(b.data)
                // A null matrix adds no item, so that block takes no space.
                if (matrix != null) {
                    // Integer division picks whole dots per module, at least 1. For example,
                    // target 240 with a 29-module matrix gives 8, a 232-dot square.
                    val scale = maxOf(1, target / matrix.width)
                    val px = matrix.width * scale
                    // x0 centres the square horizontally.
                    val x0 = (width - px) / 2
                    items.add(Item(px + gap * 2) { c, top ->
                        val ink = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL }
                        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                            if (matrix.get(x, y)) {
                                c.drawRect(
                                    (x0 + x * scale).toFloat(), (top + gap + y * scale).toFloat(),
                                    (x0 + (x + 1) * scale).toFloat(), (top + gap + (y + 1) * scale).toFloat(), ink
                                )
                            }
                        }
                    })
                }
            }
            Block.Rule -> {
                // Rule items add no gap: the height is ceil(9 × 2.1166666) = 20 dots, and the line
                // is drawn at its vertical middle.
                val h = ceil(9 * FONT_SCALE).toInt()
                items.add(Item(h) { c, top ->
                    val ink = Paint().apply {
                        color = Color.BLACK; strokeWidth = maxOf(2f, FONT_SCALE); style = Paint.Style.STROKE
                        // The dashes are about 8.5 dots on and 6.35 off, and the stroke is at
                        // least 2 dots wide.
                        pathEffect = DashPathEffect(floatArrayOf(4 * FONT_SCALE, 3 * FONT_SCALE), 0f)
                    }
                    val y = top + h / 2f
                    c.drawLine(0f, y, width.toFloat(), y, ink)
                })
            }
            else -> {}
        }
        val height = items.sumOf { it.height }
        // Eight blank rows are added below the last item.
        val bmp = Bitmap.createBitmap(width, maxOf(1, height + 8), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // A new ARGB bitmap starts transparent, so it is filled white before anything is drawn.
        canvas.drawColor(Color.WHITE)
        var y = 0
        // Each item's top is the sum of all earlier item heights.
        for (it in items) { it.draw(canvas, y); y += it.height }
        return bmp
    }

    /**
     * Pairs a measured height with a closure that draws the item given the canvas and its top y,
     * so the total height is known before the bitmap is created.
     */
    private class Item(val height: Int, val draw: (Canvas, Int) -> Unit)
}
