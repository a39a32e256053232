// Stand-in for the app's HTTP backend (api/ApiService.kt, base https://api.printer.example/, plus
// "user/v1/appInfo" read by MainActivity.updateApp), which can't be had here. A small working
// server on 127.0.0.1 over the JDK's HttpServer: it keeps its own state (Store) in a state
// directory and serves content (Content) and files from a data directory (stubs/data). The app is
// pointed at it with the system property "mprinter.api.url" = baseUrl.
//   Start:  java -cp <app classes>:<gson>:<kotlin-stdlib> stub.server.StubServerKt [--port 8080] [--data DIR] [--state DIR]
// Replies are HTTP 200 with {"status", "message", "data"}: 2000 is success; the other statuses are
// those the app branches on (Result.kt and its callers).
package stub.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A reply with a status other than success. */
class ApiError(val status: Int, message: String, val data: JsonElement? = null) : Exception(message)

/** One request as received, for tests that check what the app sent. */
class RecordedRequest(val method: String, val path: String, val fields: Map<String, String>, val files: List<String>, val token: String?)

object Status {
    const val SUCCESS = 2000
    const val BAD_REQUEST = 5001
    const val ALREADY_EXISTS = 5003
    const val SERVER_EXCEPTION = 5010
    const val TOKEN_ERROR = 5012
    const val SMS_TOO_OFTEN = 5021
    const val SMS_BAD_PHONE = 5022
    const val SMS_CODE_ERROR = 5025
    const val USER_NOT_EXIST = 5027
    const val BIND_WECHAT = 5028
    const val BIND_QQ = 5029
    const val BIND_WEIBO = 5030
    const val RECOGNITION_FAILURE = 5033
    const val REQUEST_LIMIT = 5035
}

