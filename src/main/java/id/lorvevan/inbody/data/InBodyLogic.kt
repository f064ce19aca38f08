/*
 * Turns body-scan measurements into gauge bars, a body-shape verdict and trend figures, with no
 * stored state. Each analyze function compares one value with a bound and builds a Bar through
 * ratioBar or absBar. Bounds are either fixed numbers or values that standards derives from height
 * and gender. cid reuses those standards and the weight and fat-mass bars to label the body shape.
 * The trend helpers fit a slope over a series, round and sign deltas, and flag weight jumps that
 * are too large for the time between two scans.
 */
package id.lorvevan.inbody.data

import id.lorvevan.inbody.data.model.BodyScan
import java.time.Duration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pure functions — same inputs → same computed result every time,
 * self-measurement tracking only.
 */
object InBodyLogic {

    /**
     * fill is a position on a 0–100 gauge whose middle third (33.33–66.66) is the normal band; the
     * bar builders keep it between 2 and 100.
     */
    data class Bar(val fill: Double, val status: String)
    /**
     * bars holds each measurement as a percent of its standard, clamped by pctOfStd to 40–160.
     */
    data class Cid(val shape: String, val title: String, val blurb: String, val bars: List<Pair<String, Double>>)

    /**
     * Null counts as an empty string and so selects the male bounds; matching ignores case and
     * surrounding spaces, and any value starting with "perempuan" also counts.
     */
    fun isFemale(gender: String?): Boolean {
        val g = (gender ?: "").trim().lowercase()
        return g == "f" || g == "female" || g == "wanita" || g.startsWith("perempuan")
    }

    /** Body-fat-percent bounds → (normal low, normal high, over limit). */
    private fun pbfBounds(gender: String?): Triple<Double, Double, Double> =
        if (isFemale(gender)) Triple(18.0, 28.0, 33.0) else Triple(10.0, 20.0, 25.0)

    /**
     * Standard weight is BMI 22 at this height. For 170 cm that is 63.58 kg, so 70 kg gives a
     * ratio of 1.101 and a Normal fill of about 61.2.
     */
    fun analyzeWeight(weightKg: Double?, heightCm: Double?, gender: String?): Bar {
        val std = standardWeight(heightCm)
        // Missing weight or height gives a neutral mid-gauge Normal bar instead of dividing by a
        // zero standard.
        if (weightKg == null || std <= 0) return Bar(50.0, "Normal")
        return ratioBar(weightKg, std, 0.85, 1.15)
    }

    fun analyzeSmm(smmKg: Double?, heightCm: Double?, gender: String?): Bar {
        val smm = standards(heightCm, gender).smm
        if (smmKg == null || smm <= 0) return Bar(50.0, "Normal")
        return ratioBar(smmKg, smm, 0.88, 1.10)
    }

    /**
     * The normal fat band is the normal body-fat-percent range applied to standard weight. For a
     * 170 cm male that is 6.36–12.72 kg, and the over span equals the band width.
     */
    fun analyzeFatMass(fatKg: Double?, heightCm: Double?, gender: String?): Bar {
        val s = standards(heightCm, gender)
        if (fatKg == null || s.weight <= 0) return Bar(50.0, "Normal")
        val lo = s.pbfLo / 100.0 * s.weight
        val hi = s.weight * (s.pbfHi / 100.0)
        return absBar(fatKg, lo = lo, hi = hi, overSpan = hi - lo)
    }

    fun analyzeSoftLean(softKg: Double?, heightCm: Double?, gender: String?): Bar {
        val sl = standards(heightCm, gender).softLean
        if (softKg == null || sl <= 0) return Bar(50.0, "Normal")
        return ratioBar(softKg, sl, 0.88, 1.10)
    }

    fun analyzeBmi(bmi: Double?): Bar {
        if (bmi == null) return Bar(50.0, "Normal")
        // With an over span of 5, a BMI of 30 reaches the top of the gauge and a BMI of 13.5
        // reaches its floor.
        return absBar(bmi, lo = 18.5, hi = 25.0, overSpan = 5.0)
    }

