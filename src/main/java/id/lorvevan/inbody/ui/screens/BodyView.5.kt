package id.lorvevan.inbody.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import id.lorvevan.inbody.ui.theme.ink
import id.lorvevan.inbody.ui.theme.line
import id.lorvevan.inbody.ui.theme.mute

@Composable
private fun TrendCard(title: String, value: String, delta: String, status: String?, series: List<Double>, color: Color) {
    // Clip and border share one shape so the outline follows the rounded corners; padding comes
    // after the border, so content is inset inside it.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, line, RoundedCornerShape(12.dp)).padding(14.dp)) {
        Text(title, color = mute, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Bottom) {
            Text(value, color = ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text(delta, modifier = Modifier.padding(start = 6.dp, bottom = 4.dp), color = mute, fontSize = 13.sp)
            // Takes the leftover width so the status pill sits at the right edge of the row.
            Spacer(Modifier.weight(1f))
            if (status != null) StatusPill(status, "Normal")
        }
        // The sparkline always gets at least one point
        Sparkline(series.ifEmpty { listOf(0.0) }, color)
    }
}

@Composable
private fun DetailBlock(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .border(1.dp, line, RoundedCornerShape(12.dp))) {
        // Only the title is padded; content is drawn without inset and must add its own padding.
        Text(title, modifier = Modifier.padding(14.dp), color = ink, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
        content()
    }
}
