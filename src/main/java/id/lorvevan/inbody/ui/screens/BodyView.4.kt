package id.lorvevan.inbody.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.lorvevan.inbody.data.InBodyLogic
import id.lorvevan.inbody.data.WibTime
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.ui.theme.bodyGreen
import id.lorvevan.inbody.ui.theme.bodyWarn
import id.lorvevan.inbody.ui.theme.brand
import id.lorvevan.inbody.ui.theme.faint
import id.lorvevan.inbody.ui.theme.ink
import id.lorvevan.inbody.ui.theme.mute

// Recent-scans history: a header, trend charts, and a row for each of the latest scans.
@Composable
private fun BodyHistory(list: List<BodyScan>) {
    // Charts and rows use at most the 10 newest scans. The code treats the list as ordered oldest
    // first, so takeLast keeps the latest ones.
    val recent = list.takeLast(10)
    // list must not be empty: last() here and first() below throw NoSuchElementException on an
    // empty list.
    val latest = list.last()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Eyebrow("${WibTime.formatDay(list.first().testedAt)} ~ Recent · ${list.size} scans")
        Spacer(Modifier.height(8.dp))

        // Trend cards for each tracked metric
        listOf(
            HistoryChart("InBody Score", "pts", ink, recent.map { it.inbodyScore?.toDouble() ?: 0.0 }),
            HistoryChart("Basal Metabolic Rate", "kcal", bodyGreen, recent.map { it.bmrResolved?.toDouble() ?: 0.0 }),
            HistoryChart("Weight", "kg", brand, recent.map { it.weightKg }),
            HistoryChart("Percent Body Fat", "%", bodyWarn, recent.map { it.pbf ?: 0.0 }),
        ).forEach { chart ->
            TrendCard(
                label = "${chart.label} · ${list.size} scans",
                value = fmt(chart.series.lastOrNull()),
                unit = chart.unit,
                rate = InBodyLogic.formatRate(InBodyLogic.monthlyRate(chart.series), chart.unit),
                series = chart.series,
                color = chart.color,
            )
            Spacer(Modifier.height(10.dp))
        }

        // Last 10 scans list
        Text("Last 10 scans", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = ink, modifier = Modifier.padding(bottom = 8.dp))
        // asReversed gives a reversed view without copying, so the newest scan is listed at the
        // top.
        recent.asReversed().forEach { s ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) makes the date column take the leftover width, pushing the three
                // figures to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(WibTime.formatShort(s.testedAt), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ink)
                    // A null score or BMR shows as "—" here, while the charts above plot it as
                    // 0.0.
                    Text("Score ${s.inbodyScore ?: "—"} · BMR ${s.bmrResolved ?: "—"}", fontSize = 11.sp, color = mute)
                }
                Text("${fmt(s.weightKg)}kg", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = ink)
                Spacer(Modifier.width(10.dp))
                Text("${fmt(s.smmKg)}kg", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = bodyGreen)
                Spacer(Modifier.width(10.dp))
                Text("${fmt(s.pbf)}%", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = bodyWarn)
            }
        }
        Text("Latest ${WibTime.formatShort(latest.testedAt)}", fontSize = 11.sp, color = faint)
    }
}
