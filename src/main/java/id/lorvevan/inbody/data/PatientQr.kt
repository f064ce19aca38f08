/*
 * Normalizes phone numbers read from member QR codes and formats and compares InBody scan records
 * for display and duplicate checks. extractPhone unwraps one layer at a time (JSON, `tel:` link,
 * URL query) and passes the inner value back into itself, so every path ends in the same digit
 * normalization. The scan helpers parse timestamps through WibTime and compare them in Jakarta
 * time. alreadyUploaded decides whether a scan is a duplicate, and duplicateMessage builds the
 * text shown for one. Neither object keeps mutable state.
 */
package id.lorvevan.inbody.data

import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.data.model.Patient
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlin.math.abs
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Extracts phone numbers from member QR payloads: a bare phone, a `tel:` link,
 * a phone query parameter, or a JSON payload containing a phone field.
 */
object PatientQr {
    private val jakarta = ZoneId.of("Asia/Jakarta")
    private val json = Json { ignoreUnknownKeys = true }

    fun extractPhone(raw: String): String? {
        val input = raw.trim()
        if (input.isEmpty()) return null

        if (input.startsWith("{") || input.startsWith("[")) {
            // If the JSON has no usable phone field, the raw JSON text falls through to the checks
            // below.
            extractJsonPhone(input)?.let { return extractPhone(it) }
        }

        // Needs at least seven characters after the leading `+` or digit, so short numeric
        // fragments are not taken as phones.
        Regex("tel:([+\\d][\\d\\s()-]{6,})", RegexOption.IGNORE_CASE)
            .find(input)
            ?.groupValues
            ?.get(1)
            ?.let { return extractPhone(it) }

        if (input.startsWith("http://", ignoreCase = true) ||
            input.startsWith("https://", ignoreCase = true)
        ) {
            // A malformed URI gives an empty query, so the loop sees one empty parameter and
            // matches nothing.
            val query = runCatching { URI(input).rawQuery }.getOrNull().orEmpty()
            for (param in query.split("&")) {
                val parts = param.split("=", limit = 2)
                val key = parts[0]
                val value = parts.getOrElse(1) { "" }
                // A value with bad percent escapes is kept undecoded rather than dropped.
                val decoded = runCatching { URLDecoder.decode(value, Charsets.UTF_8) }
                    .getOrDefault(value)
                if (key in setOf("phone", "p", "msisdn") && decoded.isNotBlank()) {
                    return extractPhone(decoded)
                }
            }
        }

        // This match needs unbroken digits, so "+62 812 ..." fails here and is handled by the
        // digit filter below.
        val unprefixed = Regex("\\+[1-9]\\d{7,14}").find(input)?.value
        if (unprefixed != null) return unprefixed

        // Every non-digit is stripped, so "0812-3456-7890" becomes 081234567890 (12 digits), which
        // the first branch turns into +6281234567890.
        val digits = input.filter(Char::isDigit)
        if (digits.length !in 9..15) return null
        return when {
            digits.startsWith("0") && digits.length >= 10 ->
                "+62" + digits.drop(1)
            digits.startsWith("62") && digits.length >= 11 -> "+$digits"
            // A bare subscriber number such as 812345678 (9 digits) gets +62 prepended, while 14
            // or 15 digits without a 0 or 62 prefix return null.
            digits.length in 9..13 -> "+62$digits"
            else -> null
        }
    }

    /** Display string of a scan's weight and WIB time. */
    fun formatScan(at: String?, weightKg: Double?): String {
        val when_ = formatWhen(at) ?: "—"
        // A null, zero or negative weight shows as a dash.
        val weight = weightKg?.takeIf { it > 0 }?.let { "$it kg" } ?: "—"
        return "$weight  ·  $when_"
    }

    fun formatWhen(raw: String?): String? =
        raw?.takeIf { it.isNotBlank() }?.let(WibTime::format)

    /** The same tested-at instant (within 2 seconds) counts as uploaded;
     *  otherwise a recent scan with a close weight in the same WIB minute does. */
    fun alreadyUploaded(scan: BodyScan, patient: Patient): Boolean {
        val scanTestedAt = WibTime.parse(scan.testedAt)
        val uploadedAt = WibTime.parse(patient.lastScanAt)
        if (sameInstant(scanTestedAt, uploadedAt)) return true
        return patient.recentScans.any { recent ->
            val recentTestedAt = WibTime.parse(recent.testedAt)
            sameInstant(scanTestedAt, recentTestedAt) ||
                (closeWeight(scan.weightKg, recent.weightKg) &&
                    sameMinute(scanTestedAt, recentTestedAt))
        }
    }

    fun duplicateMessage(scan: BodyScan, patient: Patient): String {
        val last = patient.recentScans.firstOrNull()
        // The message describes the newest stored scan, then the patient's last scan time, then
        // the scan being checked.
        val at = last?.testedAt ?: patient.lastScanAt ?: scan.testedAt
        val weight = last?.weightKg ?: scan.weightKg
        return "This InBody result is already saved for ${patient.name} " +
            "(${formatScan(at, weight)})."
    }

    private fun extractJsonPhone(text: String): String? {
        // Invalid JSON and top-level arrays both give null.
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return null
        val obj = root as? JsonObject ?: return null
        primitiveContent(obj, "phone")?.let { return it }
        primitiveContent(obj, "phone_e164")?.let { return it }
        primitiveContent(obj, "e164")?.let { return it }
        val member = obj["member"] as? JsonObject ?: return null
        return primitiveContent(member, "phone")
            ?: primitiveContent(member, "phone_e164")
    }

    private fun primitiveContent(
        obj: JsonObject,
        key: String,
    ): String? = (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * The tolerance is 0.05 kg, so 70.02 and 70.06 are close (difference 0.04). A missing stored
     * weight is never close.
     */
    private fun closeWeight(a: Double, b: Double?): Boolean =
        b != null && abs(a - b) < 0.05

    private fun sameInstant(a: Instant?, b: Instant?): Boolean {
        if (a == null || b == null) return false
        // Only whole epoch seconds are compared, so fractional seconds are ignored.
        return abs(a.epochSecond - b.epochSecond) <= 2
    }

    private fun sameMinute(a: Instant?, b: Instant?): Boolean {
        if (a == null || b == null) return false
        val ta = OffsetDateTime.ofInstant(a, jakarta)
        val tb = OffsetDateTime.ofInstant(b, jakarta)
        // Year plus day of year identifies the WIB calendar date, so two instants match only if
        // they fall on the same date, hour and minute.
        return ta.year == tb.year &&
            ta.dayOfYear == tb.dayOfYear &&
            ta.hour == tb.hour &&
            ta.minute == tb.minute
    }
}
