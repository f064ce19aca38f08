/*
 * Client for the clinic backend, exchanging JSON with it. It handles sign-in by password, by OTP
 * with a reCAPTCHA token, and by session check, plus patient lookup and name search and saving
 * body scans. Top-level extensions turn lookup replies into Patient and BodyScan values and render
 * scans as webhook records, and the companion builds the CSV form of the same scans. Almost every
 * request goes through postRaw, which adds the admin and client headers and turns any non-2xx
 * reply into ApiException. Callers then decode the body and throw or fall back on its error field.
 * Base URL, admin token and webhook secret come from lambdas read on each call, so a change
 * applies to the next request.
 */
package id.lorvevan.inbody.data.api

import id.lorvevan.inbody.data.model.AuthResponse
import id.lorvevan.inbody.data.model.BodyScan
import id.lorvevan.inbody.data.model.ErrorBody
import id.lorvevan.inbody.data.model.ImportResponse
import id.lorvevan.inbody.data.model.LookupBodyScan
import id.lorvevan.inbody.data.model.LookupPatient
import id.lorvevan.inbody.data.model.LookupResponse
import id.lorvevan.inbody.data.model.NameHit
import id.lorvevan.inbody.data.model.NameSearchResponse
import id.lorvevan.inbody.data.model.OtpStartResult
import id.lorvevan.inbody.data.model.Patient
import id.lorvevan.inbody.data.model.RecaptchaSite
import id.lorvevan.inbody.data.model.RecentScan
import id.lorvevan.inbody.data.model.SyncResult
import id.lorvevan.inbody.data.model.WebhookResponse
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Map the API's `LookupPatient` to the app's [Patient]. Recent scans are copied
 * over; full scans missing a weight or test time are skipped.
 */
internal fun LookupPatient.toPatient() = Patient(
    patientId = patientId,
    name = name.orEmpty(),
    phone = phone.orEmpty(),
    phoneLocal = phoneLocal.orEmpty(),
    gender = gender,
    userId = userId,
    scanCount = scanCount ?: 0,
    lastScanAt = lastScanAt,
    heightCm = heightCm,
    recentScans = recentScans.map {
        // Recent scans are copied one to one, with no filtering. Unlike bodyScans, an entry
        // missing its weight or time is kept.
        RecentScan(
            testedAt = it.testedAt,
            weightKg = it.weightKg,
            inbodyScore = it.inbodyScore?.toInt(),
            heightCm = it.heightCm,
        )
    },
    bodyScans = scans.mapNotNull { it.toBodyScan() },
)

/**
 * Returns null rather than throwing so that mapNotNull in toPatient can drop incomplete scans.
 */
private fun LookupBodyScan.toBodyScan(): BodyScan? {
    // A scan with no weight or tested-at can't become a BodyScan; skip it
    // instead of failing the whole mapping.
    val scanWeightKg = weightKg ?: return null
    val scanTestedAt = testedAt ?: return null
    // A missing device name defaults to "H30", the same fallback the webhook and CSV output use
    // for a blank device.
    return BodyScan(
        testedAt = scanTestedAt,
        device = device ?: "H30",
        inbodyScore = inbodyScore?.toInt(),
        bmr = bmr?.toInt(),
        weightKg = scanWeightKg,
        heightCm = heightCm,
        bmi = bmi,
        pbf = pbf,
        bodyFatKg = bodyFatKg,
        softLeanMassKg = softLeanMassKg,
        smmKg = smmKg,
        visceralFatLevel = visceralFatLevel?.toInt(),
        waistHipRatio = waistHipRatio,
        upperLower = upperLower?.toInt(),
    )
}

/**
 * Render a [BodyScan] as one flat webhook record: bare JSON numbers and a
 * `yyyyMMddHHmmss` `TestDatetimes` in Asia/Jakarta time. Optional fields are
 * only included when present; `phone` goes into `TelHP`.
 */
