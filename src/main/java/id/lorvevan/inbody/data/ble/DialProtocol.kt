/*
 * Builds outgoing byte frames for the H30 dial device and turns incoming frames into users, record
 * counts and BodyScan records. Every builder wraps its payload through frame(), and pullFrames
 * does the reverse on a raw byte stream, returning whole Frames plus a leftover tail for the next
 * read. The parsers take a Frame's data: user lists and counts are read at fixed offsets, while
 * record parsers look for a six-byte date (parseDialDate) followed by a run of big-endian u16
 * fields. Those fields are decoded through the paired officialKeys/officialDecimals tables,
 * range-checked in parseLcdMetrics and passed on to H30Fields.enrich.
 */
package id.lorvevan.inbody.data.ble

import id.lorvevan.inbody.data.model.BodyScan

/**
 * Dial (H30) protocol: outbound frame builders and response parsers.
 *
 * Frame layout: STX, device id, two length bytes, two-char command, payload,
 * checksum, ETX. Length and checksum are 6-bit values offset by 0x0A.
 */
object DialProtocol {

    private const val STX: Byte = 0x02
    private const val ETX: Byte = 0x03
    private const val DEVICE_ID: Byte = 0x48 // 'H'

    // Command codes
    const val UT = "UT" // transfer measured record
    const val UL = "UL" // user list
    const val DR = "DR" // query stored record count
    const val HI = "HI" // personal info
    const val HW = "HW" // weight request
    const val HR = "HR" // measuring result
    const val AK = "AK" // check connection
    const val DK = "DK" // data kind
    const val SR = "SR" // status

    /**
     * cmd is the two characters at bytes 4 and 5, data is everything between the command and the
     * checksum, and raw is the whole frame from STX to ETX.
     */
    data class Frame(val cmd: String, val data: ByteArray, val raw: ByteArray)

    /** Guest user (nickname GUEST, uid GUEST). */
    fun guestUser(): StoredUser = StoredUser(uid = "GUEST", nickname = "GUEST", storedCount = 15)

    // ── Outbound frame builders ───────────────────────────────────────────

    fun checkConnection(): ByteArray {
        /**
         * Calendar months are 0-based, hence the +1; the year is sent as its last two digits,
         * which parseDialDate reads back as 20YY.
         */
        val calendar = java.util.Calendar.getInstance()
        val data = byteArrayOf(
            (calendar.get(java.util.Calendar.YEAR) % 100).toByte(),
            (calendar.get(java.util.Calendar.MONTH) + 1).toByte(),
            calendar.get(java.util.Calendar.DAY_OF_MONTH).toByte(),
            calendar.get(java.util.Calendar.HOUR_OF_DAY).toByte(),
            calendar.get(java.util.Calendar.MINUTE).toByte(),
            calendar.get(java.util.Calendar.SECOND).toByte(),
        )
        return frame(AK, data)
    }

    /** User list request. */
    fun userList(): ByteArray = frame(UL)

    fun status(): ByteArray = frame(SR, byteArrayOf(0x00))

    /**
     * true sends 0x00 and false sends 0x01.
     */
    fun dataKind(allStored: Boolean): ByteArray =
        frame(DK, byteArrayOf(if (allStored) 0x00 else 0x01))

    /** Requests the stored record count for a user. */
    fun measuredCount(uid: String, nickname: String): ByteArray {
        // The 31-byte payload is the uid zero-padded into bytes 0..24 and the nickname into bytes
        // 25..30; longer text is cut off at those limits.
        val data = ByteArray(31)
        copyAscii(uid, data, offset = 0, max = 25)
        copyAscii(nickname, data, offset = 25, max = 6)
        return frame(DR, data)
    }

    /**
     * Requests one stored record of a user by packet index.
     */
    fun measuredTransfer(uid: String, nickname: String, packetIndex: Int): ByteArray {
        // This is the same user block as measuredCount with packetIndex in byte 31, where only its
        // low 8 bits survive.
        val data = ByteArray(32)
        copyAscii(uid, data, offset = 0, max = 25)
        copyAscii(nickname, data, offset = 25, max = 6)
        data[31] = packetIndex.toByte()
        return frame(UT, data)
    }

    fun measuringResult(): ByteArray = frame(HR)

