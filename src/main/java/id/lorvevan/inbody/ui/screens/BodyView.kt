/*
 * Shows a phone-number lookup form and, once scans come back, one of three tabbed views of a
 * member's body-composition history. Data comes in only through ClinicUiState, and every user
 * action goes back out through callbacks built from ClinicViewModel, so the screen itself keeps
 * only the dashboard's selected metric. BodyStep sorts the scans once and passes that same list to
 * BodyDashboard, BodyDetail and BodyHistory. Each of them reads the end of the list as the newest
 * scan, and they must only be called with a non-empty list. The shared builders below (TrendCard
 * with Sparkline, MetricRow with InBodyBar, StatusPill and fmt) turn numbers into cards, pills and
 * bars.
 */
package id.lorvevan.inbody.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.lorvevan.inbody.BodyTab
import id.lorvevan.inbody.ClinicUiState
import id.lorvevan.inbody.ClinicViewModel
import id.lorvevan.inbody.data.ClinicPhone
import id.lorvevan.inbody.data.InBodyLogic
import id.lorvevan.inbody.data.WibTime
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.ui.theme.BodyGreen as bodyGreen
import id.lorvevan.inbody.ui.theme.BodyWarn as bodyWarn
import id.lorvevan.inbody.ui.theme.Brand as brand
import id.lorvevan.inbody.ui.theme.Canvas as canvas
import id.lorvevan.inbody.ui.theme.Danger as danger
import id.lorvevan.inbody.ui.theme.Faint as faint
import id.lorvevan.inbody.ui.theme.Ink as ink
import id.lorvevan.inbody.ui.theme.Line as line
import id.lorvevan.inbody.ui.theme.Mute as mute

@Composable
fun BodyStep(state: ClinicUiState, vm: ClinicViewModel) {
    // The patient can be null, so every use below either checks it or reads it through a safe
    // call.
    val p = state.bodyPatient
    // Ascending order keeps the trend charts chronological, and every tab takes the last scan as
    // the latest, so all of them depend on this order.
    val scans = state.bodyScans.sortedWith(BodyStepTestedAtComparator())

    Panel {
        Eyebrow("BODY")
        Text("Body Composition", color = ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.4).sp, modifier = Modifier.padding(top = 4.dp))
        Text(
            "Look up a member by phone. This is separate from the clinic measurement flow.",
            color = mute, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 6.dp, bottom = 14.dp)
        )

        PhoneField(value = state.bodyQuery, onChange = BodyStepQueryFunction(vm))
        Spacer(Modifier.height(10.dp))
        // The button is enabled only when no lookup is running and ClinicPhone.isOk accepts the
        // current digits. While bodyLookingUp is true, it is disabled and shows a spinner instead
        // of its label.
        PrimaryButton("Look up", enabled = !state.bodyLookingUp && ClinicPhone.isOk(state.bodyQuery), loading = state.bodyLookingUp, onClick = BodyStepLookupBody(vm))

        // An error also hides the "no scans yet" message further down, because that message checks
        // bodyError too.
        if (state.bodyError != null) {
            Text(state.bodyError, color = danger, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp))
        }

        if (p != null) {
            // A blank name is dropped by listOfNotNull, and a blank phone falls back to
            // phoneLocal. For example, an empty name leaves only the "+62 …" part, so no separator
            // dot appears.
            Text(
                listOfNotNull(p.name.ifBlank { null }, "+62 ${ClinicPhone.preview(p.phone.ifBlank { p.phoneLocal })}").joinToString("  ·  "),
                color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 16.dp),
            )
        }

        // The message needs a patient and no error. Before any lookup, or beside an error, it
        // stays hidden even though the list is empty.
        if (scans.isEmpty() && p != null && state.bodyError == null) {
            Text("Get to Know Your Body Composition. No InBody scans are on file yet.", color = mute, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
        }

        // This guard keeps the tab composables from ever seeing an empty list. They call last(),
        // and History also calls first(), and both throw on an empty list.
        if (scans.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            // The selected tab lives in the UI state rather than in local remember, so changing it
            // always goes through the view model.
            BodyTabs(state.bodyTab, BodyStepSetBodyTab(vm))
            Spacer(Modifier.height(14.dp))
            when (state.bodyTab) {
                // The patient may be null while scans are present, so gender and height are passed
                // as nullable and the tabs must cope with missing values.
                BodyTab.Dashboard -> BodyDashboard(scans, p?.gender, p?.heightCm)
                BodyTab.Detail -> BodyDetail(scans, p?.gender, p?.heightCm)
                BodyTab.History -> BodyHistory(scans)
            }
        }

        Spacer(Modifier.height(12.dp))
        GhostButton("Back", onClick = vm::closeBodyView)
    }
}

