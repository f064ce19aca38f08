/*
 * Feeds hand-built byte arrays to DialProtocol, H30Parser and H30Fields and compares the parsed
 * fields with fixed expected values, so each expectation is also a worked example of the scaling.
 * Every input comes from the three helpers below, and no test shares state with another.
 */
package id.lorvevan.inbody.data.ble

import id.lorvevan.inbody.data.model.BodyScan
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The Dial frames, the payload parsers and the H30 notification parsers the scale job rests on. */
class DialRulesTest {
    /**
     * Keeps only the low eight bits of each int, so values such as 0xFF and 0xEE fit in a signed
     * byte.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Writes each value as two big-endian bytes: 684 becomes 0x02, 0xAC.
     */
    private fun u16(vararg v: Int) = v.flatMap { listOf(it shr 8, it and 0xFF) }.toIntArray().let { bytes(*it) }
    /**
     * One user record: the id padded or cut to 25 bytes, the nickname to 6, a six-byte date, then
     * the count and a zero, 39 bytes in all.
     */
    private fun block(uid: String, nick: String, date: ByteArray, count: Int) =
        uid.toByteArray().copyOf(25) + nick.toByteArray().copyOf(6) + date + bytes(count, 0)

    @Test fun framesSplitJunkAndBadEnds() {
        assertArrayEquals(bytes(2, 0x48, 0x0C, 0x0A, 'H'.code, 'W'.code, 0x47, 3), DialProtocol.weightRequest())
        assertArrayEquals(bytes(2, 0x48, 0x12, 0x0A, 'A'.code, 'K'.code), DialProtocol.checkConnection().copyOf(6))
        val hi = DialProtocol.personalInfo(male = true, age = 35, heightCm = 170.5)
        val bad = DialProtocol.frame("HR", bytes(9)).also { it[it.size - 1] = 0 }
        // Two junk bytes, a frame start with nothing behind it, one good weightRequest, a frame
        // whose last byte was set to 0, and the first five bytes of HI. Only HW may come out, and
        // the cut HI must stay in the tail.
        val (frames, tail) = DialProtocol.pullFrames(bytes(0x7F, 0x55, 2, 0x48, 0x0A, 0x0A) + DialProtocol.weightRequest() + bad + hi.copyOf(5))
        assertEquals(listOf("HW"), frames.map { it.cmd })
        // The rest of HI completes the returned tail, so that tail must have kept the five bytes
        // unchanged.
        val (rest, none) = DialProtocol.pullFrames(tail + hi.copyOfRange(5, hi.size))
        assertEquals("HI", rest.single().cmd)
        // The height 170.5 comes back as 1705 tenths, big-endian 0x06A9.
        assertArrayEquals(bytes(1, 35, 0x06, 0xA9), rest.single().data)
        assertEquals(0, none.size)
    }

    @Test fun userListSkipsCountByteAndBlanksAndSortsNewestFirst() {
        val blocks = block("U1", "ANI", bytes(25, 3, 1, 10, 0, 0), 20) + block("GUEST", "", bytes(25, 3, 4, 9, 15, 30), 3) +
            block("B2", "BUDI", ByteArray(6), 1) + ByteArray(39)
        // Parsing must give the same result with or without a leading count byte, and the trailing
        // all-zero record gives no user.
        for (data in listOf(bytes(4) + blocks, blocks)) {
            val users = DialProtocol.parseUserList(data)
            assertEquals(listOf("GUEST", "ANI", "BUDI"), users.map { it.label })
            // ANI's record stores 20, yet 15 is expected back.
            assertEquals(listOf(3, 15, 1), users.map { it.storedCount })
            // Date bytes 25,3,4,9,15,30 read as 2025-03-04 09:15:30 at +07:00. An all-zero date
            // gives null and sorts last.
            assertEquals(listOf("2025-03-04T09:15:30+07:00", "2025-03-01T10:00:00+07:00", null), users.map { it.lastTestedAt })
        }
    }

    @Test fun lcdMetricsAndWeightFrames() {
        val data = bytes(0xEE) + u16(1720, 684, 241, 293, 12)
        val s = DialProtocol.parseLcdMetrics(data, 1, "2025-03-04T09:15:30+07:00", "GUEST")!!
        // BMI 23.1 is 68.4 / 1.72², and body fat 16.5 kg is 24.1% of 68.4 kg.
        assertEquals(listOf(172.0, 68.4, 24.1, 29.3, 23.1, 16.5), listOf(s.heightCm, s.weightKg, s.pbf, s.smmKg, s.bmi, s.bodyFatKg))
        assertEquals(12 to "GUEST", s.visceralFatLevel to s.userLabel)
        assertEquals("06 b8 02 ac 00 f1 01 25 00 0c", s.rawHex)
        // With weight 50 tenths and only three values the result is null. A PBF of 900 tenths
        // below drops only that field.
        assertNull(DialProtocol.parseLcdMetrics(u16(1720, 50, 241), 0, "t", null))
        assertNull(DialProtocol.parseLcdMetrics(u16(1720, 684, 900), 0, "t", null)!!.pbf)
        assertEquals(68.4, DialProtocol.parseWeightFrame(u16(684))!!.weightKg, 0.0)
        assertNull(DialProtocol.parseWeightFrame(bytes(0xFF, 0xFF, 2, 0xAC)))
    }

