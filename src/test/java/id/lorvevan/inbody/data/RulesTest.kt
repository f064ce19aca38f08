/*
 * Pins the pure rules the screens and uploads rely on. Each rule is called with fixed inputs and
 * compared against exact text or numbers. They cover phone normalising, time parsing and Jakarta
 * display, the under/normal/over bars and the body-shape type. They also cover trend rates and
 * deltas, the weight-jump check, reading a phone from QR text, duplicate detection and the CSV
 * rows sent on sync. Nothing here touches Android or the network, so a failure points at the rule
 * itself.
 */
package id.lorvevan.inbody.data

import id.lorvevan.inbody.data.InBodyLogic as L
import id.lorvevan.inbody.data.api.LorvevanApi
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.data.model.Patient
import id.lorvevan.inbody.data.model.RecentScan
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * A +07:00 time, used as the scan time in the QR checks.
     */
    private val t0 = "2025-05-16T00:12:31+07:00"

    private fun bar(b: L.Bar, fill: Double, status: String) {
        assertEquals(status, b.status)
        // Fill is compared within 0.01; status must match exactly.
        assertEquals(fill, b.fill, 0.01)
    }

    @Test fun clinicPhoneNormalisesEveryAcceptedForm() {
        for (raw in listOf("0812-3456-7890", "+62812 3456 7890", "6281234567890", "812 3456 7890", "+62 0812-3456-7890")) {
            // The country code, trunk zero, spaces and dashes all drop away, leaving the 11
            // national digits.
            assertEquals(raw, "81234567890", ClinicPhone.national(raw))
        }
        // Over-long input is cut: the leading zero goes, and only the first 14 of the 15 remaining
        // digits are kept.
        assertEquals("12345678901234", ClinicPhone.national("0123456789012345"))
        assertEquals("+6281234567890", ClinicPhone.e164("0812 3456 7890"))
        // A bare country code gives empty text.
        assertEquals("", ClinicPhone.e164("+62"))
        assertEquals("812 3456 7890", ClinicPhone.preview("+6281234567890"))
        // The preview groups digits 3-4-4 and shows a partial number as far as it goes.
        assertEquals("812 34", ClinicPhone.preview("081234"))
        // isOk accepts 8 to 13 national digits: 6 and 14 fail, 8 and 13 pass.
        assertFalse(ClinicPhone.isOk("0812-345"))
        assertTrue(ClinicPhone.isOk("081234567"))
        assertTrue(ClinicPhone.isOk("8123456789012"))
        assertFalse(ClinicPhone.isOk("81234567890123"))
    }

    @Test fun wibTimeReadsEveryFormAsOneInstantAndShowsJakartaTime() {
        val at = Instant.parse("2025-05-15T17:12:31Z")
        // Z, an offset, bare local time, compact digits, and a padded space-separated form with a
        // fraction all map to one instant. Times without an offset are read as UTC+7.
        for (raw in listOf("2025-05-15T17:12:31Z", t0, "2025-05-16T00:12:31", "20250516001231", " 2025-05-16 00:12:31.5 ", "2025-05-15 17:12:31+00:00")) {
            assertEquals(raw, at, WibTime.parse(raw))
        }
        // Null and date-only text give null.
        for (raw in listOf(null, "2025-05-16")) assertNull(raw, WibTime.parse(raw))
        assertEquals("Friday, 16 May 2025, 00:12:31", WibTime.format("2025-05-15T17:12:31Z"))
        // Unparseable text is shown as given, and blank text shows a dash.
        assertEquals("not a date", WibTime.format("not a date"))
        assertEquals("—", WibTime.format(" "))
        assertEquals("16 May", WibTime.formatDay("20250516001231"))
        assertEquals("", WibTime.formatDay("x"))
        // The short form uses a 12-hour clock without minutes. 09:30 UTC is 4:30 pm local and
        // shows as 4pm. 17:05 UTC rolls into the next local day at 12am, and 05:00 UTC is noon,
        // shown as 12pm.
        assertEquals("Thu, 10 Jul, 4pm", WibTime.formatShort("2025-07-10T09:30:00Z"))
        assertEquals("Fri, 11 Jul, 12am", WibTime.formatShort("2025-07-10T17:05:00Z"))
        assertEquals("Thu, 10 Jul, 12pm", WibTime.formatShort("2025-07-10T05:00:00Z"))
    }

    @Test fun barsSplitValuesIntoUnderNormalOverThirds() {
        // Standard weight at 170 cm is 63.58 kg; male fat-mass normal range 6.36–12.72 kg.
        bar(L.analyzeWeight(63.58, 170.0, "M"), 50.0, "Normal")
        // The bar is split into thirds with normal in the middle: 50 kg at 170 cm fills 30.84,
        // inside the first third.
        bar(L.analyzeWeight(50.0, 170.0, "M"), 30.84, "Under")
        bar(L.analyzeWeight(80.0, 170.0, "M"), 78.69, "Over")
        // Without a height there is no standard, so the bar sits at the centre as Normal.
        bar(L.analyzeWeight(80.0, null, "M"), 50.0, "Normal")
        bar(L.analyzeFatMass(10.0, 170.0, "M"), 52.42, "Normal")
        bar(L.analyzeBmi(16.0), 16.67, "Under")
        bar(L.analyzeBmi(25.0), 66.66, "Normal")
        // BMI 40 is capped at a full bar.
        bar(L.analyzeBmi(40.0), 100.0, "Over")
        bar(L.analyzePbf(22.0, "Perempuan"), 46.66, "Normal")
        // 22 % fat is Normal when the gender text reads as female, and Over when gender is
        // missing.
        bar(L.analyzePbf(22.0, null), 79.99, "Over")
        bar(L.analyzeWhr(0.88, "F"), 76.66, "Over")
        bar(L.analyzeWhr(0.88, "male"), 59.99, "Normal")
        bar(L.analyzeVisceral(9), 50.0, "Low")
        // Level 10 is the first High. The fill never drops below 4 and is capped at 100.
        bar(L.analyzeVisceral(10), 54.55, "High")
        bar(L.analyzeVisceral(25), 100.0, "High")
        bar(L.analyzeVisceral(0), 4.0, "Low")
        // 80 is Good, 79 Normal and 69 Watch; 0 gives no status.
        assertEquals(listOf("Good", "Normal", "Watch", null), listOf(80, 79, 69, 0).map(L::scoreStatus))
        // Only 0 counts as Balanced, and a missing value gives no label.
        assertEquals(listOf("Balanced", "Unbalanced", null), listOf(0, 2, null).map(L::upperLower))
    }

    @Test fun cidShapeNeedsSmmToLeadOrTrailBothWeightAndFat() {
        val c = L.cid(BodyScan("t", weightKg = 80.0, smmKg = 28.0, bodyFatKg = 25.0), 170.0, "M")
        assertEquals("C" to "Over Weight Weak C-Type", c.shape to c.title)
        // Muscle trails both weight and a fat bar at 160, giving the over-weight C-type.
        assertEquals(160.0, c.bars.toMap().getValue("Fat"), 0.0)
        val d = L.cid(BodyScan("t", weightKg = 70.0, smmKg = 40.0, bodyFatKg = 8.0), 170.0, "M")
        assertEquals("Average Weight Strong D-Type", d.title)
        // SMM on standard, fat (from PBF 30 %) far over: below fat only, so I-type, and soft.
        val i = L.cid(BodyScan("t", weightKg = 63.58, smmKg = 31.89, pbf = 30.0), 170.0, "M")
        assertEquals("Average Weight Soft I-Type", i.title)
        val none = L.cid(BodyScan("t", weightKg = 63.58), null, null)
        assertEquals("Average Weight Solid I-Type", none.title)
        // With no height or gender all three bars sit at 100, and the shape falls to a solid
        // I-type.
        assertEquals(listOf(100.0, 100.0, 100.0), none.bars.map { it.second })
    }

    @Test fun trendRatesAndDeltasRoundAndSign() {
        assertNull(L.monthlyRate(listOf(70.0)))
        // The rate is the least-squares slope over list positions: 72, 70, 71 fall by 0.5 per
        // entry.
        assertEquals(-0.5, L.monthlyRate(listOf(72.0, 70.0, 71.0))!!, 1e-9)
        assertEquals("+1.00 kg/mo", L.formatRate(1.0, "kg"))
        assertEquals("−0.50 kg/mo", L.formatRate(-0.5, "kg"))
        // A rate that rounds to zero prints without a sign. Negative rates use the minus-sign
        // character.
        assertEquals("0.00 %/mo", L.formatRate(-0.004, "%"))
        assertNull(L.formatRate(Double.NaN, "kg"))
        assertEquals(1.3, L.delta(71.3, 70.0)!!, 0.0)
        // Deltas round to one decimal by default, or to the given number of places.
        assertEquals(-0.45, L.delta(69.55, 70.0, 2)!!, 0.0)
        assertNull(L.delta(null, 70.0))
        // A difference that overflows to infinity gives null.
        assertNull(L.delta(Double.MAX_VALUE, -Double.MAX_VALUE))
        // Zero is shown with a plus sign.
        assertEquals(listOf("+0.8", "-0.4", "+0.0", null), listOf(0.8, -0.4, 0.0, null).map { L.formatDelta(it) })
        assertEquals("+1.25", L.formatDelta(1.25, 2))
    }

    @Test fun weightJumpThresholdsFollowTheTimeGap() {
        fun msg(s: String) = "Weight changed $s. This looks like a wrong measurement. Repeat the scan."
        fun j(kg: Double, at: String) = L.implausibleWeightJump(kg, at, 70.0, "2025-05-16T08:00:00+07:00")
        // Each time gap has its own limit: 1.5 kg in 6 hours is flagged, while 1.4 kg in 2 hours
        // is not. A gap counts the same whether the new scan is before or after.
        assertEquals(msg("1.5 kg in 6 hours"), j(71.5, "2025-05-16T14:00:00+07:00"))
        assertNull(j(71.4, "2025-05-16T10:00:00+07:00"))
        assertEquals(msg("2.0 kg in 30 minutes"), j(68.0, "2025-05-16T07:30:00+07:00"))
        // 2.9 kg in one day passes, while 3.0 kg in two days is flagged.
        assertNull(j(72.9, "2025-05-17T08:00:00+07:00"))
        assertEquals(msg("3.0 kg in 2 days"), j(73.0, "2025-05-18T08:00:00+07:00"))
        assertEquals(msg("6.0 kg in 7 days"), j(76.0, "2025-05-23T08:00:00+07:00"))
        // One hour past seven days, even a 20 kg change is not flagged. An unreadable time is
        // never flagged.
        assertNull(j(90.0, "2025-05-23T09:00:00+07:00"))
        assertNull(j(90.0, "junk"))
    }

    @Test fun patientQrFindsThePhoneAndSpotsDuplicates() {
        // The phone is found in plain text, a tel: URI, URL query values and JSON fields, nested
        // or not. Every form comes out as E.164 with +62.
        for (raw in listOf(
            "0812-3456-7890", "6281234567890", "812 3456 7890", "tel:0812-3456-7890;ext=12",
            "https://lorvevan.id/m?phone=%2B6281234567890", "https://lorvevan.id/m?p=0812-3456-7890&ref=qr7",
            """{"id":42,"phone":"0812 3456 7890"}""", """{"phone":null,"e164":"0812 3456 7890","v":3}""",
            """{"v":2,"member":{"phone":"0812-3456-7890"}}""",
        )) assertEquals(raw, "+6281234567890", PatientQr.extractPhone(raw))
        // A number with another country code is kept as written.
        assertEquals("+6591234567", PatientQr.extractPhone("call +6591234567 now"))
        // Empty, too short or too long input gives null.
        for (raw in listOf("", "12345", "81234567890123")) assertNull(raw, PatientQr.extractPhone(raw))

        val scan = BodyScan(t0, weightKg = 70.0)
        fun up(p: Patient) = PatientQr.alreadyUploaded(scan, p)
        // A last-scan time 2 seconds away counts as the same scan.
        assertTrue(up(Patient(lastScanAt = "2025-05-15T17:12:33Z")))
        // A recent scan 28 seconds later matches when its weight is 0.04 kg off but not 0.1 kg. At
        // 34 seconds it misses even at equal weight.
        assertTrue(up(Patient(recentScans = listOf(RecentScan("20250516001259", 70.04)))))
        assertFalse(up(Patient(recentScans = listOf(RecentScan("20250516001259", 70.1)))))
        assertFalse(up(Patient(recentScans = listOf(RecentScan("2025-05-16T00:13:05+07:00", 70.0)))))
        // Unreadable times never count as uploaded.
        assertFalse(PatientQr.alreadyUploaded(BodyScan("junk", weightKg = 70.0), Patient(lastScanAt = "junk")))

        val saved = "This InBody result is already saved for Budi"
        val recent = Patient(name = "Budi", recentScans = listOf(RecentScan("2025-05-15T17:12:31Z", 70.5)))
        // The message shows the matching recent scan's weight, or the scan's own weight when the
        // patient has none, with the time in Jakarta form.
        assertEquals("$saved (70.5 kg  ·  Friday, 16 May 2025, 00:12:31).", PatientQr.duplicateMessage(scan, recent))
        assertEquals("$saved (70.0 kg  ·  Friday, 16 May 2025, 00:12:31).", PatientQr.duplicateMessage(scan, Patient(name = "Budi")))
    }

    @Test fun inbodyCsvHasHeaderAndOneJakartaRowPerScan() {
        val csv = LorvevanApi.toInbodyCsv(listOf(
            BodyScan("2025-05-15T17:12:31Z", device = "", weightKg = 70.0, heightCm = 170.0, smmKg = 30.5, bmi = 24.2,
                pbf = 21.3, inbodyScore = 78, waistHipRatio = 0.88, visceralFatLevel = 7, upperLower = 0),
            BodyScan("2025-05-16 08:00:00", device = "H20N", bmr = 1500, weightKg = 65.5, bodyFatKg = 12.0),
        ))
        val lines = csv.split("\n")
        // A header plus one row per scan, with no trailing newline.
        assertEquals(3, lines.size)
        assertEquals(14, lines[0].split(",").size)
        assertTrue(lines[0].startsWith("Date,Measurement device.,Weight(kg),Height(cm),"))
        // Fat 70 × 21.3 % = 14.9 kg; BMR 370 + 21.6 × 55.1 = 1560.
        assertEquals("20250516001231,H30,70,170,30.5,,14.9,24.2,21.3,1560,78,0.88,7,0", lines[1])
        // The given device and BMR are kept, fat mass is used as given, and fields with no value
        // stay blank.
        assertEquals("20250516080000,H20N,65.5,,,,12,,,1500,,,,", lines[2])
    }
}
