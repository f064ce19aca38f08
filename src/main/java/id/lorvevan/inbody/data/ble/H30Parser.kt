/*
 * Turns raw notification bytes from a body-composition scale into BodyScan records and combines
 * partial records. parse tries several decoders in a fixed order and returns the first non-null
 * result: JSON text, ASCII key/value text, a GATT weight layout, a GATT body-composition layout,
 * and finally a scan for packed 16-bit values. The binary decoders read little-endian unsigned
 * 16-bit words through u16 and stamp the current Asia/Jakarta time. merge folds a later partial
 * scan into an earlier one, so that fields from separate notifications add up to one record.
 */
package id.lorvevan.inbody.data.ble

import id.lorvevan.inbody.data.model.BodyScan
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Parses BLE notifications from InBody H30 into [BodyScan].
 *
 * Handles:
 * - JSON objects
 * - ASCII key=value records
 * - BLE GATT standard weight and body composition layouts
 * - Packed numeric records
 */
object H30Parser {

    private val jakarta: ZoneId = ZoneId.of("Asia/Jakarta")

    /**
     * Returns null for an empty payload or when no decoder accepts it. Because the text decoders
     * run first, a binary payload reaches the GATT decoders only if both text decoders return
     * null.
     */
    fun parse(characteristicUuid: String, value: ByteArray): BodyScan? {
        if (value.isEmpty()) return null

        val text = value.toString(Charsets.UTF_8).trim()
        if (text.startsWith("{")) {
            H30Fields.fromJsonObject(text, toHex(value))?.let { return it }
        }

        asciiRecord(value)?.let { return it }

        // A body-composition notification is never read as a weight record.
        if (!characteristicUuid.contains("2a9c", ignoreCase = true)) standardWeight(value)?.let { return H30Fields.enrich(it) }
        standardBodyComposition(value)?.let { return H30Fields.enrich(it) }

        packedDial(value)?.let { return H30Fields.enrich(it) }

        return null
    }

    /**
     * Each incoming field wins when present and falls back to the existing value otherwise. Weight
     * counts as absent when it is not positive, since the binary decoders use 0.0 for no weight.
     * The raw hex of both scans is kept, joined with " | ".
     */
    fun merge(existing: BodyScan?, incoming: BodyScan): BodyScan {
        if (existing == null) return incoming
        return existing.copy(
            testedAt = prefer(incoming.testedAt, existing.testedAt),
            device = incoming.device.ifBlank { existing.device },
            inbodyScore = incoming.inbodyScore ?: existing.inbodyScore,
            bmr = incoming.bmr ?: existing.bmr,
            weightKg = incoming.weightKg.takeIf { it > 0 } ?: existing.weightKg,
            heightCm = incoming.heightCm ?: existing.heightCm,
            bmi = incoming.bmi ?: existing.bmi,
            pbf = incoming.pbf ?: existing.pbf,
            bodyFatKg = incoming.bodyFatKg ?: existing.bodyFatKg,
            softLeanMassKg = incoming.softLeanMassKg ?: existing.softLeanMassKg,
            smmKg = incoming.smmKg ?: existing.smmKg,
            visceralFatLevel = incoming.visceralFatLevel ?: existing.visceralFatLevel,
            visceralFatArea = incoming.visceralFatArea ?: existing.visceralFatArea,
            waistHipRatio = incoming.waistHipRatio ?: existing.waistHipRatio,
            tbwKg = incoming.tbwKg ?: existing.tbwKg,
            proteinKg = incoming.proteinKg ?: existing.proteinKg,
            mineralKg = incoming.mineralKg ?: existing.mineralKg,
            bmcKg = incoming.bmcKg ?: existing.bmcKg,
            upperLower = incoming.upperLower ?: existing.upperLower,
            userLabel = incoming.userLabel ?: existing.userLabel,
            rawHex = listOfNotNull(existing.rawHex, incoming.rawHex).joinToString(" | "),
        )
    }

