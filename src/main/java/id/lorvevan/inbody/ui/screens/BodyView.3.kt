package id.lorvevan.inbody.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.lorvevan.inbody.data.InBodyLogic
import id.lorvevan.inbody.data.WibTime
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.ui.theme.bodyGreen
import id.lorvevan.inbody.ui.theme.canvas
import id.lorvevan.inbody.ui.theme.ink
import id.lorvevan.inbody.ui.theme.line
import id.lorvevan.inbody.ui.theme.mute

// Lays out the body-composition cards for the latest scan, compared against the previous one.
// MetricRow, DetailBlock, StatusPill and fmt are declared elsewhere in this file.
@Composable
private fun BodyDetail(bodyScans: List<BodyScan>, gender: String, fallbackHeightCm: Double?) {
    // The caller must pass a non-empty list, because last() throws on an empty one.
    val latest = bodyScans.last()
    // With a single scan, getOrNull(-1) yields null, so every delta below gets a null previous
    // value.
    val previous = bodyScans.getOrNull(bodyScans.lastIndex - 1)
    val profileHeight = fallbackHeightCm
    // The scan's own height wins over the profile height, and ht can still be null when neither is
    // known.
    val ht = latest.heightCm ?: profileHeight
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
            // The scale never drops below 100. For example, bars of 60 and 80 fill 0.6 and 0.8 of
            // the track, while a bar of 150 raises the scale to 150. With no bars the scale stays
            // at 100.
            val maxV = (cid.bars.maxOfOrNull { it.second } ?: 100.0).coerceAtLeast(100.0)
            Box(contentAlignment = Alignment.TopStart) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    cid.bars.forEach { (_, v) ->
                        Box(
                            Modifier.fillMaxWidth(0.72f).height(14.dp)
                                .clip(RoundedCornerShape(4.dp)).background(canvas)
                        ) {
                            // The lower bound of 0.02 keeps a sliver visible for zero or negative
                            // values, and the upper bound stops a bar from running past its track.
                            Box(
                                Modifier.fillMaxWidth(
                                    (v / maxV).toFloat().coerceIn(0.02f, 1f)
                                ).height(14.dp).background(bodyGreen, RoundedCornerShape(4.dp))
                            )
                        }
                    }
                }
                // Box draws children in order, so this letter lands over the bars; the 0.25 alpha
                // keeps them readable through it.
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
            val pbm = latest.pbmPercent
            // Each obesity row appears only when its own value is present, so the block may show
            // one row or none.
            if (pbm != null) {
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

        // Both the spacer and the block are skipped when neither abdominal value exists, so no
        // empty card appears.
        if (latest.waistHipRatio != null || latest.visceralFatLevel != null) {
            Spacer(Modifier.height(10.dp))
            DetailBlock("Abdominal Obesity Analysis") {
                latest.waistHipRatio?.let {
                    // Two decimals are used here because the ratio's changes are small; ECW/TBW
                    // uses three for the same reason.
                    MetricRow(
                        "Waist Hip Ratio", fmt(it, 2), "",
                        InBodyLogic.delta(it, previous?.waistHipRatio, 2),
                        InBodyLogic.analyzeWhr(it, gender).fill, bodyGreen,
                    )
                }
                latest.visceralFatLevel?.let {
                    MetricRow(
                        "Visceral Fat Level", "$it", "Lv",
                        InBodyLogic.delta(it.toDouble(), previous?.visceralFatLevel?.toDouble(), 0),
                        InBodyLogic.analyzeVisceral(it).fill, bodyGreen, ticks = listOf("Low", "High"), false,
                    )
                }
            }
        }

        // When upperLower gives null, the whole card and its spacer are left out.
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
            // This row is gated on bodyFatResolved rather than on bodyFatPercent itself.
            if (latest.bodyFatResolved != null) {
                MetricRow(
                    "Body Fat %", fmt(latest.bodyFatPercent, 1), "%",
                    InBodyLogic.delta(latest.bodyFatPercent, previous?.bodyFatPercent),
                    InBodyLogic.analyzeBodyFatPct(latest.bodyFatPercent, gender).fill, bodyGreen,
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        DetailBlock("Comprehensive Analysis") {
            // This row always shows, with a dash when BMR is missing and no fill bar.
            MetricRow(
                "Basal Metabolic Rate", latest.bmrResolved?.toString() ?: "—", "kcal",
                InBodyLogic.delta(latest.bmrResolved?.toDouble(), previous?.bmrResolved?.toDouble(), 0),
                null, bodyGreen,
            )
        }
    }
}