    fun analyzePbf(pbf: Double?, gender: String?): Bar {
        val (lo, hi, ob) = pbfBounds(gender)
        if (pbf == null) return Bar(50.0, "Normal")
        // The over span is the over limit minus the normal high (5 points for both genders), so a
        // male at 25% fat almost fills the bar.
        return absBar(pbf, lo = lo, hi = hi, overSpan = ob - hi)
    }

    fun analyzeWhr(whr: Double?, gender: String?): Bar {
        if (whr == null) return Bar(50.0, "Normal")
        val upper = if (isFemale(gender)) 0.85 else 0.90
        val lower = if (isFemale(gender)) 0.75 else 0.80
        return absBar(whr, lo = lower, hi = upper, overSpan = 0.10)
    }

    fun analyzePbm(pbm: Double?, gender: String?): Bar {
        if (pbm == null) return Bar(50.0, "Normal")
        return absBar(pbm, lo = 90.0, hi = 110.0, overSpan = 10.0)
    }

    /** PFM is a fat mass, so it takes the body-fat-mass range. */
    fun analyzePfm(pfmKg: Double?, heightCm: Double?, gender: String?): Bar = analyzeFatMass(pfmKg, heightCm, gender)

    fun analyzeEcwTbw(ratio: Double?): Bar {
        if (ratio == null) return Bar(50.0, "Normal")
        return absBar(ratio, lo = 0.36, hi = 0.39, overSpan = 0.01)
    }

    /** Visceral fat level: up to 9 is Low (lower half of the bar), above is High. */
    fun analyzeVisceral(level: Int?): Bar {
        if (level == null) return Bar(50.0, "Low")
        // Levels 0–9 map onto 0–50 with a floor of 4. Above 9, eleven more levels fill the upper
        // half, so level 14 gives 72.7 and level 20 gives 100.
        return if (level <= 9) Bar(max(4.0, level / 9.0 * 50.0), "Low")
        else Bar(min(100.0, (level - 9) / 11.0 * 50.0 + 50.0), "High")
    }

    fun scoreStatus(score: Int?): String? {
        // Zero, negative or missing scores produce no status.
        if (score == null || score <= 0) return null
        return if (score >= 80) "Good" else if (score >= 70) "Normal" else "Watch"
    }

    /**
     * Only code 0 means balanced; every other non-null code counts as unbalanced.
     */
    fun upperLower(code: Int?): String? = when (code) {
        null -> null
        0 -> "Balanced"
        else -> "Unbalanced"
    }

    // --- CID body shape --------------------------------------------------------
    fun cid(scan: BodyScan, heightCm: Double?, gender: String?): Cid {
        val std = standards(heightCm, gender)
        val wPct = pctOfStd(scan.weightKg, std.weight)
        val sPct = pctOfStd(scan.smmKg, std.smm)
        val fPct = pctOfStd(scan.bodyFatResolved, std.fat)
        // SMM must sit more than 4 points below both weight and fat for C, or more than 4 above
        // both for D. For example, weight 105%, fat 130% and SMM 95% give C.
        val shape = when {
            sPct < wPct - 4.0 && sPct < fPct - 4.0 -> "C"
            sPct > wPct + 4.0 && sPct > fPct + 4.0 -> "D"
            else -> "I"
        }
        val wStatus = analyzeWeight(scan.weightKg, heightCm, gender).status
        val weightLabel = when (wStatus) { "Under" -> "Under Weight"; "Over" -> "Over Weight"; else -> "Average Weight" }
        val fmStatus = analyzeFatMass(scan.bodyFatResolved, heightCm, gender).status
        // I-types split on the fat-mass status, so an I-type is Soft only when fat mass is Over.
        val typeLabel = when (shape) { "C" -> "Weak"; "D" -> "Strong"; else -> if (fmStatus == "Over") "Soft" else "Solid" }
        val title = "$weightLabel $typeLabel $shape-Type"
        val blurb = when (shape) {
            "C" -> "$title is characterized by Weight and Body Fat Mass within or above the healthy range and Skeletal Muscle Mass below this range, so the body is weaker than it appears. The focus should be muscle gain."
            "D" -> "$title has Skeletal Muscle Mass relatively longer than Weight and Body Fat Mass, an athletic profile."
            else -> "$title shows Weight, Skeletal Muscle Mass, and Body Fat Mass roughly aligned."
        }
        return Cid(shape, title, blurb, listOf("Weight" to wPct, "SMM" to sPct, "Fat" to fPct))
    }

