package id.lorvevan.inbody.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.lorvevan.inbody.BodyTab
import id.lorvevan.inbody.ClinicUiState
import id.lorvevan.inbody.ClinicViewModel
import id.lorvevan.inbody.data.ClinicPhone
import id.lorvevan.inbody.ui.theme.brand
import id.lorvevan.inbody.ui.theme.canvas
import id.lorvevan.inbody.ui.theme.danger
import id.lorvevan.inbody.ui.theme.ink
import id.lorvevan.inbody.ui.theme.mute

@Composable
fun BodyStep(state: ClinicUiState, vm: ClinicViewModel) {
    val p = state.bodyPatient
    // Ascending order keeps the trend chart chronological. History re-sorts newest first, and the
    // latest scan is picked with maxBy, so neither depends on this order.
    val scans = state.bodyScans.sortedBy { it.measuredAt }

    Panel {
        Eyebrow("BODY")
        Text("Body Composition", color = ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.4).sp, modifier = Modifier.padding(top = 4.dp))
        Text(
            "Look up a member by phone. This is separate from the clinic measurement flow.",
            color = mute, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 6.dp, bottom = 14.dp)
        )

        PhoneField(value = state.bodyQuery, onChange = vm::bodyQueryChanged)
        Spacer(Modifier.height(10.dp))
        // Disabled during a lookup so it cannot fire duplicate requests, and until the query
        // passes ClinicPhone.isOk.
        PrimaryButton("Look up", enabled = !state.bodyLookingUp && ClinicPhone.isOk(state.bodyQuery), loading = state.bodyLookingUp, onClick = vm::lookupBody)

        if (state.bodyError != null) {
            Text(state.bodyError, color = danger, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
        }

        if (p != null) {
            Text(
                listOfNotNull(p.name.ifBlank { null }, "+62 ${ClinicPhone.preview(p.phone.ifBlank { p.phoneLocal })}").joinToString("  ·  "),
                color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp),
            )
        }

        // Shown only after a member was found without error, so the empty-scan message never
        // appears before the first lookup.
        if (scans.isEmpty() && p != null && state.bodyError == null) {
            Text("Get to Know Your Body Composition. No InBody scans are on file yet.", color = mute, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
        }

        if (scans.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            BodyTabs(state.bodyTab, vm::setBodyTab)
            Spacer(Modifier.height(14.dp))
            when (state.bodyTab) {
                // The patient may be null while scans are present, so gender and height are passed
                // as nullable and the evaluator must cope with missing values.
                BodyTab.Dashboard -> BodyDashboard(scans, p?.gender, p?.heightCm)
                BodyTab.Detail -> BodyDetail(scans, p?.gender, p?.heightCm)
                BodyTab.History -> BodyHistory(scans)
            }
        }

        Spacer(Modifier.height(12.dp))
        GhostButton("Back", onClick = vm::closeBodyView)
    }
}

@Composable
private fun BodyTabs(tab: BodyTab, onTab: (BodyTab) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(canvas, RoundedCornerShape(10.dp)).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // One equal-width tab per BodyTab entry, in declaration order, labelled with the enum
        // name.
        BodyTab.entries.forEach { t ->
            val selected = tab == t
            Text(
                t.name,
                color = if (selected) Color.White else mute,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (selected) brand else Color.Transparent)
                    .clickable { onTab(t) }.padding(vertical = 8.dp)
            )
        }
    }
}

@Composable
private fun BodyDashboard(list: List<BodyScan>, gender: String?, heightCm: Double?) {
    // Returns without drawing anything when the list is empty.
    val latest = list.maxByOrNull { it.measuredAt } ?: return
    val eval = BodyEvaluator.evaluate(latest, gender, heightCm)
    BodyOverview(list, eval, gender)
    Spacer(Modifier.height(14.dp))
    BodyMetrics(latest, eval, gender)
}

@Composable
private fun BodyDetail(list: List<BodyScan>, gender: String?, heightCm: Double?) {
    val latest = list.maxByOrNull { it.measuredAt } ?: return
    BodyGauges(BodyEvaluator.evaluate(latest, gender, heightCm))
    Spacer(Modifier.height(14.dp))
    BodySegmentalMuscleChart(latest, gender)
    Spacer(Modifier.height(14.dp))
    BodySegmentalFatChart(latest, gender)
}

@Composable
private fun BodyHistory(list: List<BodyScan>) {
    // Keeps scans with at least one charted value. A line needs two such points, so fewer leaves
    // only the per-scan cards.
    val trend = list.filter { it.values.weightKg != null || it.values.skeletalMuscleKg != null || it.values.bodyFatKg != null || it.values.ecwTbwRatio != null }
    if (trend.size >= 2) BodyLineChart(trend)
    Spacer(Modifier.height(14.dp))
    list.sortedByDescending { it.measuredAt }.forEach { scan ->
        Text(fmtBodyDate(scan.measuredAt), color = mute, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp, bottom = 6.dp))
        // A device model with no report block definition gets just its date heading and no cards.
        BodyReportBlocks[scan.deviceModel]?.forEach { setEntry ->
            val rows = setEntry.values.mapNotNull { def ->
                val v = BodyEvaluator.valueOf(scan.values, def.key) ?: return@mapNotNull null
                Triple(def.shortLabel, def.key.fmt(v), BodyEvaluator.colorOf(BodyEvaluator.rate(scan.values, def.key, scan.deviceModel)))
            }
            if (rows.isNotEmpty()) BodySetCard(setEntry.label, rows)
        }
    }
}
