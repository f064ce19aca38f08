/*
 * Shows the BMI and percent body fat rows for the latest scan, each with its change against the
 * previous scan, which may be null.
 */
package id.lorvevan.inbody.ui.screens

import androidx.compose.runtime.Composable
import id.lorvevan.inbody.data.InBodyLogic
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.ui.theme.BodyGreen as bodyGreen
import id.lorvevan.inbody.ui.theme.BodyWarn as bodyWarn

@Composable
fun BmiPbfRows(latest: BodyScan, prev: BodyScan?, gender: String) {
    // BMI analysis takes no gender and its row uses the warning colour, while the body fat
    // analysis takes gender and its row uses green.
    MetricRow("BMI", fmt(latest.bmi),            "kg/m²",
        InBodyLogic.delta(latest.bmi, prev?.bmi),
        InBodyLogic.analyzeBmi(latest.bmi).fill,  bodyWarn)
    MetricRow("Percent Body Fat", fmt(latest.pbf), "%",
        InBodyLogic.delta(latest.pbf, prev?.pbf),
        InBodyLogic.analyzePbf(latest.pbf, gender).fill, bodyGreen)
}
