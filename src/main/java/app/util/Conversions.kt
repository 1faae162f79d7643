/*
 * Kotlin extensions on non-null values that delegate to AppUtils.
 */
package app.util

/* Kotlin forms of the AppUtils conversions, for the page parameters that Gson parses. */

fun Any.toBoolean(default: Boolean): Boolean = AppUtils.toBooleanOrDefault(this, default)

/**
 * Parses on its own: Numbers convert directly and others via toString, so "abc" gives the default.
 */
fun Any.toDoubleOr(default: Double = 0.0): Double =
    (this as? Number)?.toDouble() ?: toString().toDoubleOrNull() ?: default

fun Any.toStringOr(default: String): String = AppUtils.toStringOrDefault(this, default)

fun Any.toStringValue(): String = AppUtils.toStringValue(this, "", 0)

fun Any.toLongValue(): Long = AppUtils.toLong(this, 0, 1)