    @Test fun h30NotificationsStandardTextAndJson() {
        // Weight Measurement puts flags first, then the weight little-endian in 0.005 kg steps:
        // 0x3570 = 13680 → 68.4. Flag bit 0 switches to 0.01 lb steps, so 0x3A98 = 15000 is 150.0
        // lb.
        assertEquals(68.4, H30Parser.parse("2a9d", bytes(0, 0x70, 0x35))!!.weightKg, 0.0)
        assertEquals(68.0, H30Parser.parse("2a9d", bytes(1, 0x98, 0x3A))!!.weightKg, 0.0) // 150.0 lb
        // Flags 0x0420 announce muscle mass and weight after the body fat percentage. PBF 0x00F1 =
        // 24.1%, muscle 0x16E4 = 5860 × 0.005 = 29.3 kg.
        val bcs = H30Parser.parse("2a9c", bytes(0x20, 0x04, 0xF1, 0, 0xE4, 0x16, 0x70, 0x35))!!
        assertEquals(listOf(68.4, 24.1, 29.3, 16.5, 51.9), listOf(bcs.weightKg, bcs.pbf, bcs.smmKg, bcs.bodyFatKg, bcs.softLeanMassKg))
        // No BMR is in the payload. 1491 fits 370 + 21.6 × the lean 51.9 kg, as 1580 below fits
        // 56.0 kg.
        assertEquals(1491, bcs.bmr)
        // With no weight flagged, only PBF 0x0096 = 150 → 15.0 is known, so the masses stay null.
        val noWeight = H30Parser.parse("00002a9c-0000-1000-8000-00805f9b34fb", bytes(0, 0, 0x96, 0))!! // PBF 15.0 only
        assertEquals(listOf(15.0, 0.0, null, null), listOf(noWeight.pbf, noWeight.weightKg, noWeight.bodyFatKg, noWeight.softLeanMassKg))
        assertEquals(16.5 to 51.9, H30Parser.merge(bcs, noWeight).let { it.bodyFatKg to it.softLeanMassKg })
        // Keys match in any case, with = or : and with commas, semicolons or spaces between pairs.
        for (text in listOf("WT=68.4,PBF=24.1,SMM=29.3", "wt: 68.4; pbf: 24.1 smm:29.3")) {
            val t = H30Parser.parse("nus", text.toByteArray())!!
            assertEquals(listOf(68.4, 24.1, 29.3), listOf(t.weightKg, t.pbf, t.smmKg))
        }
        val json = """{"wt":67.7,"PBF":28.6,"ht":170,"TESTDATETIMES":"2025-03-04 09:15:30"}""".toByteArray()
        val j = H30Parser.parse("nus", json)!!
        // BMI 23.4 is 67.7 / 1.70², using the ht field.
        assertEquals(listOf(67.7, 28.6, 23.4), listOf(j.weightKg, j.pbf, j.bmi))
        assertEquals("2025-03-04T09:15:30+07:00", j.testedAt)
        assertEquals("7b 22 77 74", j.rawHex!!.take(11))
    }

    @Test fun enrichDerivesOnlyWhatIsMissing() {
        val e = H30Fields.enrich(BodyScan(testedAt = "t", device = "", weightKg = 70.0, pbf = 20.0, heightCm = 1.75))
        assertEquals(listOf(14.0, 56.0, null), listOf(e.bodyFatKg, e.softLeanMassKg, e.bmi))
        assertEquals(1580 to "H30", e.bmr to e.device)
        val kept = H30Fields.enrich(BodyScan(testedAt = "t", weightKg = 70.0, bodyFatKg = 10.0, bmr = 1500), heightCm = 175.04)
        // BMI 22.8 comes from the unrounded 175.04 (70 / 1.7504² ≈ 22.85), whereas 175.0 would
        // give 22.86. The stored height is still rounded to 175.0.
        assertEquals(listOf(60.0, 22.8, 175.0), listOf(kept.softLeanMassKg, kept.bmi, kept.heightCm))
        assertEquals(1500, kept.bmr)
    }
}
