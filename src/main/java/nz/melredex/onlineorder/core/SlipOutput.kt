package nz.melredex.onlineorder.core

import java.io.IOException
import kotlin.jvm.Throws

/** Ausgabeziel eines Slips. */
interface SlipOutput {
    @Throws(IOException::class, InterruptedException::class, PrinterUnreachableException::class)
    fun print(station: Station, blocks: List<Block>)
}