    // --- internals -------------------------------------------------------------
    private data class Std(val weight: Double, val fat: Double, val softLean: Double, val smm: Double, val pbfLo: Double, val pbfHi: Double)

    /**
     * Missing or non-positive height gives 0, which the callers treat as "no standard".
     */
    private fun standardWeight(heightCm: Double?): Double {
        val h = (heightCm ?: 0.0) / 100.0
        return if (h <= 0) 0.0 else 22.0 * h * h
    }

    /**
     * Standard fat is 15% of standard weight for males and 23% for females, soft lean mass is the
     * rest, and SMM is 59% or 52% of soft lean mass. For a 170 cm male that gives 63.58, 9.54,
     * 54.04 and 31.88 kg.
     */
    private fun standards(heightCm: Double?, gender: String?): Std {
        val w = standardWeight(heightCm)
        val (lo, hi, _) = pbfBounds(gender)
        val fatFrac = (if (isFemale(gender)) 23.0 else 15.0) / 100.0
        val fat = fatFrac * w
        val softLean = max(0.0, w - fat)
        val smmFrac = if (isFemale(gender)) 0.52 else 0.59
        return Std(w, fat, softLean, smmFrac * softLean, lo, hi)
    }

    /** Standard-relative bar: the value as a ratio of the standard, split into Under/Normal/Over thirds. */
    private fun ratioBar(value: Double, std: Double, underMax: Double, overMin: Double): Bar {
        // Callers only pass a positive std. The under band scales the ratio from 0 up to underMax,
        // and the over band reuses the normal band's width as its span.
        val r = value / std
        val fill = when {
            r <= underMax -> max(2.0, (r / underMax) * 33.33)
            r <= overMin -> 33.33 + ((r - underMax) / (overMin - underMax)) * 33.33
            else -> min(100.0, 66.66 + ((r - overMin) / (overMin - underMax)) * 33.33)
        }
        return Bar(fill, if (r <= underMax) "Under" else if (r <= overMin) "Normal" else "Over")
    }

    /** Range-relative bar against absolute bounds, split into Under/Normal/Over thirds. */
    private fun absBar(v: Double, lo: Double, hi: Double, overSpan: Double): Bar {
        // The under third spans from lo minus the over span up to lo. For BMI 17 that gives (17 −
        // 13.5) / 5 × 33.33 = 23.3.
        val over = if (overSpan > 0) overSpan else hi - lo
        val fill = when {
            v < lo -> max(2.0, (v - (lo - over)) / (lo - (lo - over)) * 33.33)
            v <= hi -> 33.33 + ((v - lo) / (hi - lo)) * 33.33
            else -> min(100.0, 66.66 + ((v - hi) / over) * 33.33)
        }
        return Bar(fill, if (v < lo) "Under" else if (v <= hi) "Normal" else "Over")
    }

    private fun pctOfStd(value: Double?, std: Double): Double {
        // A missing value or standard gives a neutral 100%, so cid then leans toward I.
        if (std <= 0 || value == null) return 100.0
        return min(160.0, max(40.0, (value / std) * 100.0))
    }

