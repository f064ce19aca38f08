/*
 * A plain stand-in for the clinic backend: serves every path LorvevanApi and AppUpdater call, on
 * the JDK's HTTP server. Members with their scans, staff accounts, the reCAPTCHA site key, the
 * webhook secret and the release come from stubs/clinic-backend.json, read at start and then kept
 * in memory only. OTP codes are printed on the console; tokens last until it stops. An import for
 * a phone no member has creates that member. The APK is a few bytes made at start.
 */
package id.lorvevan.inbody.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import id.lorvevan.inbody.data.ClinicPhone
import id.lorvevan.inbody.data.api.TabletRelease
import id.lorvevan.inbody.data.model.AuthResponse
import id.lorvevan.inbody.data.model.ImportResponse
import id.lorvevan.inbody.data.model.LookupBodyScan
import id.lorvevan.inbody.data.model.LookupPatient
import id.lorvevan.inbody.data.model.LookupRecentScan
import id.lorvevan.inbody.data.model.LookupResponse
import id.lorvevan.inbody.data.model.NameHit
import id.lorvevan.inbody.data.model.NameSearchResponse
import id.lorvevan.inbody.data.model.OtpStartResult
import id.lorvevan.inbody.data.model.WebhookImport
import id.lorvevan.inbody.data.model.WebhookResponse
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.random.Random
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable
class StaffAccount(val username: String, val password: String, val staffRole: String = "staff", val phone: String = "")

@Serializable
class Member(
    val patientId: String,
    val name: String? = null,
    val phone: String,
    val gender: String? = null,
    val userId: String? = null,
    val birthDate: String? = null,
    val scans: MutableList<LookupBodyScan> = mutableListOf(),
)

@Serializable
class StubRelease(val versionCode: Int, val versionName: String, val notes: String? = null)

@Serializable
class StubData(
    val recaptchaSiteKey: String,
    val webhookSecret: String,
    val otpCooldownSec: Int = 60,
    val staff: List<StaffAccount>,
    val release: StubRelease,
    val members: MutableList<Member>,
)

class ClinicBackendStub(private val port: Int = 8080, dataFile: File = File("stubs/clinic-backend.json")) {
    private class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    val data: StubData = json.decodeFromString(dataFile.readText())
    private val tokens = mutableMapOf<String, StaffAccount>()
    private val otps = mutableMapOf<String, Pair<String, Long>>() // national phone → code, sent at
    private val apkName = "clinic-inbody-${data.release.versionCode}.apk"
    private val apk = "PK\u0003\u0004 stand-in APK ${data.release.versionName}\n".toByteArray()
    private val apkSha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val jakarta = ZoneId.of("Asia/Jakarta")
    private val compact = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    private val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
    private var server: HttpServer? = null
    var url = ""
        private set

    /** LookupBodyScan field, CSV header (as toInbodyCsv writes it), webhook key (as toWebhookRecord). */
    private val columns = listOf(
        Triple("device", "Measurement device.", "EQUIP"), Triple("weightKg", "Weight(kg)", "WT"),
        Triple("heightCm", "Height(cm)", "HT"), Triple("smmKg", "Skeletal Muscle Mass(kg)", "SMM"),
        Triple("softLeanMassKg", "Soft Lean Mass(kg)", "SLM"), Triple("bodyFatKg", "Body Fat Mass(kg)", "BFM"),
        Triple("bmi", "BMI(kg/m2)", "BMI"), Triple("pbf", "Percent Body Fat(%)", "PBF"),
        Triple("bmr", "Basal Metabolic Rate(kcal)", "BMR"), Triple("inbodyScore", "InBody Score", "SCORE"),
        Triple("waistHipRatio", "Waist Hip Ratio", "WHR"), Triple("visceralFatLevel", "Visceral Fat Level", "VFL"),
        Triple("upperLower", "Upper-Lower", "UPPER_LOWER"),
    )

