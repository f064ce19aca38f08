package id.lorvevan.inbody.data.ble

import id.lorvevan.inbody.data.model.BodyScan
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Maps the H30's own field keys (e.g. `WT`, `PBF`, `BFM`, `SLM`, `SMM`, `HT`, `BMI`, `BMR`,
 * `VFA`, `WHR`, `TBW`, `PROTEIN`, `MINERAL`, `BMC`, `TESTDATETIMES`) to our canonical [BodyScan].
 */
object H30Fields {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Build a [BodyScan] straight from an already-parsed H30 [map] (uppercase keys → values).
     * Returns null if there is no usable weight. The result is passed through [enrich].
     */
    fun fromOfficialMap(map: Map<String, String>, rawHex: String? = null): BodyScan? {
        val weight = num(map, "WT", "WEIGHT", "WT_KG") ?: return null
        val pbf = num(map, "PBF", "PERCENTBODYFAT")      // body-fat %
        val bfm = num(map, "BFM", "BODYFAT", "PBFM")     // body-fat mass (kg)
        val lean = num(map, "SLM", "SOFTLEAN", "INLEAN")  // lean mass (kg)
        val smm = num(map, "SMM", "SKELETALMUSCLE")      // skeletal muscle mass (kg)
        val measuredAt = date(map) ?: H30Parser.nowJakartaIso()
        // A blank device label is replaced with "H30" in enrich.
        val device = (map["EQUIP"] ?: map["DEVICE"] ?: "H30")
        return enrich(BodyScan(
            measuredAt,
            device,
            int(map, "SCORE", "TOT_SCORE", "INBODYSCORE", "MSCORE", "FS"),
            int(map, "BMR"),
            weight,
            num(map, "HT", "HEIGHT", "HEIGHTCM"),
            num(map, "BMI"),
            pbf,
            bfm,
            lean,
            smm,
            int(map, "VFL", "VFALEVEL", "LEVEL"),
            num(map, "VFA"),
            num(map, "WHR", "INWHR"),
            num(map, "TBW", "INTBW"),
            num(map, "PROTEIN", "INPRO"),
            num(map, "MINERAL", "INMIN"),
            num(map, "BMC", "INBMC"),
            int(map, "UPPER_LOWER", "UPPERLOWER"),
            map["USERID"] ?: map["UID"] ?: map["CID"] ?: map["TELHP"],
            rawHex,
        ))
    }

    /**
     * Parse the H30's own compact JSON (`{"WT":67.7,"PBF":28.6,…}`). Keys are uppercased and
     * handed to [fromOfficialMap]. Non-JSON / non-object input returns null.
     */
    fun fromJsonObject(text: String, rawHex: String? = null): BodyScan? {
        val obj = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        val map = LinkedHashMap<String, String>(obj.size.coerceAtLeast(16))
        // Keys that differ only in case collapse, and the later one wins.
        for ((k, v) in obj) {
            val prim = runCatching { v.jsonPrimitive.contentOrNull }.getOrNull().orEmpty()
            // Null, blank or non-primitive values (nested objects, arrays) are kept as their raw
            // JSON text, so lookups still see the key, but such text never parses as a number.
            map[k.uppercase()] = prim.ifBlank { v.toString() }
        }
        return fromOfficialMap(map, rawHex)
    }

    /**
     * Fills in missing derived values: body-fat kg from PBF, soft lean mass from weight − fat,
     * BMI from height (only above 80 cm), and a BMR estimate `21.6 × fat-free mass + 370`.
     * A blank device label becomes "H30"; height is rounded to one decimal.
     */
    fun enrich(scan: BodyScan, heightCm: Double? = null): BodyScan {
        val pbf = scan.pbf
        // Without a weight (0 kg) nothing is derived from it, so merge keeps earlier values.
        val weighed = scan.weightKg > 0
        var fat = scan.bodyFatKg ?: pbf?.takeIf { weighed }?.let { round1(scan.weightKg * it / 100.0) }
        var lean = scan.softLeanMassKg ?: fat?.takeIf { weighed }?.let { round1(scan.weightKg - it) }
        val h = (heightCm ?: scan.heightCm)
        var bmi = scan.bmi
        // The 80 cm guard rejects heights that are missing or in the wrong unit. For example, 67.7
        // kg at 170 cm gives 23.4.
        if (bmi == null && weighed && h != null && h > 80) bmi = round1(scan.weightKg / ((h / 100) * (h / 100)))
        // Fat-free mass: weight − fat when fat is known, otherwise the lean mass
        val ffm = if (fat != null) scan.weightKg - fat else lean
        val bmr = scan.bmr
            ?: ffm?.takeIf { it > 0.0 }?.let { kotlin.math.round(21.6 * it + 370).toInt() }
        return scan.copy(
            device = scan.device.takeIf { it.isNotBlank() } ?: "H30",
            bmr = bmr,
            heightCm = h?.let { round1(it) },
            bmi = bmi,
            bodyFatKg = fat,
            softLeanMassKg = lean,
        )
    }

    private fun num(map: Map<String, String>, vararg keys: String): Double? {
        for (k in keys) {
            // Comma decimals are accepted ("67,7" → 67.7). NaN and infinite values are skipped so
            // the next alias is tried.
            val v = map[k]?.replace(',', '.')?.toDoubleOrNull()
            if (v != null && !v.isInfinite() && !v.isNaN()) return v
        }
        return null
    }

    /**
     * Ties round to even here too, so 2.5 → 2.
     */
    private fun int(map: Map<String, String>, vararg keys: String): Int? = num(map, *keys)?.let { kotlin.math.round(it).toInt() }

    /** `TESTDATETIMES` `yyyyMMddHHmmss` → ISO-8601 with a +07:00 offset. */
    private fun date(map: Map<String, String>): String? {
        val raw = (map["TESTDATETIMES"] ?: map["DATETIMES"] ?: map["DATE"] ?: map["DATETIME"])
            ?.filter { it.isDigit() } ?: return null
        // Separators are already stripped; anything but exactly 14 digits falls back to the
        // current time.
        if (raw.length != 14) return null
        return "${raw.substring(0, 4)}-${raw.substring(4, 6)}-${raw.substring(6, 8)}" +
            "T${raw.substring(8, 10)}:${raw.substring(10, 12)}:${raw.substring(12, 14)}+07:00"
    }

    /**
     * kotlin.math.round sends ties to the even integer, so an exact .x5 may round down.
     */
    private fun round1(v: Double): Double = kotlin.math.round(v * 10.0) / 10.0
}
