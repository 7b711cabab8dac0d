/*
 * Encodes a slip drawn as a mono image for printers that take raster images.
 */
package nz.melredex.onlineorder.core

object ImageSlip {
    fun bytes(img: MonoImage): ByteArray =
        EscPos().init().align(Align.CENTER).raster(img).feed(4).cut().toByteArray()
}
