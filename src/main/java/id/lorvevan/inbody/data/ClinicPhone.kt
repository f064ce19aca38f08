/*
 * Normalizes typed phone input to Indonesian national digits, then derives an E.164 form, a
 * grouped preview and a validity check from it. national strips non-digits, one leading 62 and
 * then one leading 0, and caps the result at 14 digits. e164, preview, isOk and the grouping
 * transformation all go through it, so they share those rules.
 */
package id.lorvevan.inbody.data

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Formatting & normalization for Indonesian (+62) clinic phone numbers. */
object ClinicPhone {
    /** Visual grouping: 812 3456 7890. */
    val grouping: VisualTransformation = VisualTransformation { text ->
        val digits = text.text.filter { it.isDigit() }
        val preview = preview(digits)
        TransformedText(
            AnnotatedString(preview),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int {
                    val o = offset.coerceIn(0, digits.length)
                    // Spaces sit after the third and seventh digit, so offset 5 maps to 6 and
                    // offset 9 maps to 11.
                    val t = when {
                        o <= 3 -> o
                        o <= 7 -> o + 1
                        else -> o + 2
                    }
                    return t.coerceAtMost(preview.length)
                }

                override fun transformedToOriginal(offset: Int): Int {
                    val t = offset.coerceIn(0, preview.length)
                    val o = when {
                        t <= 3 -> t
                        // Offsets that fall just past a space snap back, so transformed offset 4
                        // maps to 3.
                        t <= 8 -> (t - 1).coerceAtLeast(3)
                        else -> (t - 2).coerceAtLeast(7)
                    }
                    return o.coerceAtMost(digits.length)
                }
            },
        )
    }

    /** National digits without a leading 0, max 14 (ID). */
    fun national(raw: String): String {
        var d = raw.filter { it.isDigit() }
        // For example, 0812-345 yields 812345 and 62812 yields 812.
        if (d.startsWith("62")) d = d.drop(2)
        if (d.startsWith("0")) d = d.drop(1)
        return d.take(14)
    }

    /**
     * An empty national part gives an empty string instead of a bare +62.
     */
    fun e164(raw: String): String = national(raw).let { if (it.isEmpty()) "" else "+62$it" }

    fun preview(raw: String): String {
        val nat = national(raw)
        return listOf(nat.take(3), nat.drop(3).take(4), nat.drop(7))
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /**
     * Valid means 8 to 13 national digits after normalization.
     */
    fun isOk(raw: String): Boolean = national(raw).length in 8..13
}