    fun weightRequest(): ByteArray = frame(HW)

    fun personalInfo(male: Boolean, age: Int, heightCm: Double): ByteArray {
        // Height is sent in tenths of a centimetre, clamped to 500..3000, as a big-endian pair;
        // for example 172.5 cm becomes 1725, which is sent as 0x06, 0xBD. Age is clamped to
        // 1..120.
        val height = (heightCm * 10).toInt().coerceIn(500, 3000)
        val data = byteArrayOf(
            if (male) 1 else 0,
            age.coerceIn(1, 120).toByte(),
            ((height shr 8) and 0xFF).toByte(),
            (height and 0xFF).toByte(),
        )
        return frame(HI, data)
    }

    private fun copyAscii(text: String, dest: ByteArray, offset: Int, max: Int) {
        // Characters that US-ASCII cannot encode are replaced by the charset's replacement byte.
        // Destination bytes past the copied text stay zero, and ascii() treats zero as the end of
        // the text.
        val bytes = text.toByteArray(Charsets.US_ASCII)
        val n = minOf(bytes.size, max)
        System.arraycopy(bytes, 0, dest, offset, n)
    }

    // ── Frame I/O ─────────────────────────────────────────────────────────

    fun frame(cmd: String, data: ByteArray = ByteArray(0)): ByteArray {
        require(cmd.length >= 2)
        // Eight fixed bytes (STX, id, two length bytes, two command bytes, checksum, ETX) plus the
        // payload.
        val out = ByteArray(8 + data.size)
        out[0] = STX
        out[1] = DEVICE_ID
        // The length counts the command plus the payload and is split into low and high 6-bit
        // groups, each offset by 0x0A. For example, a 31-byte payload gives len 33, so out[2] is
        // 0x2B and out[3] is 0x0A.
        val len = data.size + 2
        out[2] = (((len and 0x3F) + 0x0A) and 0xFF).toByte()
        out[3] = ((((len shr 6) and 0x3F) + 0x0A) and 0xFF).toByte()
        out[4] = cmd[0].code.toByte()
        out[5] = cmd[1].code.toByte()
        System.arraycopy(data, 0, out, 6, data.size)
        var sum = 0
        // The checksum adds signed byte values from the device id through the last payload byte,
        // leaving STX out. Masking the Int with 0x3F keeps the low six bits even when the sum is
        // negative.
        for (i in 1 until 6 + data.size) sum += out[i].toInt()
        out[6 + data.size] = (((sum and 0x3F) + 0x0A) and 0xFF).toByte()
        out[7 + data.size] = ETX
        return out
    }

    fun pullFrames(buffer: ByteArray): Pair<List<Frame>, ByteArray> {
        val frames = mutableListOf<Frame>()
        var i = 0
        while (i < buffer.size) {
            if (buffer[i] != STX) { i++; continue }
            // Eight bytes is the size of a frame with an empty payload, so anything shorter from
            // this STX cannot be complete yet.
            if (i + 8 > buffer.size) break
            // This rebuilds the whole frame size from the two length groups plus the six bytes the
            // length does not count. For example, 0x2B and 0x0A give 33 + 0 + 6 = 39.
            val len = ((buffer[i + 2] - 0x0A) and 0x3F) + (((buffer[i + 3] - 0x0A) and 0x3F) shl 6) + 6
            // A length too short for a frame marks a stray STX, which is stepped over. An incomplete
            // frame stops the scan, so the tail returned starts at its STX and can be prepended to
            // the next chunk.
            if (len < 8) { i++; continue }
            if (i + len > buffer.size) break
            val raw = buffer.copyOfRange(i, i + len)
            // A candidate is accepted when its last byte is ETX. Otherwise this STX is treated as
            // stray and scanning resumes one byte later.
            if (raw.last() == ETX) {
                val cmd = "${raw[4].toInt().toChar()}${raw[5].toInt().toChar()}"
                // The payload runs from byte 6 up to the checksum, so an 8-byte frame has an empty
                // payload.
                val data = if (raw.size > 8) raw.copyOfRange(6, raw.size - 2) else ByteArray(0)
                frames.add(Frame(cmd, data, raw))
                i += len
            } else i++
        }
        // Non-STX bytes skipped during the scan are dropped. The tail is empty only when the scan
        // reached the end of the buffer.
        val tail = if (i >= buffer.size) ByteArray(0) else buffer.copyOfRange(i, buffer.size)
        return frames to tail
    }