/**
 * Draws one equal-width chip per BodyTab entry, in declaration order, labelled with the enum name.
 * It holds no state, so the highlight moves only after the caller passes back the new tab.
 */
@Composable
private fun BodyTabs(tab: BodyTab, onTab: (BodyTab) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(canvas, RoundedCornerShape(10.dp)).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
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

// Latest score, three metric cards and a trend chart of the selected metric.
@Composable
private fun BodyDashboard(
    scans: List<BodyScan>,
    gender: String?,
    patientHeight: Double?,
) {
    // The newest scan is last because BodyStep sorts the list ascending.
    val current = scans.last()
    // With a single scan, this is getOrNull(-1), which is null. The score delta below then comes
    // out without a previous value.
    val previous = scans.getOrNull(scans.size - 2)
    // Height: today's InBody entry, falling back to the profile height.
    val height = current.heightCm ?: patientHeight
    // Holds one of "score", "weight", "smm" or "pbf". Because it is plain remember state, it
    // resets to "score" whenever this tab leaves the composition, for example after switching to
    // another tab and back.
    var metric by remember { mutableStateOf("score") }

    val scoreDelta = InBodyLogic.delta(
        current.inbodyScore?.toDouble(),
        previous?.inbodyScore?.toDouble(),
        0,
    )
    // Each Triple holds a key, a label and a formatted value. The key must match the strings
    // tested in the when blocks below, and the list order must match statuses, which is read by
    // index.
    val metrics = listOf(
        Triple("weight", "Weight (kg)", fmt(current.weightKg)),
        Triple("smm", "Skeletal Muscle Mass (kg)", fmt(current.smmKg)),
        Triple("pbf", "Percent Body Fat (%)", fmt(current.pbf)),
    )
    // Each status string is used both as the pill text and as the colour key in StatusPill, so a
    // status such as "Over" or "Under" picks its own tint.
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
                .background(canvas)
                .clickable { metric = "score" }
                .padding(16.dp),
        ) {
            Eyebrow("Latest · ${WibTime.formatDay(current.testedAt)}")
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    current.inbodyScore?.toString() ?: "—",
                    fontSize = 40.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = ink,
                    letterSpacing = (-1).sp,
                )
                Text(
                    "BODY COMPOSITION SCORE",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = mute,
                    modifier = Modifier.padding(start = 10.dp, bottom = 8.dp),
                )
            }
            // Zero counts as an improvement. A delta of 0 shows ▲ with "Good" colours, and only a
            // negative delta shows ▼ with "Watch" colours.
            if (scoreDelta != null)
                StatusPill(
                    "${if (scoreDelta >= 0) "▲" else "▼"} " +
                        "${InBodyLogic.formatDelta(scoreDelta, 0)} vs last visit",
                    if (scoreDelta >= 0) "Good" else "Watch",
                )
        }

        // Three secondary metric cards - tap selects the mini chart below.
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The index i pairs each card with statuses[i], so adding a metric means adding
            // entries to both lists in the same position.
            metrics.forEachIndexed { i, (key, label, value) ->
                val selected = metric == key
                Column(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .border(
                            width = if (selected) 1.5.dp else 1.dp,
                            color = if (selected) brand else line,
                            shape = RoundedCornerShape(12.dp),
                        )
                        .clickable { metric = key }
                        .padding(10.dp),
                ) {
                    Text(label, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = mute, lineHeight = 13.sp)
                    Text(
                        value,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                        color = ink,
                        modifier = Modifier.padding(top = 6.dp, bottom = 8.dp),
                    )
                    // If the status is null or blank, StatusPill draws nothing, so the card simply
                    // has no pill.
                    StatusPill(statuses[i], statuses[i])
                }
            }
        }

        // Trend chart for the selected metric (last 10 scans) + monthly rate.
        val last10 = scans.takeLast(10)
        // A missing SMM, PBF or score becomes 0.0. That gap is plotted as a drop to zero and also
        // feeds into the monthly rate. Weight is taken directly.
        val values = when (metric) {
            "weight" -> last10.map { it.weightKg }
            "smm" -> last10.map { it.smmKg ?: 0.0 }
            "pbf" -> last10.map { it.pbf ?: 0.0 }
            else -> last10.map { it.inbodyScore?.toDouble() ?: 0.0 }
        }
        // This when block and the next two share the "score" case through else. A new metric key
        // needs a branch in each of them as well as a Triple above.
        val accent = when (metric) {
            "weight" -> brand
            "smm" -> bodyGreen
            "pbf" -> bodyWarn
            else -> ink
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
        // If formatRate yields null, TrendCard leaves out the rate pill.
        val rate = InBodyLogic.formatRate(InBodyLogic.monthlyRate(values), unit)
        Spacer(Modifier.height(10.dp))
        // The label counts every scan, while the chart shows at most ten. With 14 scans, it reads
        // "· 14 scans" over 10 plotted points. The list is non-empty here, so the value is never
        // the dash.
        TrendCard(
            label = "$label · ${scans.size} scans",
            value = values.lastOrNull()?.let { fmt(it) } ?: "—",
            unit = unit,
            rate = rate,
            series = values,
            color = accent,
        )
    }
}

