/*
 * Holds one body-composition scan result for kotlinx.serialization, with every field nullable and
 * defaulting to null, so absent keys decode as null.
 */
package id.lorvevan.inbody.data.model

import kotlinx.serialization.Serializable

/**
 * testedAt stays a raw String, so callers must parse any date themselves.
 */
@Serializable
data class LookupBodyScan(
    val testedAt:         String? = null,
    val device:           String? = null,
    val inbodyScore:      Double? = null,
    val bmr:              Double? = null,
    val weightKg:         Double? = null,
    val heightCm:         Double? = null,
    val bmi:              Double? = null,
    val pbf:              Double? = null,
    val bodyFatKg:        Double? = null,
    val softLeanMassKg:   Double? = null,
    val smmKg:            Double? = null,
    val visceralFatLevel: Double? = null,
    val waistHipRatio:    Double? = null,
    val upperLower:       Double? = null,
)
