/*
 * Reads loosely typed values out of parsed JSON maps without throwing: a null map or missing key
 * falls back to "", zero, null or an empty list. text is the shared string form that s, the
 * fallback in n and raw build on, and qty and money format decimals for output.
 */
package nz.melredex.onlineorder.core

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Tolerant typed readers over the parsed JSON object tree.
 * Values are: String, Number(BigDecimal/Int/Long/Double), Boolean, lists and Map<String, Any?>, with null
 * for JSON null.
 */
object P {

    /** Text of a value: "" for null, plain digits for a BigDecimal, "True"/"False" for a boolean. */
    fun text(v: Any?): String = when (v) {
        // Because of this, s on a missing key and s on a JSON null both read "".
        null -> ""
        is String -> v
        is BigDecimal -> v.toPlainString()
        is Boolean -> if (v) "True" else "False"
        else -> v.toString()
    }

    /** Text of the value at [k], or "" when absent. */
    fun s(d: Map<String, Any?>?, k: String): String = text(d?.get(k))

    /** The value at [k] as a decimal; other values are parsed from their trimmed text, else 0. */
    fun n(d: Map<String, Any?>?, k: String): BigDecimal {
        val v = d?.get(k)
        // Numeric types convert directly; other values parse from trimmed text, so " 3 " gives 3
        // and "abc" gives 0. Infinite or NaN doubles give 0 because BigDecimal cannot hold them.
        return when (v) {
            is BigDecimal -> v
            is Int -> BigDecimal(v)
            is Long -> BigDecimal(v)
            is Double -> if (v.isInfinite() || v.isNaN()) BigDecimal.ZERO else BigDecimal.valueOf(v)
            else -> s(d, k).trim().toBigDecimalOrNull() ?: BigDecimal.ZERO
        }
    }

    /** The nested object at [k], as a map (or null when absent/not an object). */
    @Suppress("UNCHECKED_CAST")
    fun obj(d: Map<String, Any?>?, k: String): Map<String, Any?>? = d?.get(k) as? Map<String, Any?>

    /** An array at [k] as a list of nested objects; other elements are skipped. */
    @Suppress("UNCHECKED_CAST")
    fun l(d: Map<String, Any?>?, k: String): List<Map<String, Any?>> {
        // A missing key or a value that is not iterable gives an empty list, and elements that are
        // not maps are dropped.
        val list = d?.get(k) as? Iterable<*> ?: return emptyList()
        return list.mapNotNull { it as? Map<String, Any?> }
    }

    /** A string array at [k] (non-blank entries, trimmed). */
    fun strings(d: Map<String, Any?>?, k: String): List<String> =
        raw(d, k).filter { it.isNotBlank() }.map { it.trim() }

    /**
     * An array at [k], one string per element: an object gives its "name", or its "value" when the name is
     * empty; any other element gives its text. Unlike [strings] it keeps blank entries and element positions.
     */
    @Suppress("UNCHECKED_CAST")
    fun raw(d: Map<String, Any?>?, k: String): List<String> {
        // Example: [{"name":"","value":"x"}, 5, null] gives ["x", "5", ""].
        val list = d?.get(k) as? Iterable<*> ?: return emptyList()
        return list.map { el ->
            if (el is Map<*, *>) s(el as Map<String, Any?>, "name")
                .ifEmpty { s(el as Map<String, Any?>, "value") }
            else text(el)
        }
    }

    /** Quantities rounded to two decimals, trailing zeros stripped: 1.25 keeps "1.25", 1.00 reads "1". */
    fun qty(v: BigDecimal): String {
        // 2.005 rounds to 2.01; 0.001 rounds to zero and returns "0". toPlainString keeps 100 as
        // "100" even though stripping zeros leaves it as 1E+2.
        val s = v.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
        return if (s.signum() == 0) "0" else s.toPlainString()
    }

    /** Money format: two decimals, no grouping, no currency symbol. */
    fun money(v: BigDecimal): String = v.setScale(2, RoundingMode.HALF_UP).toPlainString()
}
