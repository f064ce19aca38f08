package id.lorvevan.inbody.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * WIB (Asia/Jakarta, UTC+7) parsing and formatting for display.
 */
object WibTime {
    private val jakarta = ZoneId.of("Asia/Jakarta")
    private val display = DateTimeFormatter.ofPattern("EEEE, d MMM yyyy, HH:mm:ss", Locale.ENGLISH)
    private val shortDay = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH)
    /**
     * The zone makes compact digit runs read as WIB wall time.
     */
    private val compact = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(jakarta)
    private val dayMonth = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)

    /** "Friday, 16 May 2025, 00:12:31" in WIB; passes through unparsable non-blank input. */
    fun format(raw: String?): String {
        // Null or blank input shows a dash, and unparsable text is returned untrimmed.
        val instant = parse(raw) ?: return raw?.takeIf { it.isNotBlank() } ?: "—"
        return instant.atZone(jakarta).format(display)
    }

    /** "16 May" in WIB. */
    fun formatDay(raw: String?): String {
        // Unparsable input gives an empty string, unlike format and formatShort.
        val instant = parse(raw) ?: return ""
        return instant.atZone(jakarta).format(dayMonth)
    }

    /** "Thu, 10 Jul, 4pm" in WIB. */
    fun formatShort(raw: String?): String {
        val instant = parse(raw) ?: return "—"
        val z = instant.atZone(jakarta)
        val h = z.hour
        // Hour 0 reads 12am, hour 12 reads 12pm and hour 16 reads 4pm. Minutes are dropped.
        val hour12 = when { h == 0 -> 12; h > 12 -> h - 12; else -> h }
        val ap = if (h < 12) "am" else "pm"
        return "${z.format(shortDay)}, $hour12$ap"
    }

    /** Accepts ISO instants and offsets, WIB wall times, and yyyyMMddHHmmss digit runs. */
    fun parse(raw: String?): Instant? {
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return null
        // Forms with a zone or offset are tried first, and only text without one is read as WIB
        // wall time.
        runCatching { return Instant.parse(input) }
        runCatching { return OffsetDateTime.parse(input.replaceFirst(' ', 'T')).toInstant() }
        runCatching { return LocalDateTime.parse(input).atZone(jakarta).toInstant() }
        // Stripping non-digits lets space-separated date-times without an offset reach the compact
        // pattern. Only the first 14 digits are used, so trailing fractions are ignored.
        val compactDigits = input.filter(Char::isDigit)
        if (compactDigits.length >= 14) {
            runCatching { return Instant.from(compact.parse(compactDigits.take(14))) }
        }
        return null
    }
}
