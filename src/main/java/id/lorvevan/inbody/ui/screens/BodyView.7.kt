package id.lorvevan.inbody.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.lorvevan.inbody.ui.theme.bodyGreen
import id.lorvevan.inbody.ui.theme.bodyWarn
import id.lorvevan.inbody.ui.theme.brand
import id.lorvevan.inbody.ui.theme.canvas
import id.lorvevan.inbody.ui.theme.mute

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
            Box(
                modifier = Modifier.fillMaxWidth(fraction).height(10.dp)
                    .background(color, RoundedCornerShape(4.dp)),
            )
            // The marker stays at the track's centre, regardless of the fill.
            if (showMid) {
                // Thin marker at the middle of the track.
                Box(
                    modifier = Modifier.align(Alignment.Center).width(2.dp).height(10.dp)
                        .background(Color.White.copy(alpha = 0.95f)),
                )
            }
        }
        // SpaceBetween pins the first and last labels to the track ends, while a single label sits
        // at the start.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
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
    // A null or blank label draws nothing, not even an empty pill, whatever the status.
    if (s.isNullOrBlank()) return
    // Statuses match exact, case-sensitive strings; any other value, including different casing,
    // gets the lighter green fallback.
    val (c, fg) = when (status) {
        "Good" -> bodyGreen.copy(alpha = 0.18f) to bodyGreen
        "High" -> Color(0x24C45C2A) to bodyWarn
        "Over" -> Color(0x24C45C2A) to bodyWarn
        "Under" -> brand.copy(alpha = 0.12f) to brand
        "Watch" -> Color(0x24C45C2A) to bodyWarn
        "Unbalanced" -> Color(0x24C45C2A) to bodyWarn
        else -> bodyGreen.copy(alpha = 0.14f) to bodyGreen
    }
    // The 99dp radius exceeds half the pill's height, so its ends are fully round.
    Text(s, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(99.dp)).background(c)
            .padding(horizontal = 10.dp, vertical = 4.dp))
}

// Formats a number with the given count of decimals; a missing value shows as a dash.
private fun fmt(value: Double?, digits: Int = 1): String {
    if (value == null) return "\u2014"
    // Formats with the default locale, so the decimal separator may be a comma; with digits 1,
    // 3.14159 shows as "3.1".
    return "%.${digits}f".format(value)
}
