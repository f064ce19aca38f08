/*
 * Shows one soft lean mass row for the latest scan, with its change against the previous scan.
 */
package id.lorvevan.inbody.ui.screens

import androidx.compose.runtime.Composable
import id.lorvevan.inbody.data.InBodyLogic
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.ui.theme.BodyGreen as bodyGreen

@Composable
fun SoftLeanRow(latest: BodyScan, prev: BodyScan?, height: Double?, gender: String) {
    // Height may be null and is passed unchanged, together with gender, to the analysis that gives
    // the row's fill.
    MetricRow("Soft Lean Mass", fmt(latest.softLeanMassKg), "kg",
        InBodyLogic.delta(latest.softLeanMassKg, prev?.softLeanMassKg),
        InBodyLogic.analyzeSoftLean(latest.softLeanMassKg, height, gender).fill, bodyGreen)
}