    // ── Response parsers ──────────────────────────────────────────────────

    /** UL: optional count byte followed by 39-byte user blocks. */
    fun parseUserList(data: ByteArray): List<StoredUser> {
        val users = mutableListOf<StoredUser>()
        val cnt = if (data.isNotEmpty()) data[0].toInt() and 0xFF else 0
        // A leading count byte is skipped only if it is 1..20 and the payload really holds that
        // many 39-byte blocks after it. For example, count 2 with 79 bytes starts reading at 1;
        // otherwise blocks start at 0.
        var pos = if (cnt in 1..20 && data.size >= 1 + cnt * 39) 1 else 0
        // Each block has the uid at +0, the nickname at +25, the date at +31 and the stored count
        // at +37. A block is read once its first 38 bytes are present.
        while (pos + 38 <= data.size) {
            val uid = ascii(data, pos, 25)
            val nickname = ascii(data, pos + 25, 6)
            val lastTestedAt = parseDialDate(data, pos + 31)
            val storedCount = (data[pos + 37].toInt() and 0xFF)
            // Blocks whose uid and nickname are both blank are skipped, and the stored count is
            // clamped to 0..15.
            if (uid.isNotBlank() || nickname.isNotBlank()) {
                users.add(StoredUser(uid, nickname, storedCount.coerceIn(0, 15), lastTestedAt))
            }
            pos += 39
        }
        // Every date shares one fixed ISO format, so comparing strings sorts newest first. Users
        // without a date compare as the empty string and end up last.
        return users.sortedByDescending { it.lastTestedAt.orEmpty() }
    }

    /** DR: stored record count from byte 31. */
    fun parseCount(data: ByteArray): Int {
        // Byte 31 follows the echoed 31-byte uid/nickname block; a shorter payload yields 0.
        if (data.size < 32) return 0
        return (data[31].toInt() and 0xFF).coerceIn(0, 15)
    }

    /**
     * Best-effort parse of stored records from a single payload, keyed by test date.
     */
    fun parseStoredScans(data: ByteArray, userLabel: String? = null): List<BodyScan> {
        if (data.size < 40) return emptyList()
        val found = linkedMapOf<String, BodyScan>()
        // The fixed UT layout is tried first, then every offset is scanned for a date followed by
        // plausible metrics. A later hit with the same timestamp replaces the value but keeps the
        // first insertion position in the LinkedHashMap.
        parseUtRecord(data, userLabel)?.let { found[it.testedAt] = it }
        for (off in 0..data.size - 40) {
            collectFrom(data, off, userLabel, found)
        }
        return found.values.toList()
    }

    /** UT record from one payload; null if no valid LCD record. */
    fun parseUtRecord(data: ByteArray, userLabel: String? = null): BodyScan? {
        // In a UT payload the user block fills bytes 0..30, the packet index is byte 31, the date
        // is bytes 32..37 and the metrics start at 38. Forty-eight bytes covers the date plus the
        // first five u16 fields.
        if (data.size < 48) return null
        val date = parseDialDate(data, 32) ?: return null
        return parseLcdMetrics(data, 32 + 6, date, userLabel)
    }

    /**
     * HR response: first 6 bytes may be a timestamp; LCD metrics are tried at
     * offset 6 (after the date), then at offset 0.
     */
    fun parseHrRecord(data: ByteArray, userLabel: String? = null): BodyScan? {
        if (data.isEmpty()) return null
        // Offset 6 is tried even when no date was found at the start, and offset 0 is the
        // fallback. Without a date, the time comes from H30Parser.nowJakartaIso().
        val testedAt = parseDialDate(data, 0) ?: H30Parser.nowJakartaIso()
        if (data.size >= 10) {
            for (offset in listOf(6, 0)) {
                parseLcdMetrics(data, offset, testedAt, userLabel)?.let { return it }
            }
        }
        return null
    }