    /** Starts serving on loopback (port 0 picks a free one) and returns the base URL. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { respond(ex) } finally { ex.close() } }
        s.start()
        server = s
        url = "http://127.0.0.1:${s.address.port}"
        return url
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun respond(ex: HttpExchange) {
        val reply = runCatching { route(ex) }.getOrElse { fail(400, it.message ?: "Bad request") }
        println("[clinic-backend stand-in] ${ex.requestMethod} ${ex.requestURI} → ${reply.code}")
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        if (ex.requestMethod == "GET") return when (path) {
            "/auth/recaptcha" -> Reply(200, buildJsonObject {
                put("provider", "google"); put("version", "v3"); put("siteKey", data.recaptchaSiteKey)
            }.toString().toByteArray())
            "/release/latest.json" -> ok(TabletRelease(data.release.versionCode, data.release.versionName, "$url/release/$apkName", apkSha256, data.release.notes))
            "/release/$apkName" -> Reply(200, apk, "application/vnd.android.package-archive")
            else -> fail(404, "Not found")
        }
        val body = ex.requestBody.readBytes().decodeToString()
        if (path == "/webhooks/inbody") return webhook(ex.requestHeaders.getFirst("X-Lorvevan-Inbody-Secret"), body)
        val req = json.parseToJsonElement(body).jsonObject
        val token = ex.requestHeaders.getFirst("X-Admin-Secret").orEmpty()
        val staff = tokens[token]
        if (path.startsWith("/admin/") && !path.startsWith("/admin/auth/") && staff == null) return fail(401, "Unauthorized")
        return when (path) {
            "/admin/auth/otp/start" -> otpStart(req.text("phone"), req.text("channel"))
            "/admin/auth/otp/verify" -> otpVerify(req.text("phone"), req.text("code"))
            "/admin/auth/tablet" -> data.staff.find { it.username == req.text("username") && it.password == req.text("password") }
                ?.let { issue(it) } ?: fail(401, "Wrong username or password")
            "/admin/auth/check" -> staff?.let { ok(AuthResponse(true, token, it.username, it.staffRole)) } ?: fail(401, "Session expired")
            "/admin/body-scans/lookup" -> member(req.text("phone"))?.let { ok(LookupResponse(true, it.toLookup())) }
                ?: fail(404, "Patient not found")
            "/admin/patient/search-name" -> ok(NameSearchResponse(true, searchName(req.text("q"))))
            "/admin/body-scans/import-csv" -> importCsv(req.text("phone"), req.text("csv"))
            else -> fail(404, "Not found")
        }
    }

    private fun otpStart(phone: String, channel: String): Reply {
        val nat = ClinicPhone.national(phone)
        if (nat.isEmpty() || data.staff.none { ClinicPhone.national(it.phone) == nat }) return fail(404, "No staff account for this phone")
        val left = otps[nat]?.let { data.otpCooldownSec - (System.currentTimeMillis() - it.second) / 1000 } ?: 0
        if (left > 0) return fail(429, "Please wait before requesting another code.") { put("retryAfterSec", left) }
        val code = "%06d".format(Random.nextInt(1_000_000))
        otps[nat] = code to System.currentTimeMillis()
        println("[clinic-backend stand-in] OTP for +62$nat (${channel.ifBlank { "wa" }}): $code")
        return ok(OtpStartResult(true, channel, sent = true, cooldownSec = data.otpCooldownSec, message = "Code sent to +62$nat"))
    }

    private fun otpVerify(phone: String, code: String): Reply {
        val nat = ClinicPhone.national(phone)
        val staff = data.staff.find { ClinicPhone.national(it.phone) == nat }
        if (staff == null || otps[nat]?.first != code.trim()) return fail(401, "Wrong or expired code")
        otps.remove(nat)
        return issue(staff)
    }

    private fun issue(staff: StaffAccount): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = staff
        return ok(AuthResponse(true, token, staff.username, staff.staffRole))
    }

    private fun member(phone: String): Member? =
        ClinicPhone.national(phone).let { nat -> data.members.find { nat.isNotEmpty() && ClinicPhone.national(it.phone) == nat } }

    private fun memberOrNew(phone: String): Member = member(phone)
        ?: Member(patientId = "P${UUID.randomUUID().toString().take(8)}", phone = ClinicPhone.e164(phone)).also { data.members += it }

    private fun Member.toLookup(): LookupPatient {
        val sorted = scans.sortedByDescending { instant(it.testedAt) }
        return LookupPatient(
            patientId, name, ClinicPhone.e164(phone), "0" + ClinicPhone.national(phone), gender, userId,
            sorted.size, sorted.firstOrNull()?.testedAt, sorted.firstNotNullOfOrNull { it.heightCm },
            sorted.take(3).map { LookupRecentScan(it.testedAt, it.weightKg, it.inbodyScore, it.heightCm) }, sorted,
        )
    }

    private fun searchName(q: String): List<NameHit> =
        if (q.isBlank()) emptyList()
        else data.members.filter { it.name.orEmpty().contains(q.trim(), ignoreCase = true) }.map {
            val age = it.birthDate?.let { b -> Period.between(LocalDate.parse(b), LocalDate.now(jakarta)).years }
            NameHit(it.name, "0" + ClinicPhone.national(it.phone), ClinicPhone.e164(it.phone), age)
        }

    private fun importCsv(phone: String, csv: String): Reply {
        if (!ClinicPhone.isOk(phone)) return fail(400, "Invalid phone")
        val lines = csv.lines().filter { it.isNotBlank() }
        val header = lines.firstOrNull()?.split(",") ?: return fail(400, "Empty CSV")
        val scans = lines.drop(1).map { line ->
            val row = header.zip(line.split(",")).toMap()
            scanOf(row["Date"]) { row[it.second] }
        }
        val m = memberOrNew(phone)
        val (inserted, updated) = m.save(scans.filterNotNull())
        return ok(ImportResponse(true, inserted, updated, scans.count { it == null }, m.name))
    }

    private fun webhook(secret: String?, body: String): Reply {
        if (secret != data.webhookSecret) return fail(401, "Bad webhook secret")
        val records = json.parseToJsonElement(body).jsonArray.map { it.jsonObject }
        val imports = records.groupBy { ClinicPhone.national(it.text("TelHP")) }.filterKeys { ClinicPhone.isOk(it) }.map { (nat, recs) ->
            val m = memberOrNew(nat)
            val (inserted, updated) = m.save(recs.mapNotNull { r -> scanOf(r.text("TestDatetimes")) { r.text(it.third) } })
            WebhookImport(ClinicPhone.e164(nat), inserted, updated, m.name)
        }
        return ok(WebhookResponse(true, imports.sumOf { it.inserted!! + it.updated!! }, records.size, imports = imports))
    }

    /** A scan from a Jakarta yyyyMMddHHmmss time and the named values; null without a time or weight. */
    private fun scanOf(stamp: String?, value: (Triple<String, String, String>) -> String?): LookupBodyScan? {
        val at = runCatching { LocalDateTime.parse(stamp?.trim(), compact).atZone(jakarta).format(iso) }.getOrNull() ?: return null
        val obj = buildJsonObject {
            put("testedAt", at)
            columns.forEach { c ->
                val v = value(c)?.trim().orEmpty()
                if (c.first == "device") { if (v.isNotEmpty()) put("device", v) } else v.toDoubleOrNull()?.let { put(c.first, it) }
            }
        }
        return json.decodeFromJsonElement(LookupBodyScan.serializer(), obj).takeIf { it.weightKg != null }
    }

    /** Same tested-at instant → update, else insert. */
    private fun Member.save(incoming: List<LookupBodyScan>): Pair<Int, Int> {
        var inserted = 0
        var updated = 0
        incoming.forEach { s ->
            val i = scans.indexOfFirst { instant(it.testedAt) == instant(s.testedAt) }
            if (i >= 0) { scans[i] = s; updated++ } else { scans += s; inserted++ }
        }
        return inserted to updated
    }

    private fun instant(at: String?) = at?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    private inline fun <reified T> ok(value: T) = Reply(200, json.encodeToString(value).toByteArray())

    private fun fail(code: Int, error: String, extra: JsonObjectBuilder.() -> Unit = {}) =
        Reply(code, buildJsonObject { put("ok", false); put("error", error); extra() }.toString().toByteArray())
}

/** Runs the stand-in on its own: `[port] [data file]`, default 8080 and stubs/clinic-backend.json. */
fun main(args: Array<String>) {
    val stub = ClinicBackendStub(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs/clinic-backend.json"))
    println("Clinic backend stand-in at ${stub.start()} (webhook secret ${stub.data.webhookSecret}, manifest ${stub.url}/release/latest.json)")
}
