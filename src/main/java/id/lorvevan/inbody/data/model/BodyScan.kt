package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

/**
 * One body-composition measurement.
 *
 * * Masses are in kg, height in cm.
 * * Fields are nullable because not every measurement carries every value; a
 *   missing value stays null rather than becoming 0.
 */
@Serializable
data class BodyScan(
    val testedAt: String,
    val device: String = "H30",
    /** InBody score. */
    val inbodyScore: Int? = null,
    /** Basal metabolic rate, kcal/day. */
    val bmr: Int? = null,

    /** Body weight, kg. */
    val weightKg: Double,
    /** Height, cm. */
    val heightCm: Double? = null,
    val bmi: Double? = null,
    /** Percent body fat. */
    val pbf: Double? = null,
    /** Body-fat mass, kg. */
    val bodyFatKg: Double? = null,
    /** Soft lean mass, kg. Not the same as skeletal muscle mass. */
    val softLeanMassKg: Double? = null,
    /** Skeletal muscle mass, kg. */
    val smmKg: Double? = null,
    /** Visceral fat level (a score, not a percentage or an area). */
    val visceralFatLevel: Int? = null,
    /** Visceral fat area. */
    val visceralFatArea: Double? = null,
    val waistHipRatio: Double? = null,
    /** Total body water, kg. */
    val tbwKg: Double? = null,
    /** Protein mass, kg. */
    val proteinKg: Double? = null,
    /** Mineral mass, kg. */
    val mineralKg: Double? = null,
    /** Bone mineral content, kg. */
    val bmcKg: Double? = null,
    /** Upper/lower balance. */
    val upperLower: Int? = null,

    /** User label, if present. */
    val userLabel: String? = null,

    /** Raw frame as hex. */
    val rawHex: String? = null,
    /** PBM, %. */
    val pbmPercent: Double? = null,
    /** PFM, kg. */
    val pfmKg: Double? = null,
    /** Extracellular to total body water ratio. */
    val ecwTbwRatio: Double? = null,
) {
    /** Body-fat mass in kg; when not reported directly, derived from weight and PBF, rounded to one decimal. */
    val bodyFatResolved: Double?
        get() = bodyFatKg ?: pbf?.let { p -> Math.rint(weightKg * p / 10.0) / 10.0 }

    /** BMI; when not reported directly, derived from weight and height, rounded to one decimal. */
    val bmiResolved: Double?
        get() = bmi ?: heightCm?.takeIf { it > 0 }?.let { h -> Math.rint(weightKg / (h * h) * 100000.0) / 10.0 }

    /** Reported BMR if positive, otherwise estimated from fat-free mass. */
    val bmrResolved: Int?
        get() = bmr?.takeIf { it > 0 }
            ?: bodyFatResolved?.let { fat ->
                val ffm = weightKg - fat
                // Fat at or above body weight leaves no fat-free mass, so this yields null rather
                // than a rate of 370 or less. Example: 70 kg at 20 % fat gives 14.0 kg fat and 56
                // kg fat-free mass, so 370 + 21.6 × 56 = 1579.6, which rounds to 1580. Math.rint
                // rounds exact halves to the even neighbour.
                if (ffm <= 0) null else Math.rint(370.0 + 21.6 * ffm).toInt()   // Katch-McArdle
            }
}