    /** HW live weight frame. */
    fun parseWeightFrame(data: ByteArray, userLabel: String? = "GUEST"): BodyScan? {
        if (data.isEmpty()) return null
        if (data.size < 2) return null
        // A payload starting with 0xFF 0xFF is treated as having no reading.
        if (data[0] == 0xFF.toByte() && data[1] == 0xFF.toByte()) return null

        if (data.size >= 10) {
            parseHrRecord(data, userLabel)?.let { return it }
            parseLcdMetrics(data, 0, H30Parser.nowJakartaIso(), userLabel)?.let { return it }
        }

        // Simple BE u16 weight candidates with several scale divisors
        for (off in 0..minOf(6, data.size - 2)) {
            val raw = u16be(data, off) ?: continue
            listOf(10.0, 200.0, 100.0).forEach { div ->
                val kg = raw / div
                if (kg in 10.0..250.0) {
                    return BodyScan(
                        testedAt = H30Parser.nowJakartaIso(),
                        device = "H30",
                        weightKg = round1(kg),
                        rawHex = H30Parser.toHex(data),
                        userLabel = userLabel,
                    )
                }
            }
        }
        return null
    }

    // ── Internals ─────────────────────────────────────────────────────────

    private fun collectFrom(
        data: ByteArray,
        offset: Int,
        owner: String?,
        into: MutableMap<String, BodyScan>,
    ) {
        // The date must sit at offset with the metrics directly after it, and the entry is keyed
        // by the formatted date.
        val date = parseDialDate(data, offset) ?: return
        val metricsOffset = offset + 6
        val scan = parseLcdMetrics(data, metricsOffset, date, owner) ?: return
        into[date] = scan
    }

    fun parseDialDate(data: ByteArray, offset: Int): String? {
        // A year byte of 0 is rejected and values below 100 become 20YY; only 2018..2036 passes,
        // so raw years 18..36 are accepted. The fixed +07:00 suffix is appended without any
        // time-zone conversion.
        if (offset + 6 > data.size) return null
        var year = data[offset].toInt() and 0xFF
        val month = data[offset + 1].toInt() and 0xFF
        val day = data[offset + 2].toInt() and 0xFF
        val hour = data[offset + 3].toInt() and 0xFF
        val minute = data[offset + 4].toInt() and 0xFF
        val second = data[offset + 5].toInt() and 0xFF
        if (year == 0 || month !in 1..12 || day !in 1..31 ||
            hour !in 0..23 || minute !in 0..59 || second !in 0..59
        ) return null
        if (year < 100) year += 2000
        if (year !in 2018..2036) return null
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d+07:00", year, month, day, hour, minute, second)
    }

    /**
     * Field i is read at offset + 2*i, and fields past the end of the payload are left out of the
     * map. For example, key inwhr with 2 decimals turns raw 85 into 0.85.
     */
    private fun officialFields(data: ByteArray, offset: Int): Map<String, Double> {
        // Each key is a big-endian u16 scaled down by its number of decimals.
        val out = mutableMapOf<String, Double>()
        // officialKeys and officialDecimals are matched by index, so both arrays must keep the
        // same length and order.
        officialKeys.forEachIndexed { index, key ->
            val raw = u16be(data, offset + index * 2) ?: return@forEachIndexed
            out[key] = when (officialDecimals[index]) {
                0 -> raw.toDouble()
                1 -> raw / 10.0
                2 -> raw / 100.0
                else -> raw / 1000.0
            }
        }
        return out
    }

