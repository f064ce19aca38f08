package id.lorvevan.inbody.ui.screens

import androidx.compose.ui.graphics.Color

/** One history chart: its label, unit, line colour and series of values. */
data class HistoryChart(
    val label: String,
    val unit: String,
    val color: Color,
    val series: List<Double>,
)