// Lays out the body-composition cards for the latest scan, compared against the previous one.
// MetricRow, DetailBlock, StatusPill and fmt are declared elsewhere in this file.
@Composable
private fun BodyDetail(bodyScans: List<BodyScan>, gender: String?, fallbackHeightCm: Double?) {
    val latest = bodyScans.last()
    // Same second-to-last lookup as the dashboard: with one scan, lastIndex - 1 is -1, so there is
    // no previous scan and every delta below compares against null.
    val previous = bodyScans.getOrNull(bodyScans.lastIndex - 1)
    val ht = latest.heightCm ?: fallbackHeightCm
    // The result supplies the title, the bars as label/value pairs, the shape text and the blurb
    // for the CID card.
    val cid = InBodyLogic.cid(latest, ht, gender)

    Column {
        Eyebrow("Last check · ${WibTime.formatShort(latest.testedAt)}")
        Spacer(Modifier.height(8.dp))

        DetailBlock("Muscle-Fat Analysis") {
            MetricRow(
                "Weight", fmt(latest.weightKg), "kg",
                InBodyLogic.delta(latest.weightKg, previous?.weightKg),
                InBodyLogic.analyzeWeight(latest.weightKg, ht, gender).fill, bodyGreen,
            )
            MetricRow(
                "Skeletal Muscle Mass", fmt(latest.smmKg), "kg",
                InBodyLogic.delta(latest.smmKg, previous?.smmKg),
                InBodyLogic.analyzeSmm(latest.smmKg, ht, gender).fill, bodyGreen,
            )
            MetricRow(
                "Body Fat Mass", fmt(latest.bodyFatResolved), "kg",
                InBodyLogic.delta(latest.bodyFatResolved, previous?.bodyFatResolved),
                InBodyLogic.analyzeFatMass(latest.bodyFatResolved, ht, gender).fill, bodyGreen,
            )
        }
        Spacer(Modifier.height(10.dp))

        // CID card: bar chart with the body shape letter drawn behind it
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .border(1.dp, line, RoundedCornerShape(12.dp)).padding(14.dp)
        ) {
            Text("CID", color = mute, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(
                cid.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
            )
            // Bars are scaled against the larger of 100 and the tallest bar. With bars of 80 and
            // 120, maxV is 120, giving widths of 0.67 and 1.0. If every bar is 100 or less, a bar
            // of 50 fills half the track. An empty bar list falls back to 100.
            val maxV = (cid.bars.maxOfOrNull { it.second } ?: 100.0).coerceAtLeast(100.0)
            // The bar tracks take 72% of the width, which leaves room at the right for the faint
            // shape text aligned to CenterEnd.
            Box(contentAlignment = Alignment.TopStart) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    cid.bars.forEach { (_, v) ->
                        Box(
                            Modifier.fillMaxWidth(0.72f).height(14.dp)
                                .clip(RoundedCornerShape(4.dp)).background(canvas)
                        ) {
                            Box(
                                Modifier.fillMaxWidth(
                                    (v / maxV).toFloat().coerceIn(0.02f, 1f)
                                ).height(14.dp).background(bodyGreen, RoundedCornerShape(4.dp))
                            )
                        }
                    }
                }
                Text(
                    cid.shape, color = mute.copy(.25f), fontSize = 56.sp,
                    fontWeight = FontWeight.ExtraBold, modifier = Modifier.align(Alignment.CenterEnd),
                )
            }
            Text(
                cid.blurb, color = mute, fontSize = 12.sp, lineHeight = 18.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        Spacer(Modifier.height(10.dp))

        DetailBlock("Obesity Analysis") {
            // Copied into a local so that the null check smart-casts it for the calls inside.
            val pbm = latest.pbmPercent
            if (pbm != null) {
                // Only two tick labels are passed, so SpaceBetween pins them to the two ends of
                // the bar. highlight keeps its default of true, so the middle marker is drawn.
                MetricRow(
                    "PBM (%)", fmt(pbm), "%",
                    InBodyLogic.delta(pbm, previous?.pbmPercent),
                    InBodyLogic.analyzePbm(pbm, gender).fill, bodyGreen,
                    ticks = listOf("90", "110"),
                )
            }
            val pfm = latest.pfmKg
            if (pfm != null) {
                MetricRow(
                    "PFM (kg)", fmt(pfm), "kg",
                    InBodyLogic.delta(pfm, previous?.pfmKg),
                    InBodyLogic.analyzePfm(pfm, ht, gender).fill, bodyGreen,
                    ticks = listOf("Min", "Ideal", "Mx"),
                )
            }
        }

        // The card is composed only when at least one of its rows exists, so it is never shown
        // empty.
        if (latest.waistHipRatio != null || latest.visceralFatLevel != null) {
            Spacer(Modifier.height(10.dp))
            DetailBlock("Abdominal Obesity Analysis") {
                latest.waistHipRatio?.let {
                    MetricRow(
                        "Waist Hip Ratio", fmt(it, 2), "",
                        InBodyLogic.delta(it, previous?.waistHipRatio, 2),
                        InBodyLogic.analyzeWhr(it, gender).fill, bodyGreen,
                    )
                }
                latest.visceralFatLevel?.let {
                    // The trailing false fills highlight by position after the named ticks, so
                    // this bar has no middle marker.
                    MetricRow(
                        "Visceral Fat Level", "$it", "Lv",
                        InBodyLogic.delta(it.toDouble(), previous?.visceralFatLevel?.toDouble(), 0),
                        InBodyLogic.analyzeVisceral(it).fill, bodyGreen, ticks = listOf("Low", "High"), false,
                    )
                }
            }
        }

        // A null result leaves the whole balance card out. An "Unbalanced" status gets the warning
        // tint in StatusPill.
        InBodyLogic.upperLower(latest.upperLower)?.let { status ->
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .border(1.dp, line, RoundedCornerShape(12.dp)).padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("Body Balance Evaluation", color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Upper-Lower", color = mute, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                }
                StatusPill(status, status)
            }
        }

        Spacer(Modifier.height(10.dp))
        DetailBlock("Body Composition Analysis") {
            latest.ecwTbwRatio?.let {
                // Three decimals are used for both the value and the delta of this ratio.
                MetricRow(
                    "ECW/TBW", fmt(it, 3), "",
                    InBodyLogic.delta(it, previous?.ecwTbwRatio, 3),
                    InBodyLogic.analyzeEcwTbw(it).fill, bodyGreen, ticks = listOf("Muscle", "Fat"),
                )
            }
            latest.bmiResolved?.let {
                MetricRow(
                    "Body Mass Index", fmt(it, 1), "",
                    InBodyLogic.delta(it, previous?.bmiResolved),
                    InBodyLogic.analyzeBmi(it).fill, bodyGreen,
                )
            }
            // This row is gated on bodyFatResolved rather than on pbf itself.
            if (latest.bodyFatResolved != null) {
                MetricRow(
                    "Body Fat %", fmt(latest.pbf, 1), "%",
                    InBodyLogic.delta(latest.pbf, previous?.pbf),
                    InBodyLogic.analyzePbf(latest.pbf, gender).fill, bodyGreen,
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        DetailBlock("Comprehensive Analysis") {
            // A null barValue leaves the row without a range bar, and a missing BMR shows as a
            // dash.
            MetricRow(
                "Basal Metabolic Rate", latest.bmrResolved?.toString() ?: "—", "kcal",
                InBodyLogic.delta(latest.bmrResolved?.toDouble(), previous?.bmrResolved?.toDouble(), 0),
                null, bodyGreen,
            )
        }
    }
}

// Recent-scans history: a header, trend charts, and a row for each of the latest scans.
@Composable
private fun BodyHistory(list: List<BodyScan>) {
    // The list is sorted ascending, so takeLast keeps the ten newest scans. first() in the header
    // is therefore the oldest scan on file.
    val recent = list.takeLast(10)
    val latest = list.last()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The span runs from the first scan's day, and the count covers every scan, not just the
        // ten charted.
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
        // asReversed lists the newest scan first without reordering the charted series above.
        recent.asReversed().forEach { s ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(WibTime.formatShort(s.testedAt), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ink)
                    // A null score or BMR prints as a dash through the elvis operator inside the
                    // template.
                    Text("Score ${s.inbodyScore ?: "—"} · BMR ${s.bmrResolved ?: "—"}", fontSize = 11.sp, color = mute)
                }
                Text("${fmt(s.weightKg)}kg", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = ink)
                Spacer(Modifier.width(10.dp))
                Text("${fmt(s.smmKg)}kg", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = bodyGreen)
                Spacer(Modifier.width(10.dp))
                Text("${fmt(s.pbf)}%", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = bodyWarn)
            }
        }
        // The footer repeats the newest scan's date, taken from the full list.
        Text("Latest ${WibTime.formatShort(latest.testedAt)}", fontSize = 11.sp, color = faint)
    }
}