class StubServer(val dataDir: File = File(repoRoot(), "stubs/data"),
                 val stateDir: File = Files.createTempDirectory("mprinter-stub").toFile()) {
    internal val content = Content(dataDir)
    internal val store = Store(stateDir)
    internal val lock = Any()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var logId = System.currentTimeMillis()
    private val injected = HashMap<String, ArrayDeque<Int>>()
    @Volatile internal var limitExhausted = false

    /** "http://127.0.0.1:PORT/" once started. */
    var baseUrl: String = ""
        private set

    /** Requests the app made, oldest first. */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    /** Where SMS codes and request lines go (main() prints them). */
    var log: (String) -> Unit = {}

    /** Limited requests (recognition, search, similar questions, answers) per caller and day. */
    var dailyRequestLimit = 200

    /** A photo smaller than this is "not recognised" (status 5033); a larger one gets a question. */
    var recognitionMinBytes = 4096

    /** Minutes an SMS code stays valid, and seconds before another may be sent to the same phone. */
    var smsValidMinutes = 5
    var smsResendSeconds = 60

    /** The latest app version the update check offers (appinfo.json's versionCode unless set). */
    var latestVersionCode: Int = content.raw("appinfo.json").asJsonObject.get("versionCode").asInt

    fun start(port: Int = 0): Int {
        // The app's ApiClient reads "mprinter.api.url" once and Robolectric keeps the app's classes
        // from one test (class) to the next: a later server takes the port of the one before it
        // when that is free, so the URL the app kept still reaches the server of the running test.
        val before = System.getProperty("mprinter.api.url")?.let { Regex("^http://127\\.0\\.0\\.1:(\\d+)/$").find(it) }?.groupValues?.get(1)?.toInt()
        val s = before?.takeIf { port == 0 }?.let { runCatching { HttpServer.create(InetSocketAddress("127.0.0.1", it), 0) }.getOrNull() }
            ?: HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        executor = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        return s.address.port
    }

    fun stop() {
        server?.stop(0); server = null
        executor?.shutdownNow(); executor = null
    }

    // ---- hooks for runs and tests ----

    /** The code last "sent" by SMS to [phone] (the stand-in records it instead of texting it). */
    fun lastSmsCode(phone: String): String? = synchronized(lock) { store.state.sms[phone]?.code }

    /** Makes the code sent to [phone] expired, so that logging in with it fails (5025). */
    fun expireSmsCode(phone: String) = synchronized(lock) {
        store.state.sms[phone]?.let { it.expiresAt = 0; it.sentAt = 0 }; store.save()
    }

    /** Registers [phone] if new and returns a fresh token for it (a login without the screens). */
    fun signIn(phone: String): String = synchronized(lock) { issueToken(userByPhoneOrNew(phone)).also { store.save() } }

    /** Expires one token: requests carrying it then answer 5012. */
    fun expireToken(token: String) = synchronized(lock) { store.state.tokens.remove(token); store.save() }

    /** Expires every token of the user with [phone]. */
    fun expireTokensOf(phone: String) = synchronized(lock) {
        val id = store.userByPhone(phone)?.id
        store.state.tokens.values.removeAll { it == id }; store.save()
    }

    /** Every caller is over today's request limit (5035) until [resetRequestLimit]. */
    fun exhaustRequestLimit() { limitExhausted = true }
    fun resetRequestLimit() = synchronized(lock) { limitExhausted = false; store.state.usage.clear(); store.save() }

    /** The next [times] requests to [path] (e.g. "edu/v1/ues") answer [status] instead. */
    fun injectStatus(path: String, status: Int, times: Int = 1) = synchronized(injected) {
        val q = injected.getOrPut(key(path)) { ArrayDeque() }
        repeat(times) { q.addLast(status) }
    }

    fun requestsTo(path: String): List<RecordedRequest> = requests.filter { key(it.path) == key(path) }

    // ---- dispatch ----

    private fun key(path: String) = path.trim('/').lowercase(Locale.ROOT)

    private val routes: Map<String, (Req) -> JsonObject> = mapOf(
        // account, start, shell
        "user/v1/mrin/login" to { r -> login(r) },
        "user/v1/mrin/smscode" to { r -> smsCode(r) },
        "user/v1/mrin/smsphone" to { r -> smsPhone(r) },
        "user/v1/mrin/updateuserinfo" to { r -> updateUserInfo(r) },
        "user/v1/mrin/logout" to { r -> logout(r) },
        "user/v1/mrin/sa" to { _ -> ok(content.areas) },
        "user/v1/indexbanner" to { _ -> banner("index") },
        "user/v1/stationad" to { _ -> banner("station") },
        "user/v1/appinfo" to { r -> appInfo(r) },
        "endpoint/v1/connecting" to { r -> connecting(r) },
        // stages, subjects, question bank
        "edu/v1/ues" to { r -> currentEduInfo(r) },
        "edu/v1/suei" to { r -> saveEduInfo(r) },
        "edu/v1/sji" to { r -> stateInfo(r) },
        "edu/v1/qbss" to { _ -> educationStages() },
        "edu/v1/qmqew" to { r -> stagesWithSubjects(r) },
        "edu/v1/syncuesbj" to { r -> subjectList(r) },
        "edu/v1/asji" to { _ -> ok(jsonArray(content.icons.map { JsonObject().apply { addProperty("url", it) } })) },
        "edu/v1/susj" to { r -> saveSubject(r) },
        "edu/v1/dusj" to { r -> deleteSubject(r) },
        "edu/v1/qbvs" to { r -> teachingMaterials(r) },
        "edu/v1/qbcs" to { r -> chapters(r) },
        "edu/v1/qbps" to { r -> examPoints(r) },
        "edu/v2/qpl" to { r -> filterAttributes(r) },
        "edu/v2/sch" to { r -> search(r) },
        "edu/v1/qsq" to { r -> similar(r) },
        "edu/v1/qans" to { r -> questionDetail(r) },
        "edu/v1/c" to { r -> collect(r) },
        // photo recognition, wrong-question records, labels
        "edu/v1/ocrques" to { r -> recognise(r) },
        "edu/v1/sqpl" to { r -> labels(r) },
        "edu/v1/sqp" to { r -> saveLabel(r) },
        "edu/v1/dsqpv" to { r -> deleteLabel(r) },
        "edu/v1/sq" to { r -> saveQuestion(r) },
        "edu/v1/uq" to { r -> updateRecord(r) },
        "edu/v1/qmqlor" to { r -> photoRecords(r) },
        "edu/v2/qmqlrer" to { r -> collectionRecords(r) },
        "edu/v1/qdetail" to { r -> answerDetail(r) },
        "edu/v2/duql" to { r -> deleteRecord(r) },
        // materials, holidays, templates, fonts
        "material/v1/querymtimggroups" to { _ -> channels() },
        "material/v1/listmaterialimg" to { r -> channelImages(r) },
        "material/v1/querymtimggroupswithchild" to { _ -> materialSquare() },
        "material/v1/queryttimggroupswithchild" to { _ -> ok(content.raw("templates.json")) },
        "material/v1/listholidaymaterialwithgroup" to { _ -> holidays() },
        "material/v2/querytypefacelist" to { r -> typefaces(r) }
    )

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.startsWith("/files/") -> serveFile(ex, File(dataDir, "files"), path.removePrefix("/files/"), parseUrlEncoded(ex.requestURI.rawQuery ?: ""))
                path.startsWith("/uploads/") -> serveFile(ex, store.uploads, path.removePrefix("/uploads/"), parseUrlEncoded(ex.requestURI.rawQuery ?: ""))
                else -> api(ex, path)
            }
        } catch (e: Exception) {
            log("stub server: ${e.stackTraceToString()}")
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val req = Req(ex.requestMethod, path, ex, ex.requestBody.readBytes(), ex.requestURI.rawQuery)
        requests.add(RecordedRequest(req.method, path, req.fields(), req.parts.filter { it.fileName != null }.map { it.name }, req.header("token")))
        log("${req.method} $path ${req.fields()}")
        val route = routes[key(path)]
        val injectedStatus = synchronized(injected) { injected[key(path)]?.removeFirstOrNull() }
        val reply: JsonObject = when {
            route == null -> fail(404, "No such endpoint: $path")
            injectedStatus != null -> fail(injectedStatus, "Injected status $injectedStatus")
            else -> try {
                synchronized(lock) { route(req).also { store.save() } }
            } catch (e: ApiError) {
                fail(e.status, e.message ?: "", e.data)
            } catch (e: Exception) {
                log("stub server: ${e.stackTraceToString()}")
                fail(Status.SERVER_EXCEPTION, "Server error: $e")
            }
        }
        val bytes = gson.toJson(reply).replace("{base}", baseUrl).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (route == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---- helpers shared by the endpoint files ----

    internal fun nextLogId() = ++logId

    internal fun ok(data: JsonElement?, message: String = "success") = JsonObject().apply {
        addProperty("status", Status.SUCCESS); addProperty("message", message)
        if (data != null) add("data", data)
    }

    internal fun ok(data: Any?, message: String = "success"): JsonObject = ok(data?.let { gson.toJsonTree(it) }, message)

    /** "status" goes first and is followed by a comma: ApiClient looks for `status":5012,`. */
    internal fun fail(status: Int, message: String, data: JsonElement? = null) = JsonObject().apply {
        addProperty("status", status); addProperty("message", message)
        if (data != null) add("data", data)
    }

    internal fun userOf(r: Req): User? = r.header("token")?.let { store.userById(store.state.tokens[it]) }

    internal fun requireUser(r: Req): User = userOf(r)
        ?: throw ApiError(Status.TOKEN_ERROR, "The session has expired, please log in again")

    internal fun issueToken(user: User): String {
        val token = java.util.UUID.randomUUID().toString().replace("-", "")
        store.state.tokens[token] = user.id
        return token
    }

    internal fun userByPhoneOrNew(phone: String): User = store.userByPhone(phone) ?: User(
        id = store.newId("u"), phone = phone, userName = "User" + phone.takeLast(4), created = now()
    ).also { store.state.users.add(it) }

    /** Counts one limited request for the caller (user, else device) or answers 5035. */
    internal fun countLimited(r: Req, data: JsonElement? = null) {
        val caller = userOf(r)?.id ?: r.header("ua")?.let { "ua:$it" } ?: "anonymous"
        val k = today() + "|" + caller
        val used = store.state.usage[k] ?: 0
        if (limitExhausted || used >= dailyRequestLimit)
            throw ApiError(Status.REQUEST_LIMIT, "Today's request limit is used up, please try again tomorrow", data)
        store.state.usage[k] = used + 1
    }
}

internal fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())
internal fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())

internal fun jsonArray(items: List<JsonElement>) = com.google.gson.JsonArray().apply { items.forEach { add(it) } }

/** The repository root: the working directory or the first parent holding stubs/data. */
fun repoRoot(): File {
    var d: File? = File(System.getProperty("user.dir")).absoluteFile
    while (d != null) {
        if (File(d, "stubs/data").isDirectory) return d
        d = d.parentFile
    }
    return File(System.getProperty("user.dir"))
}

/** Runs the stand-in server on its own: prints its base URL, the requests and the SMS codes. */
fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }
    val server = StubServer(
        arg("--data")?.let { File(it) } ?: File(repoRoot(), "stubs/data"),
        arg("--state")?.let { File(it) } ?: File(repoRoot(), "app/target/stub-state")
    )
    server.log = { println(it) }
    server.start(arg("--port")?.toInt() ?: 8080)
    println("mPrinter stand-in server at ${server.baseUrl} (state in ${server.stateDir}); run the app with -Dmprinter.api.url=${server.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
}
