/*
 * One fixed ISO-8601 form in UTC with milliseconds, so that stored times compare and sort as text.
 */
package nz.melredex.onlineorder.core

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Iso {
    private fun form() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }

    fun format(d: Date): String = form().format(d)

    /** The time in [s], or null when it is blank or not in this form. */
    fun parse(s: String?): Date? {
        if (s.isNullOrBlank()) return null
        val pos = ParsePosition(0)
        val d = form().parse(s.trim(), pos)
        return if (d != null && pos.index == s.trim().length) d else null
    }
}