    // --- Trends: least-squares slope (x = index of the value) ------------------
    fun monthlyRate(values: List<Double>): Double? {
        // The result is the ordinary least-squares slope per index step. For [70, 71, 72.5] the
        // denominator is 3·5 − 3² = 6 and the numerator is 3·216 − 3·213.5 = 7.5, giving 1.25.
        if (values.size < 2) return null
        val n = values.size.toDouble()
        var s0 = 0.0; var s1 = 0.0; var s2 = 0.0; var s11 = 0.0; var s12 = 0.0
        values.forEachIndexed { i, v ->
            val x = i.toDouble()
            s0 += 1; s1 += x; s2 += v; s11 += x * x; s12 += x * v
        }
        val denom = s0 * s11 - s1 * s1
        if (abs(denom) < 1e-9) return 0.0
        return (s0 * s12 - s1 * s2) / denom
    }

    fun formatRate(rate: Double?, unit: String): String? {
        if (rate == null || rate.isInfinite() || rate.isNaN()) return null
        // Rounding happens before the sign is chosen, so 0.004 prints as "0.00" with no sign.
        // Negative values use the "−" character, and the decimal separator follows the default
        // locale.
        val r = Math.rint(rate * 100.0) / 100.0
        val sign = when { r > 0 -> "+"; r < 0 -> "−"; else -> "" }
        return "$sign${"%.2f".format(abs(r))} $unit/mo"
    }

    /** Change from measurement to measurement, rounded to `digits` decimals.
     *  Null when either side is missing or the difference is not finite. */
    fun delta(latest: Double?, prev: Double?, digits: Int = 1): Double? {
        if (latest == null || prev == null) return null
        val d = latest - prev
        if (d.isInfinite() || d.isNaN()) return null
        // Math.rint rounds halves to even, so a difference that scales to 2.5 becomes 2, giving
        // 0.2 at one digit.
        val p = Math.pow(10.0, digits.toDouble())
        return Math.rint(d * p) / p
    }

    /** Signed display form of a delta, e.g. "+0.8" / "-0.4" / "+0.0", with
     *  `digits` decimals. Null-safe. */
    fun formatDelta(delta: Double?, digits: Int = 1): String? {
        if (delta == null) return null
        // The "+" flag forces a sign on every value, zero included.
        return String.format("%+." + digits + "f", delta)
    }

    /** Real-world plausibility — weight does not swing kilograms over hours.
     *  Returns the warning text when `current` is an implausible jump vs the
     *  previous scan, else null. Tiered by the time gap:
     *  ≤6h ⇒ ≥1.5kg, ≤2d ⇒ ≥3kg, ≤7d ⇒ ≥6kg; longer gaps never flag. */
    fun implausibleWeightJump(
        currentKg: Double?,
        currentAt: String?,
        previousKg: Double?,
        previousAt: String?
    ): String? {
        // Any missing weight or unparseable time gives no warning. The absolute time and weight
        // differences make the order of the two scans irrelevant.
        if (currentKg == null || previousKg == null) return null
        val tPrev = WibTime.parse(previousAt) ?: return null
        val tCur = WibTime.parse(currentAt) ?: return null
        val diffMin = abs(Duration.between(tPrev, tCur).toMinutes())
        // The gap is floored at one minute, so identical timestamps fall into the six-hour tier. A
        // 2 kg change over 3 hours meets the 1.5 kg limit and is flagged.
        val hours = (diffMin / 60.0).coerceAtLeast(1.0 / 60.0)
        val jump = abs(currentKg - previousKg)
        val threshold = when {
            hours <= 6.0 -> 1.5
            hours <= 48.0 -> 3.0
            hours <= 168.0 -> 6.0
            else -> return null // longer gaps are not flagged
        }
        if (jump < threshold) return null
        // Gaps under an hour are reported in minutes and gaps under a day in whole hours; longer
        // gaps are reported in whole days, so 100 hours reads "4 days".
        val gap = when {
            diffMin < 60 -> "$diffMin minutes"
            hours < 24 -> "${hours.toInt()} hours"
            else -> "${(hours / 24).toInt()} days"
        }
        return "Weight changed ${"%.1f".format(jump)} kg in $gap. " +
            "This looks like a wrong measurement. Repeat the scan."
    }
}
