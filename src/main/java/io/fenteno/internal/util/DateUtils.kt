package io.fenteno.internal.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates travel as ISO 8601 strings in UTC, e.g. 2024-05-01T10:00:00.000Z.
 */
internal object DateUtils {

    private const val ISO_8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /** Accepted input forms, tried in order; an offset like +02:00 is read as +0200. */
    private val inputPatterns = listOf(
        ISO_8601,
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd",
    )

    // SimpleDateFormat is not thread-safe, so each call builds its own.
    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }

    /**
     * A Date is returned as is, a number is read as epoch milliseconds and any other value is
     * parsed from its text. Gives null when the text is no ISO 8601 date.
     */
    fun toDate(value: Any): Date? {
        if (value is Date) return value
        if (value is Number) return Date(value.toLong())
        val text = value.toString().trim().replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
        for (pattern in inputPatterns) {
            try {
                return format(pattern).parse(text) ?: continue
            } catch (_: ParseException) {
            }
        }
        return null
    }

    fun toISO8601(date: Date): String = format(ISO_8601).format(date)

    /** Now, in epoch milliseconds. */
    fun getCurrentTimestamp(): Long = System.currentTimeMillis()

    /** Now, as an ISO 8601 string. */
    fun getCurrentDate(): String = toISO8601(Date())
}