internal fun BodyScan.toWebhookRecord(phone: String): JsonObject {
    // Same pattern as the companion's compact formatter, built again on each call.
    val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    // Shift to Jakarta time when testedAt parses as an offset date-time;
    // otherwise send the raw string.
    val jakartaTested = runCatching { OffsetDateTime.parse(testedAt) }
        .getOrNull()?.atZoneSameInstant(ZoneId.of("Asia/Jakarta"))
    // Unlike the CSV path, a timestamp without an offset is sent unchanged, not cut down to its
    // digits.
    val testDatetime = (jakartaTested?.format(stamp)) ?: testedAt
    // Numeric put calls write bare JSON numbers, not strings.
    return buildJsonObject {
        put("TelHP", phone)
        // Blank devices become "H30", so EQUIP is never empty.
        put("EQUIP", device.ifBlank { "H30" })
        put("TestDatetimes", testDatetime)
        put("WT", weightKg)
        heightCm?.let { put("HT", it) }
        bmi?.let { put("BMI", it) }
        pbf?.let { put("PBF", it) }
        bodyFatResolved?.let { put("BFM", it) }
        softLeanMassKg?.let { put("SLM", it) }
        smmKg?.let { put("SMM", it) }
        bmrResolved?.let { put("BMR", it) }
        inbodyScore?.let { put("SCORE", it) }
        visceralFatLevel?.let { put("VFL", it) }
        waistHipRatio?.let { put("WHR", it) }
        upperLower?.let { put("UPPER_LOWER", it) }
    }
}


/**
 * Lorvevan backend client. Scans are saved either through the admin CSV import
 * (/admin/body-scans/import-csv) or through the InBody webhook
 * (/webhooks/inbody), which is authorised by a shared secret header.
 */