    // ── BLE GATT standard Weight Scale ───────────────────────────────────────

    private fun standardWeight(value: ByteArray): BodyScan? {
        if (value.size < 3) return null
        // Bit 0 of the flags selects units: when clear, the raw value is in steps of 1/200 kg, so
        // 14000 gives 70.0 kg; when set, it is in hundredths of a pound converted to kg.
        val flags = value[0].toInt() and 0xFF
        val si = (flags and 0x01) == 0
        val weightRaw = u16(value, 1) ?: return null
        val kg = if (si) weightRaw / 200.0 else (weightRaw / 100.0) * 0.45359237
        // Rejects payloads whose decoded weight falls outside 10–250 kg, so unrelated binary data
        // is not taken as a weight.
        if (kg < 10 || kg > 250) return null
        return BodyScan(
            testedAt = nowJakartaIso(),
            weightKg = round1(kg),
            rawHex = toHex(value),
        )
    }

    // ── BLE GATT Body Composition — minimal flags layout ─────────────────────

    private fun standardBodyComposition(value: ByteArray): BodyScan? {
        if (value.size < 4) return null
        val flags = u16(value, 0) ?: return null
        // Body fat is in tenths of a percent, so a raw value of 235 gives 23.5%; anything outside
        // 3–70% rejects the payload.
        val percentRaw = u16(value, 2) ?: return null
        val bodyFatPct = percentRaw / 10.0
        if (bodyFatPct < 3 || bodyFatPct > 70) return null

        // Walk the optional fields announced by the flags
        var o = 4
        // Each set flag bit moves the offset past its optional field, in the order the fields
        // appear. The 7-byte block is skipped only when enough bytes remain.
        if (flags and 0x0002 != 0 && value.size >= o + 7) o += 7
        if (flags and 0x0004 != 0) o += 1
        var bmr: Int? = null
        if (flags and 0x0008 != 0) {
            bmr = u16(value, o)
            o += 2
        }
        if (flags and 0x0010 != 0) o += 2
        var smmKg: Double? = null
        if (flags and 0x0020 != 0) {
            u16(value, o)?.let { smmKg = it / 200.0 }
            o += 2
        }
        if (flags and 0x0040 != 0) o += 2
        var softLeanKg: Double? = null
        if (flags and 0x0080 != 0) {
            u16(value, o)?.let { softLeanKg = it / 200.0 }
            o += 2
        }
        if (flags and 0x0100 != 0) o += 2
        if (flags and 0x0200 != 0) o += 2
        val weightFromPacket = if (flags and 0x0400 != 0) {
            // Weight is read only when flag 0x0400 is set and two bytes remain at the offset;
            // otherwise it is 0.0, and values outside 10–250 kg are also stored as 0.0.
            u16(value, o)?.let { it / 200.0 } ?: 0.0
        } else 0.0

        return BodyScan(
            testedAt = nowJakartaIso(),
            pbf = round1(bodyFatPct),
            weightKg = if (weightFromPacket in 10.0..250.0) round1(weightFromPacket) else 0.0,
            bmr = bmr,
            softLeanMassKg = softLeanKg?.takeIf { it in 15.0..90.0 }?.let { round1(it) },
            smmKg = smmKg?.takeIf { it in 5.0..80.0 }?.let { round1(it) },
            rawHex = toHex(value),
        ).takeIf { it.pbf != null }
    }

    // ── ASCII key=value record ───────────────────────────────────────────────

    private fun asciiRecord(value: ByteArray): BodyScan? {
        val text = String(value, Charsets.US_ASCII).trim()
        if (text.length < 8) return null
        val fields = LinkedHashMap<String, String>()
        // Matches KEY=VALUE or KEY:VALUE pairs with values ending at a comma, semicolon or
        // whitespace. Keys are upper-cased, and a repeated key keeps its last value.
        Regex("""([A-Za-z_]+)\s*[=:]\s*([^,;\s]+)""")
            .findAll(text)
            .forEach { m -> fields[m.groupValues[1].uppercase()] = m.groupValues[2] }
        // Only text that has commas but no recognisable pairs is rejected here; an empty map
        // without commas is still passed on.
        if (fields.isEmpty() && text.contains(',')) return null
        return H30Fields.fromOfficialMap(fields, toHex(value))
    }