/**
 * Shows a label, a big value with its unit, an optional rate pill and a sparkline. Both the
 * dashboard and the history tab build it with the same arguments.
 */
@Composable
private fun TrendCard(label: String, value: String, unit: String, rate: String?, series: List<Double>, color: Color) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, line, RoundedCornerShape(12.dp)).padding(14.dp)) {
        Text(label, color = mute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Bottom) {
            Text(value, color = ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text(unit, modifier = Modifier.padding(start = 6.dp, bottom = 4.dp), color = mute, fontSize = 13.sp)
            // Takes the leftover width so the rate pill sits at the right edge of the row.
            Spacer(Modifier.weight(1f))
            // The pill always uses the "Normal" styling, whatever the sign of the rate.
            if (rate != null) StatusPill(rate, "Normal")
        }
        // The sparkline always gets at least one point
        Sparkline(series.ifEmpty { listOf(0.0) }, color)
    }
}

/**
 * The title is padded by 14dp, which lines it up with the 14dp horizontal padding that MetricRow
 * puts on each row inside.
 */
@Composable
private fun DetailBlock(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .border(1.dp, line, RoundedCornerShape(12.dp))) {
        Text(title, modifier = Modifier.padding(14.dp), color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        content()
    }
}

// Metric row: stacks a label, a value with an optional note, a delta pill and a range bar.
@Composable
fun MetricRow(
    label: String, value: String, note: String, delta: Double?, barValue: Double?,
    barColor: Color, ticks: List<String> = listOf("Under", "Normal", "Over"), highlight: Boolean = true,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
        Text(label, color = mute, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(value, color = ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            if (note.isNotBlank()) Text(note, color = mute, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp, bottom = 3.dp))
        }
        // formatDelta is called with its default precision here. A null delta, or a null formatted
        // result, draws no pill, and any delta uses the "Normal" styling regardless of direction.
        InBodyLogic.formatDelta(delta)?.let { StatusPill(it, "Normal") }
        // A null barValue drops the range bar entirely, so barColor, ticks and highlight are
        // then ignored.
        if (barValue != null) InBodyBar(barValue, barColor, ticks, highlight)
    }
}

