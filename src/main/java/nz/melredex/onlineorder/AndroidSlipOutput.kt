/*
 * Implements SlipOutput for this device, sending a station's blocks down one of three paths.
 * Screen stations get a rendered bitmap shown through TestPrints. Image stations get the bitmap
 * reduced to a mono image and encoded by ImageSlip, and all other stations get TextSlip bytes.
 * Both byte paths end in PrinterLink.send. A partial wake lock spans the whole call, and each
 * bitmap is recycled in a finally block once it has been used.
 */
package nz.melredex.onlineorder

import android.content.Context
import android.os.PowerManager
import java.io.IOException
import nz.melredex.onlineorder.core.Block
import nz.melredex.onlineorder.core.ImageSlip
import nz.melredex.onlineorder.core.MonoImage
import nz.melredex.onlineorder.core.PrinterUnreachableException
import nz.melredex.onlineorder.core.SlipOutput
import nz.melredex.onlineorder.core.Station
import nz.melredex.onlineorder.core.TextSlip

/**
 * The Android [SlipOutput]: given the core blocks for a station, this renders, sends, or
 * screen-tests them, holding a wake lock meanwhile.
 */
class AndroidSlipOutput(private val ctx: Context) : SlipOutput {

    @Throws(IOException::class, InterruptedException::class, PrinterUnreachableException::class)
    override fun print(station: Station, blocks: List<Block>) {
        // Hold the device awake for the whole render + send.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OnlineOrder:print")
        // The 60-second timeout lets the lock lapse on its own if rendering or sending runs
        // longer. The finally block therefore checks isHeld before releasing.
        wake.acquire(60_000)
        try {
            if (station.isScreen) {
                // Screen stations: draw the same slip bitmap and show it for testing.
                val bmp = SlipBitmap.render(blocks, station.widthMm)
                try { TestPrints.slip(ctx, station, bmp) } finally { bmp.recycle() }
                return
            }
            // Either draw the slip as an image and send that, or send it as text.
            val out = if (station.textAsImage) imageBytes(blocks, station.widthMm)
                      else TextSlip.bytes(blocks, station.widthMm)
            PrinterLink.send(ctx, station, out)
        } finally {
            if (wake.isHeld) wake.release()
        }
    }

    /** Render to a black-and-white pixel slip and encode it for the printer. */
    private fun imageBytes(blocks: List<Block>, widthMm: Int): ByteArray {
        val bmp = SlipBitmap.render(blocks, widthMm)
        try {
            // Allocates one int per pixel, read row by row with the stride equal to the width. A
            // 576 by 800 slip, for example, needs 460,800 ints.
            val argb = IntArray(bmp.width * bmp.height)
            bmp.getPixels(argb, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            return ImageSlip.bytes(MonoImage.fromArgb(argb, bmp.width, bmp.height))
        } finally { bmp.recycle() }
    }
}
