package id.lorvevan.inbody.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.lorvevan.inbody.data.InBodyLogic
import id.lorvevan.inbody.data.WibTime
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.ui.theme.Ink
import id.lorvevan.inbody.ui.theme.Mute
import id.lorvevan.inbody.ui.theme.Canvas
import id.lorvevan.inbody.ui.theme.Brand
import id.lorvevan.inbody.ui.theme.Line
import id.lorvevan.inbody.ui.theme.BodyGreen
import id.lorvevan.inbody.ui.theme.BodyWarn

// Latest score, three metric cards and a trend chart of the selected metric.
@Composable
private fun BodyDashboard(
    scans: List<BodyScan>,
    gender: String,
    patientHeight: Double?,
) {
    // scans must be non-empty, because last() throws on an empty list.
    val current = scans.last()
    // This is null when only one scan exists.
    val previous = scans.getOrNull(scans.size - 2)
    // Height: today's InBody entry, falling back to the profile height.
    val height = current.heightCm ?: patientHeight
    // "score" is not one of the card keys, so it falls to the else branch in every when below. The
    // selection is kept with remember and no key.
    var metric by remember { mutableStateOf("score") }

    val scoreDelta = InBodyLogic.delta(
        current.inbodyScore?.toDouble(),
        previous?.inbodyScore?.toDouble(),
        0,
    )
    val metrics = listOf(
        Triple("weight", "Weight (kg)", fmt(current.weightKg)),
        Triple("smm", "Skeletal Muscle Mass (kg)", fmt(current.smmKg)),
        Triple("pbf", "Percent Body Fat (%)", fmt(current.pbf)),
    )
    // This list must stay in the same order as metrics, because the cards read statuses[i] by the
    // same index.
    val statuses = listOf(
        InBodyLogic.analyzeWeight(current.weightKg, height, gender).status,
        InBodyLogic.analyzeSmm(current.smmKg, height, gender).status,
        InBodyLogic.analyzePbf(current.pbf, gender).status,
    )

    Column {
        // Hero score card: composition score on canvas; tap selects the score chart.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Canvas)
                .clickable { metric = "score" }
                .padding(16.dp),
        ) {
            Eyebrow("Latest · ${WibTime.formatDay(current.testedAt)}")
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    current.inbodyScore?.toString() ?: "—",
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Ink,
                    letterSpacing = (-1).sp,
                )
                Text(
                    "BODY COMPOSITION SCORE",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Mute,
                    modifier = Modifier.padding(start = 10.dp, bottom = 8.dp),
                )
            }
            // A zero delta counts as improvement and shows ▲ with the "Good" tone.
            if (scoreDelta != null)
                StatusPill(
                    "${if (scoreDelta >= 0) "▲" else "▼"} " +
                        "${InBodyLogic.formatDelta(scoreDelta, 0)} vs last visit",
                    if (scoreDelta >= 0) "Good" else "Watch",
                )
        }

        // Three secondary metric cards - tap selects the mini chart below.
        Spacer(Modifier.height(10.dp))
        // Top alignment keeps the cards' labels level when the longer label wraps to more lines
        // than the others.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            metrics.forEachIndexed { i, (key, label, value) ->
                val selected = metric == key
                Column(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .border(
                            width = if (selected) 1.5.dp else 1.dp,
                            color = if (selected) Brand else Line,
                            shape = RoundedCornerShape(12.dp),
                        )
                        .clickable { metric = key }
                        .padding(10.dp),
                ) {
                    Text(label, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = Mute, lineHeight = 13.sp)
                    Text(
                        value,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = Ink,
                        modifier = Modifier.padding(top = 6.dp, bottom = 8.dp),
                    )
                    // The status string is used as both the pill text and its tone.
                    StatusPill(statuses[i], statuses[i])
                }
            }
        }

        // Trend chart for the selected metric (last 10 scans) + monthly rate.
        val last10 = scans.takeLast(10)
        // The keys here must match those in metrics. A missing SMM, PBF or score becomes 0.0, so
        // gaps plot as zero and also feed monthlyRate.
        val values = when (metric) {
            "weight" -> last10.map { it.weightKg }
            "smm" -> last10.map { it.smmKg ?: 0.0 }
            "pbf" -> last10.map { it.pbf ?: 0.0 }
            else -> last10.map { it.inbodyScore?.toDouble() ?: 0.0 }
        }
        val accent = when (metric) {
            "weight" -> Brand
            "smm" -> BodyGreen
            "pbf" -> BodyWarn
            else -> Ink
        }
        val unit = when (metric) {
            "weight", "smm" -> "kg"
            "pbf" -> "%"
            else -> "pts"
        }
        val label = when (metric) {
            "weight" -> "Weight"
            "smm" -> "Skeletal Muscle Mass"
            "pbf" -> "Percent Body Fat"
            else -> "Body Composition Score"
        }
        // The rate is worked out only from the charted points, which are at most the last 10
        // scans.
        val rate = InBodyLogic.formatRate(InBodyLogic.monthlyRate(values), unit)
        Spacer(Modifier.height(10.dp))
        // The label counts every scan while the chart holds at most 10. With 14 scans it reads "14
        // scans" over 10 points.
        TrendCard(
            label = "$label · ${scans.size} scans",
            value = values.lastOrNull()?.let { fmt(it) } ?: "—",
            unit = unit,
            rate = rate,
            values = values,
            accent = accent,
        )
    }
}