    // ── Packed numeric record ────────────────────────────────────────────────

    private fun packedDial(value: ByteArray): BodyScan? {
        if (value.size < 12) return null
        val candidates = mutableListOf<BodyScan>()
        // Tries start offsets from 0 up to size − 12, capped at 8. A 12-byte payload tries only
        // offset 0, and a 20-byte payload tries offsets 0 through 8.
        for (start in 0..(value.size - 12).coerceAtMost(8)) {
            val weight = u16(value, start)?.let { it / 10.0 } ?: continue
            if (weight < 10 || weight > 200) continue
            val slots = listOf(start + 2, start + 4, start + 6, start + 8, start + 10)
            val v = slots.map { off -> u16(value, off)?.let { it / 10.0 } }
            val plausible = v.filterNotNull().count { it in 3.0..80.0 }
            // A start offset counts only if at least two of the five following values fall within
            // 3–80 after dividing by ten.
            if (plausible < 2) continue
            candidates.add(
                BodyScan(
                    testedAt = nowJakartaIso(),
                    weightKg = round1(weight),
                    smmKg = v[0]?.takeIf { it in 8.0..60.0 }?.let { round1(it) },
                    softLeanMassKg = v[1]?.takeIf { it in 15.0..90.0 }?.let { round1(it) },
                    bodyFatKg = v[2]?.takeIf { it in 2.0..80.0 }?.let { round1(it) },
                    bmi = v[3]?.takeIf { it in 12.0..50.0 }?.let { round1(it) },
                    pbf = v[4]?.takeIf { it in 5.0..60.0 }?.let { round1(it) },
                    rawHex = toHex(value),
                )
            )
        }
        // Picks the candidate with the most body fields filled in; on a tie, maxByOrNull keeps the
        // earliest start offset.
        return candidates.maxByOrNull { listOfNotNull(it.smmKg, it.pbf, it.bmi, it.bodyFatKg).size }
    }

    private fun parseDate(raw: String?): String? {
        val d = raw.orEmpty().filter { it.isDigit() }
        // Keeps only the digits and requires exactly 14 of them, sliced as year, month, day, hour,
        // minute and second with a fixed +07:00 offset.
        if (d.length != 14) return null
        return "${d.substring(0, 4)}-${d.substring(4, 6)}-${d.substring(6, 8)}" +
            "${d.substring(8, 10)}:${d.substring(10, 12)}:${d.substring(12, 14)}+07:00"
    }

    private fun num(raw: String?): Double? =
        raw?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it.isFinite() }

    private fun u16(bytes: ByteArray, offset: Int): Int? {
        // Returns null when fewer than two bytes remain at the offset. Masking with 0xFFFF makes
        // the value unsigned, so bytes ff ff give 65535.
        if (offset + 1 >= bytes.size) return null
        return ByteBuffer.wrap(bytes, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
    }

    fun nowJakartaIso(): String =
        OffsetDateTime.now(jakarta).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    private fun prefer(a: String, b: String) = if (a.isNotBlank()) a else b

    /**
     * Rounds to one decimal place, so 23.46 gives 23.5; kotlin.math.round sends exact halves to
     * the even neighbour.
     */
    private fun round1(v: Double) = kotlin.math.round(v * 10.0) / 10.0

    /**
     * Formats each byte as two lowercase hex digits separated by spaces; negative bytes print as
     * their unsigned value, so -1 gives ff.
     */
    fun toHex(bytes: ByteArray): String = bytes.joinToString(" ") { "%02x".format(it) }
}