class LorvevanApi(
    private val baseUrl: () -> String,
    private val adminToken: () -> String,
    private val webhookSecret: () -> String,
) {
    /**
     * Unknown server fields are ignored and absent nullable fields decode as null, so added
     * response fields do not break parsing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    /**
     * Blocking client shared by all requests of this instance.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Every request body is sent as UTF-8 JSON.
     */
    private val media = "application/json; charset=utf-8".toMediaType()

    /** Public reCAPTCHA site key, or an empty string when none could be read. */
    fun recaptchaSiteKey(): String {
        // The HTTP status is not checked. An error reply is parsed like any other and usually
        // gives "". A network failure still throws IOException.
        val req = Request.Builder().url("${base()}/auth/recaptcha").get().build()
        // execute() blocks the calling thread until the reply or the timeouts (20 s connect, 30 s
        // read) expire.
        return client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Network success with a missing or malformed key yields "", never an exception from
            // decoding.
            runCatching { json.decodeFromString(RecaptchaSite.serializer(), body) }.getOrNull()?.siteKey.orEmpty()
        }
    }

    /** Kick off OTP challenge. Returns dispatch state + retryAfter cooldown. */
    fun startAdminOtp(phone: String, channel: String, recaptchaToken: String): OtpStartResult {
        // The same client tag is sent both in the body and in the X-Lorvevan-Client header.
        val payload = buildJsonObject {
            put("phone", JsonPrimitive(phone))
            put("channel", JsonPrimitive(channel))
            put("recaptchaToken", JsonPrimitive(recaptchaToken))
            put("client", JsonPrimitive("inbody-tablet"))
        }
        val body = json.encodeToString(JsonObject.serializer(), payload).toRequestBody(media)
        val req = Request.Builder().url("${base()}/admin/auth/otp/start")
            .header("X-Lorvevan-Client", "inbody-tablet")
            .post(body)
            .build()
        // This call bypasses postRaw so that a non-2xx reply comes back as a result instead of an
        // exception, which keeps retryAfterSec from a 429 body.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            val code = resp.code
            // Decoding failures are swallowed, so any body, even an empty one, produces a result.
            val parsed = runCatching { json.decodeFromString(OtpStartResult.serializer(), raw) }.getOrNull()
            // If the body is not an OtpStartResult, the server's error field is used, or "HTTP
            // <code>" when that field is missing.
            val base = parsed ?: OtpStartResult(false, error = extractError(raw) ?: "HTTP $code")
            // A 429 always yields ok = false, even if the body claims success, with a 30-second
            // cooldown when the server gives none.
            return if (code == 429) {
                // Example: a 429 whose body has no retryAfterSec gives ok = false, retryAfterSec =
                // 30 and the fixed wait message as the error.
                base.copy(ok = false, retryAfterSec = base.retryAfterSec ?: 30, error = base.error ?: "Please wait before requesting another code.")
            } else if (!resp.isSuccessful) {
                // Keeps a parsed error if there is one, otherwise the ErrorBody text, otherwise
                // "HTTP <code>", such as "HTTP 500".
                base.copy(ok = false, error = base.error ?: extractError(raw) ?: "HTTP $code")
            } else {
                // Any 2xx forces ok = true, whatever the body's own ok field says.
                base.copy(ok = true)
            }
        }
    }

    /** Verify the OTP sent to this phone. */
    fun verifyAdminOtp(phone: String, code: String, recaptchaToken: String): AuthResponse {
        val payload = buildJsonObject {
            put("phone", JsonPrimitive(phone))
            put("code", JsonPrimitive(code))
            put("recaptchaToken", JsonPrimitive(recaptchaToken))
            put("client", JsonPrimitive("inbody-tablet"))
        }
        // Sent without the admin header, since no session exists yet. Non-2xx replies throw from
        // postRaw.
        return post("/admin/auth/otp/verify", payload, auth = false)
    }

    /** Username/password sign-in against /admin/auth/tablet. */
    fun login(username: String, password: String): AuthResponse {
        val payload = buildJsonObject {
            put("username", JsonPrimitive(username))
            put("password", JsonPrimitive(password))
            put("client", JsonPrimitive("inbody-tablet"))
        }
        // No admin header is sent. Wrong credentials answered with a non-2xx status throw
        // ApiException from postRaw.
        return post("/admin/auth/tablet", payload, auth = false)
    }

    /**
     * Re-checks the current admin session at /admin/auth/check, sending the
     * admin token header, and returns the server's [AuthResponse].
     */
    fun refreshSession(): AuthResponse {
        val payload = buildJsonObject { put("client", JsonPrimitive("inbody-tablet")) }
        // With a blank or "local-demo" token no admin header goes out, so the server sees an
        // unauthenticated check.
        return post("/admin/auth/check", payload, auth = true)
    }

    /** Patient lookup by phone number. */
    fun lookupPatient(query: String): Patient {
        // Demo sessions fail here before any network call.
        if (adminToken() == "local-demo") {
            throw ApiException("Demo mode is local only. Sign in with a Lorvevan admin account to look up patients.")
        }
        // The query is trimmed of surrounding spaces before being sent as "phone".
        val payload = buildJsonObject { put("phone", JsonPrimitive(query.trim())) }
        val raw = postRaw("/admin/body-scans/lookup", payload, auth = true)
        // A 2xx body that is not a LookupResponse throws a serialization exception, not
        // ApiException.
        val r = json.decodeFromString(LookupResponse.serializer(), raw)
        // An ok reply with no patient is treated as not found.
        return if (r.ok && r.patient != null) r.patient.toPatient()
        else throw ApiException(r.error ?: extractError(raw) ?: "Patient not found")
    }

    /** Patient search by name; empty in demo mode. */
    fun searchPatientsByName(q: String): List<NameHit> {
        // Demo mode returns an empty list without calling the server.
        if (adminToken() == "local-demo") return emptyList()
        val payload = buildJsonObject { put("q", JsonPrimitive(q.trim())) }
        val raw = postRaw("/admin/patient/search-name", payload, auth = true)
        val r = json.decodeFromString(NameSearchResponse.serializer(), raw)
        // ok = false without an error message still returns the patient list, which may be empty.
        if (!r.ok && r.error != null) throw ApiException(r.error)
        return r.patients
    }

    // ── Sync scans to the patient's profile ─────────────────────────────

    /**
     * Saves measurements for [phone]. Picks the ingestion path based on
     * which credential is available:
     *   - real admin token (not blank, not local-demo) → CSV import
     *   - webhook secret                               → webhook
     *   - neither                                      → throws ApiException
     */
    fun syncScans(
        phone: String,
        scans: List<BodyScan>,
    ): SyncResult {
        // An empty list is rejected before any credential is checked.
        if (scans.isEmpty()) throw ApiException("No measurements to sync")
        // The token is read once here. importCsv reads it again in postRaw when it builds the
        // header.
        val token = adminToken()
        // The admin token wins over the webhook secret. A "local-demo" token counts as no token,
        // so demo sessions can still save through the webhook.
        return if (token.isNotBlank() && token != "local-demo") {
            // CSV import carries the whole batch in one request, with the phone sent beside the
            // CSV text.
            importCsv(phone, scans)
        } else if (webhookSecret().isNotBlank()) {
            // Webhook path, used with no real admin token. It authenticates only with the secret
            // header.
            importWebhook(phone, scans)
        } else {
            throw ApiException("Sign in with a Lorvevan admin account to save results")
        }
    }

    /**
     * Sends the scans as one CSV string inside a JSON body and maps the import counts into a
     * SyncResult.
     */
    private fun importCsv(phone: String, scans: List<BodyScan>): SyncResult {
        val payload = buildJsonObject {
            put("phone", JsonPrimitive(phone))
            // The multi-line CSV travels as a single JSON string value.
            put("csv", JsonPrimitive(toInbodyCsv(scans)))
        }
        val raw = postRaw("/admin/body-scans/import-csv", payload, auth = true)
        val r = json.decodeFromString(ImportResponse.serializer(), raw)
        // A 2xx reply with ok = false still fails, using the reply's own error first.
        if (!r.ok) throw ApiException(r.error ?: extractError(raw) ?: "Import failed")
        // Missing counts become 0. Example: inserted 2 and no updated field give the message
        // "Synced 2 new / 0 updated".
        return SyncResult(
            inserted = r.inserted ?: 0,
            updated = r.updated ?: 0,
            skipped = r.skipped ?: 0,
            name = r.name,
            message = "Synced ${r.inserted ?: 0} new / ${r.updated ?: 0} updated",
        )
    }

    private fun importWebhook(phone: String, scans: List<BodyScan>): SyncResult {
        // Each scan becomes one flat record carrying the same phone, sent together as a JSON
        // array.
        val array = JsonArray(scans.map { it.toWebhookRecord(phone) })
        // auth = false, so no admin header is added. An unset secret is dropped by postRaw, so the
        // request goes without one.
        val raw = postRaw(
            "/webhooks/inbody", array, auth = false,
            extraHeaders = mapOf("X-Lorvevan-Inbody-Secret" to webhookSecret()),
        )
        val r = json.decodeFromString(WebhookResponse.serializer(), raw)
        if (!r.ok) throw ApiException(r.error ?: extractError(raw) ?: "Webhook sync failed")
        // Only the first import entry feeds inserted, updated and patientName. With no entries,
        // inserted falls back to the top-level imported count.
        val item = r.imports.firstOrNull()
        // Example: no imports entries, imported = 3 and no records field with 4 scans give
        // inserted 3, updated 0 and "Webhook imported 3 of 4".
        return SyncResult(
            inserted = item?.inserted ?: r.imported ?: 0,
            updated = item?.updated ?: 0,
            name = item?.name,
            message = "Webhook imported ${r.imported ?: 0} of ${r.records ?: scans.size}",
        )
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────

    private fun post(
        path: String,
        payload: JsonObject,
        auth: Boolean,
    ): AuthResponse {
        // Throws ApiException on any non-2xx reply before decoding is attempted.
        val raw = postRaw(path, payload, auth)
        // A 2xx body that is not an AuthResponse becomes an error response carrying the server's
        // error field, or the first 180 characters of the body, instead of throwing. Non-2xx
        // replies still throw from postRaw.
        return runCatching { json.decodeFromString(AuthResponse.serializer(), raw) }
            .getOrElse { AuthResponse(error = extractError(raw) ?: raw.take(180)) }
    }

    /**
     * The payload is a JsonElement so both JSON objects and the webhook's array can be sent.
     */
    private fun postRaw(
        path: String,
        payload: JsonElement,
        auth: Boolean,
        extraHeaders: Map<String, String> = emptyMap(),
    ): String {
        val body = json.encodeToString(JsonElement.serializer(), payload).toRequestBody(media)
        val req = Request.Builder().url("${base()}$path").post(body).apply {
            if (auth) {
                val token = adminToken()
                // Blank and "local-demo" tokens send no admin header, so such requests reach the
                // server unauthenticated.
                if (token.isNotBlank() && token != "local-demo") {
                    header("X-Admin-Secret", token)
                }
            }
            // Blank values are dropped, so an unset secret sends no header at all rather than an
            // empty one.
            extraHeaders.forEach { (k, v) -> if (v.isNotBlank()) header(k, v) }
            // OkHttp's header() replaces earlier values, so this client tag always wins over an
            // extra header of the same name.
            header("X-Lorvevan-Client", "inbody-tablet")
        }.build()
        // The body is read as a string even on failure, so its error field can be used in the
        // message.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // Every non-2xx status throws ApiException, using the server's error text when it
            // parses.
            if (!resp.isSuccessful) {
                throw ApiException(extractError(raw) ?: "HTTP ${resp.code}")
            }
            return raw
        }
    }

    /**
     * Returns null for any body that does not decode to ErrorBody, including an empty or non-JSON
     * one.
     */
    private fun extractError(raw: String): String? =
        runCatching { json.decodeFromString(ErrorBody.serializer(), raw).error }.getOrNull()

    private fun base(): String {
        val cleaned = baseUrl().trim().trimEnd('/')
        // A blank or unset base URL falls back to this fixed host.
        return cleaned.ifBlank { "https://api.clinic-backend.example" }
    }

    companion object {
        /**
         * Shared by every CSV row, so all timestamps are written in Jakarta time.
         */
        private val jakarta = ZoneId.of("Asia/Jakarta")
        private val compact = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

        /**
         * Build the InBody CSV sent to the import-csv endpoint: one header row,
         * then one row per scan; a blank device is written as H30.
         */
        fun toInbodyCsv(scans: List<BodyScan>): String {
            // The header cells contain no commas, so they are joined without quoting.
            val header = listOf(
                "Date", "Measurement device.", "Weight(kg)", "Height(cm)",
                "Skeletal Muscle Mass(kg)", "Soft Lean Mass(kg)",
                "Body Fat Mass(kg)", "BMI(kg/m2)", "Percent Body Fat(%)",
                "Basal Metabolic Rate(kcal)", "InBody Score",
                "Waist Hip Ratio", "Visceral Fat Level", "Upper-Lower",
            ).joinToString(",")
            // Column order must match the header, 14 values per row.
            val rows = scans.map { s ->
                listOf(
                    toCompactJakarta(s.testedAt),
                    s.device.ifBlank { "H30" },
                    fmt(s.weightKg),
                    fmt(s.heightCm),
                    fmt(s.smmKg),
                    fmt(s.softLeanMassKg),
                    fmt(s.bodyFatResolved),
                    fmt(s.bmi),
                    fmt(s.pbf),
                    s.bmrResolved?.toString().orEmpty(),
                    s.inbodyScore?.toString().orEmpty(),
                    fmt(s.waistHipRatio),
                    s.visceralFatLevel?.toString().orEmpty(),
                    s.upperLower?.toString().orEmpty(),
                ).joinToString(",")
            }
            // Rows are separated by "\n" with no trailing newline.
            return (listOf(header) + rows).joinToString("\n")
        }

        // Unparseable timestamps fall back to their first 14 digits.
        private fun toCompactJakarta(iso: String): String {
            // Example: "12:30:45" has no offset, so it fails to parse and gives "123045", while a
            // longer digit run is cut to 14.
            val time = runCatching { OffsetDateTime.parse(iso) }.getOrNull()
                ?: return iso.filter { it.isDigit() }.take(14)
            // Asia/Jakarta is UTC+7, so 01:00 at offset +00:00 is written as 08:00.
            return time.atZoneSameInstant(jakarta).format(compact)
        }

        /**
         * An empty string marks a missing value, so its column stays empty in the row.
         */
        private fun fmt(value: Double?): String = when {
            value == null -> ""
            // Whole values drop the ".0": 70.0 gives "70", while 70.5 stays "70.5".
            value % 1.0 == 0.0 -> value.toInt().toString()
            else -> value.toString()
        }
    }
}