/**
 * Draws a rounded track with a filled part, an optional white middle marker, and tick labels
 * spread underneath.
 */
@Composable
private fun InBodyBar(
    value: Double,
    color: Color,
    labels: List<String>,
    showMid: Boolean,
) {
    // Fill fraction: the value read as a percentage, clamped to 0..100.
    val fraction = value.toFloat().coerceIn(0f, 100f) / 100f
    Column(modifier = Modifier.padding(top = 8.dp)) {
        Box(
            modifier = Modifier.fillMaxWidth().height(10.dp)
                .clip(RoundedCornerShape(4.dp)).background(canvas),
        ) {
            // With value 150, the fraction is clamped to 1 and fills the track. With -5, it is 0
            // and the track shows empty.
            Box(
                modifier = Modifier.fillMaxWidth(fraction).height(10.dp)
                    .background(color, RoundedCornerShape(4.dp)),
            )
            // The marker is drawn after the fill, so it shows on top of the coloured part.
            if (showMid) {
                // Thin marker at the middle of the track.
                Box(
                    modifier = Modifier.align(Alignment.Center).width(2.dp).height(10.dp)
                        .background(Color.White.copy(alpha = 0.95f)),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // SpaceBetween puts two labels at the ends. With three, the middle one is centred.
            for (label in labels) {
                Text(label, color = mute, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun StatusPill(
    s: String?,
    status: String,
) {
    // The early return lets callers pass nullable results straight in. A null or blank text draws
    // nothing at all.
    if (s.isNullOrBlank()) return
    // Colours are chosen by the status string. Any value not listed, including "Normal", falls to
    // the else branch and gets the light green tint.
    val (c, fg) = when (status) {
        "Good" -> bodyGreen.copy(alpha = 0.18f) to bodyGreen
        "High" -> Color(0x24C45C2A) to bodyWarn
        "Over" -> Color(0x24C45C2A) to bodyWarn
        "Under" -> brand.copy(alpha = 0.12f) to brand
        "Watch" -> Color(0x24C45C2A) to bodyWarn
        "Unbalanced" -> Color(0x24C45C2A) to bodyWarn
        else -> bodyGreen.copy(alpha = 0.14f) to bodyGreen
    }
    Text(s, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(c)
            .padding(horizontal = 10.dp, vertical = 4.dp))
}

// Formats a number with the given count of decimals; a missing value shows as a dash.
fun fmt(value: Double?, digits: Int = 1): String {
    if (value == null) return "\u2014"
    // For example, fmt(72.456) gives "72.5" and fmt(1.0366, 3) gives "1.037". The format uses the
    // default locale, so the decimal separator follows it.
    return "%.${digits}f".format(value)
}

@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // The whole screen scrolls as one column, which lets the long detail and history cards fit on
    // small screens.
    Column(
        Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(20.dp),
        content = content,
    )
}

@Composable
private fun Eyebrow(text: String) {
    Text(text, color = brand, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}

// Digits only; shown as "812 3456 7890" after a fixed +62.
@Composable
private fun PhoneField(value: String, onChange: (String) -> Unit) {
    // Filtering keeps only digits, so typed or pasted spaces, dashes and plus signs are dropped.
    // ClinicPhone.grouping changes only how the text is displayed, and the stored query stays
    // plain digits.
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter(Char::isDigit)) },
        modifier = Modifier.fillMaxWidth(),
        prefix = { Text("+62 ", color = mute) },
        placeholder = { Text("812 3456 7890", color = faint) },
        visualTransformation = ClinicPhone.grouping,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
    )
}

@Composable
private fun PrimaryButton(text: String, enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = brand),
    ) {
        // While loading, the spinner replaces the label, so the button keeps its size.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun GhostButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(text, color = mute, fontWeight = FontWeight.SemiBold)
    }
}

// The series as a line scaled between its own lowest and highest values.
@Composable
private fun Sparkline(series: List<Double>, color: Color) {
    Canvas(Modifier.fillMaxWidth().padding(top = 10.dp).height(40.dp)) {
        // min() and max() throw on an empty list, and TrendCard prevents that by substituting a
        // single zero.
        val lo = series.min()
        // A flat series has a span of 0, so 1.0 is used instead. Every point then has v - lo = 0
        // and is drawn along the bottom edge.
        val span = (series.max() - lo).takeIf { it > 0 } ?: 1.0
        // With a single value the step is 0, so the path holds only its starting point.
        val step = if (series.size > 1) size.width / (series.size - 1) else 0f
        val path = Path()
        series.forEachIndexed { i, v ->
            val y = size.height * (1f - ((v - lo) / span).toFloat())
            if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
    }
}