    fun parseLcdMetrics(
        data: ByteArray,
        offset: Int,
        testedAt: String,
        userLabel: String?,
    ): BodyScan? {
        val f = officialFields(data, offset)
        // A weight within 10..250 kg is the one required field. Every other field becomes null
        // when it is missing or out of range, and height (100..220) is also passed to enrich.
        val weightKg = f["weight"]?.takeIf { it in 10.0..250.0 } ?: return null
        val heightCm = f["height"]?.takeIf { it in 100.0..220.0 }

        // The arguments are positional, so their order must follow BodyScan's parameters. rawHex
        // keeps at most 16 bytes starting at offset.
        val scan = BodyScan(
            testedAt,
            "H30",
            f["fs"]?.toInt()?.takeIf { it in 20..150 },
            f["bmr"]?.toInt()?.takeIf { it in 800..4000 },
            round1(weightKg),
            heightCm?.let(::round1),
            f["bmi"]?.takeIf { it in 12.0..50.0 }?.let(::round1),
            f["pbf"]?.takeIf { it in 3.0..70.0 }?.let(::round1),
            f["bfm"]?.takeIf { it in 2.0..80.0 }?.let(::round1),
            f["inlean"]?.takeIf { it in 15.0..90.0 }?.let(::round1),
            f["smm"]?.takeIf { it in 5.0..80.0 }?.let(::round1),
            f["level"]?.toInt()?.takeIf { it in 1..30 },
            f["vfa"]?.takeIf { it in 5.0..250.0 }?.let(::round1),
            f["inwhr"]?.takeIf { it in 0.6..1.2 }?.let(::round2),
            f["intbw"]?.takeIf { it in 15.0..80.0 }?.let(::round1),
            f["inpro"]?.takeIf { it in 4.0..25.0 }?.let(::round1),
            f["inmin"]?.takeIf { it in 1.0..8.0 }?.let(::round2),
            f["inbmc"]?.takeIf { it in 1.0..6.0 }?.let(::round2),
            userLabel = userLabel,
            rawHex = H30Parser.toHex(data.copyOfRange(offset, minOf(offset + 16, data.size))),
        )
        return H30Fields.enrich(scan, heightCm)
    }

    private fun ascii(data: ByteArray, offset: Int, max: Int): String {
        val slice = data.copyOfRange(offset, minOf(offset + max, data.size))
        // The text ends at the first zero byte and is then trimmed.
        val zero = slice.indexOfFirst { it == 0.toByte() }
        val clean = if (zero >= 0) slice.copyOf(zero) else slice
        return clean.toString(Charsets.US_ASCII).trim()
    }

    private fun u16be(data: ByteArray, offset: Int): Int? {
        // Returns null unless both bytes exist.
        if (offset + 1 >= data.size) return null
        return ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
    }

    /**
     * kotlin.math.round sends ties to the even neighbour; for example, 72.25 becomes 722.5, then
     * 722, then 72.2.
     */
    private fun round1(v: Double) = kotlin.math.round(v * 10) / 10
    private fun round2(v: Double) = kotlin.math.round(v * 100) / 100

    /**
     * There are 36 keys, each taking two bytes in order, so weight sits at bytes 2..3 from the
     * start of the metrics. Keys that parseLcdMetrics never reads still take up their two bytes.
     */
    private val officialKeys = arrayOf(
        "height", "weight", "pbf", "smm",
        "level", "intbw", "inmin", "inpro", "inwhr", "inlra", "inlla", "inlt", "inlrl", "inlll",
        "infra", "infla", "inft", "infrl", "infll", "inbmc",
        "inlean",
        "wdra", "wdla", "wdt", "wdrl", "wdll",
        "wdtot", "bfm", "vfa", "bmi", "fs", "bmr",
        "iwt", "ismm", "ifat", "pwt",
    )

    private val officialDecimals = intArrayOf(
        1, 1, 1, 1,
        0, 1, 2, 1, 2, 2, 2, 1, 2, 2,
        1, 1, 1, 1, 1, 2,
        1,
        3, 3, 3, 3, 3,
        3, 1, 1, 1, 0, 0,
        1, 1, 1, 1,
    )

    /**
     * storedCount is clamped to 0..15 by the parsers that build it, and guestUser() uses 15.
     */
    data class StoredUser(
        val uid: String,
        val nickname: String,
        /** 0..15, from the user list. */
        val storedCount: Int,
        /** Last test date on the device (+07:00 ISO), if provided. */
        val lastTestedAt: String? = null,
    ) {
        /** "GUEST" (or "GUEST1") guest account. */
        val isGuest: Boolean
            get() {
                // Names are trimmed and compared case-insensitively against GUEST and GUEST1 on
                // either the nickname or the uid.
                val nick = nickname.trim()
                val id = uid.trim()
                return nick.equals("GUEST", true) || id.equals("GUEST", true) ||
                    nick.equals("GUEST1", true) || id.equals("GUEST1", true)
            }

        // Falls back from the nickname to the uid, and then to "GUEST" when both are blank.
        val label: String
            get() = nickname.ifBlank { uid }.ifBlank { "GUEST" }
    }
}
