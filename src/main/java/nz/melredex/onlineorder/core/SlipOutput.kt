package nz.melredex.onlineorder.core

import java.io.IOException
import kotlin.jvm.Throws

/** Where a slip is printed. */
interface SlipOutput {
    @Throws(IOException::class, InterruptedException::class, PrinterUnreachableException::class)
    fun print(station: Station, blocks: List<Block>)
}
