package id.lorvevan.inbody.data.api

import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.data.model.LookupBodyScan
import id.lorvevan.inbody.data.model.LookupPatient
import id.lorvevan.inbody.data.model.LookupRecentScan
import id.lorvevan.inbody.data.model.Patient
import id.lorvevan.inbody.data.model.RecentScan
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Map the API's `LookupPatient` to the app's [Patient]. Recent scans are copied
 * over; full scans missing a weight or test time are skipped.
 */
internal fun LookupPatient.toPatient() = Patient(
    id = patientId,
    name = name.orEmpty(),
    phoneE164 = phone.orEmpty(),
    phoneLocal = phoneLocal.orEmpty(),
    gender = gender,
    userId = userId,
    scanCount = scanCount ?: 0,
    lastScanAt = lastScanAt,
    heightCm = heightCm,
    recentScans = recentScans.map { it: LookupRecentScan ->
        RecentScan(
            testedAt = it.testedAt,
            weightKg = it.weightKg,
            inbodyScore = it.inbodyScore?.toInt(),
            heightCm = it.heightCm,
        )
    },
    scans = scans.mapNotNull { it.toBodyScan() },
)

private fun LookupBodyScan.toBodyScan(): BodyScan? {
    // A scan with no weight or tested-at can't become a BodyScan; skip it
    // instead of failing the whole mapping.
    val scanWeightKg = weightKg ?: return null
    val scanTestedAt = testedAt ?: return null
    return BodyScan(
        testedAt = scanTestedAt,
        device = device ?: "H30",
        inbodyScore = inbodyScore?.toInt(),
        bmr = bmr?.toInt(),
        weightKg = scanWeightKg,
        heightCm = heightCm,
        bmi = bmi,
        pbf = pbf,
        bodyFatKg = bodyFatKg,
        softLeanMassKg = softLeanMassKg,
        smmKg = smmKg,
        visceralFatLevel = visceralFatLevel?.toInt(),
        waistHipRatio = waistHipRatio,
        upperLower = upperLower?.toInt(),
    )
}

/**
 * Render a [BodyScan] as one flat webhook record: bare JSON numbers and a
 * `yyyyMMddHHmmss` `TestDatetimes` in Asia/Jakarta time. Optional fields are
 * only included when present; `phone` goes into `TelHP`.
 */
internal fun BodyScan.toWebhookRecord(phone: String): JsonObject {
    val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    // Shift to Jakarta time when testedAt parses as an offset date-time;
    // otherwise send the raw string.
    val jakartaTested = runCatching { OffsetDateTime.parse(testedAt) }
        .getOrNull()?.atZoneSameInstant(ZoneId.of("Asia/Jakarta"))
    val testDatetime = (jakartaTested?.format(stamp)) ?: testedAt
    return buildJsonObject {
        put("TelHP", phone)
        put("EQUIP", device.ifBlank { "H30" })
        put("TestDatetimes", testDatetime)
        put("WT", weightKg)
        heightCm?.let { put("HT", it) }
        bmi?.let { put("BMI", it) }
        pbf?.let { put("PBF", it) }
        bodyFatResolved?.let { put("BFM", it) }
        softLeanMassKg?.let { put("SLM", it) }
        smmKg?.let { put("SMM", it) }
        bmrResolved?.let { put("BMR", it) }
        inbodyScore?.let { put("SCORE", it) }
        visceralFatLevel?.let { put("VFL", it) }
        waistHipRatio?.let { put("WHR", it) }
        upperLower?.let { put("UPPER_LOWER", it) }
    }
}
