package id.lorvevan.inbody.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.lorvevan.inbody.data.InBodyLogic
import id.lorvevan.inbody.ui.theme.ink
import id.lorvevan.inbody.ui.theme.mute

// Metric row: stacks a label, a value with an optional note, a delta pill and a range bar.
@Composable
private fun MetricRow(
    label: String, value: String, note: String, delta: Double?, barValue: Double?,
    barColor: Color, barLabels: List<String> = listOf("Under", "Normal", "Over"), highlight: Boolean = true,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
        Text(label, color = mute, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // Bottom alignment keeps the small note level with the foot of the 22sp value.
        Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
            Text(value, color = ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            // A whitespace-only note counts as absent.
            if (note.isNotBlank()) Text(note, color = mute, fontSize = 13.sp, modifier = Modifier.padding(start = 6.dp, bottom = 3.dp))
        }
        // No pill is drawn when formatDelta returns null, and the pill's status is always "Normal"
        // whatever the delta's sign.
        InBodyLogic.formatDelta(delta)?.let { StatusPill(it, "Normal") }
        // A null barValue drops the range bar entirely, so barColor, barLabels and highlight are
        // then ignored.
        if (barValue != null) InBodyBar(barValue, barColor, barLabels, highlight)
    }
}
