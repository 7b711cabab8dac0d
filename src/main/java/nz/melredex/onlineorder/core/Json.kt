/*
 * A small JSON reader and writer over the value tree that P reads: String, BigDecimal for every
 * number, Boolean, List, Map<String, Any?> (keys in document order) and null.
 */
package nz.melredex.onlineorder.core

import java.math.BigDecimal

object Json {

    /** Parse one JSON value; anything but whitespace after it is an error. */
    fun parse(text: String): Any? {
        val r = Reader(text)
        // Reads one value starting at 0. For "1 2" it returns 1 with i at 1, space() moves i to 2,
        // and since 2 < 3 the call fails with "Unexpected text at 2".
        val v = r.value()
        r.space()
        if (r.i < text.length) r.fail("Unexpected text")
        return v
    }

    /** Parse text that must hold one JSON object. */
    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Map<String, Any?> =
        parse(text) as? Map<String, Any?> ?: throw IllegalArgumentException("Not a JSON object")

    fun write(v: Any?): String = StringBuilder().also { write(it, v) }.toString()

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is String -> string(sb, v)
            is Boolean -> sb.append(v)
            is BigDecimal -> sb.append(v.toPlainString())
            is Double, is Float -> {
                val d = (v as Number).toDouble()
                // NaN and infinities have no JSON form, so they are written as null.
                // BigDecimal.valueOf goes through the double's shortest text, and toPlainString
                // drops the exponent, so 1.0E10 is written as 10000000000.
                if (d.isNaN() || d.isInfinite()) sb.append("null") else sb.append(BigDecimal.valueOf(d).toPlainString())
            }
            is Number -> sb.append(v.toString())
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, x) in v) {
                    if (!first) sb.append(',')
                    first = false
                    // Keys are written through toString, so a null key is written as "null".
                    string(sb, k.toString())
                    sb.append(':')
                    write(sb, x)
                }
                sb.append('}')
            }
            is Iterable<*> -> {
                sb.append('[')
                v.forEachIndexed { n, x -> if (n > 0) sb.append(','); write(sb, x) }
                sb.append(']')
            }
            is Array<*> -> write(sb, v.asList())
            else -> string(sb, v.toString())
        }
    }

    private fun string(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
        }
        sb.append('"')
    }

    private class Reader(val s: String) {
        var i = 0

        /**
         * The message carries the position, which helps to find the bad character.
         */
        fun fail(what: String): Nothing = throw IllegalArgumentException("$what at $i")

        fun space() {
            while (i < s.length && s[i] in " \t\r\n") i++
        }

        fun value(): Any? {
            space()
            if (i >= s.length) fail("Unexpected end")
            // The first character after whitespace picks the kind of value.
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') number() else fail("Unexpected '$c'")
            }
        }

        fun word(w: String, v: Any?): Any? {
            // Only the prefix is checked: "trueish" reads as true with i at 4, and the top-level
            // parse then fails there.
            if (!s.startsWith(w, i)) fail("Unexpected text")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            space()
            // An empty object; anything else starts the key and value loop.
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                space()
                if (i >= s.length || s[i] != '"') fail("Expected a key")
                val k = string()
                space()
                if (i >= s.length || s[i] != ':') fail("Expected ':'")
                i++
                m[k] = value()
                space()
                if (i >= s.length) fail("Unexpected end")
                // i++ consumes the separator; the else branch steps back so the error position
                // points at the bad character.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> { i--; fail("Expected ',' or '}'") }
                }
            }
        }

        fun array(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            space()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                // A trailing comma, as in "[1,]", reaches value() at ']' and fails with
                // "Unexpected ']'".
                l.add(value())
                space()
                if (i >= s.length) fail("Unexpected end")
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> { i--; fail("Expected ',' or ']'") }
                }
            }
        }

        fun string(): String {
            val sb = StringBuilder()
            // Skips the opening quote, which the caller has already checked.
            i++
            while (true) {
                if (i >= s.length) fail("Unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return sb.toString()
                    c == '\\' -> {
                        if (i >= s.length) fail("Unterminated string")
                        when (val e = s[i++]) {
                            '"', '\\', '/' -> sb.append(e)
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (i + 4 > s.length) fail("Bad escape")
                                // Each escape becomes exactly one char, so a surrogate pair
                                // written as two escapes joins up again in the result.
                                sb.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail("Bad escape"))
                                i += 4
                            }
                            else -> fail("Bad escape")
                        }
                    }
                    // Raw control characters must be escaped inside strings.
                    c < ' ' -> fail("Control character in string")
                    else -> sb.append(c)
                }
            }
        }

        fun number(): BigDecimal {
            // matchAt anchors the match at i. For "01" it matches only "0", leaving "1" for the
            // caller to reject; for "1." it matches "1" and leaves the dot.
            val m = NUMBER.matchAt(s, i) ?: fail("Bad number")
            i += m.value.length
            // The exact text becomes a BigDecimal, so no precision is lost.
            return BigDecimal(m.value)
        }
    }

    /**
     * No leading '+' and no leading zeros are allowed, and a fraction needs at least one digit.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
