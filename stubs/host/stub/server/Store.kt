// Stand-in for the app's HTTP backend (api/ApiService.kt): the server's own state (users by phone,
// SMS codes, tokens, profiles, education stage, own subjects, photo records with labels,
// collections, label values, daily request counts, printer reports), kept as JSON in the state
// directory so that it survives a restart. Uploaded files live in <stateDir>/uploads.
package stub.server

import com.google.gson.GsonBuilder
import java.io.File

class User(
    var id: String = "", var phone: String = "", var userName: String = "", var birthday: String = "",
    var userImg: String = "", var sex: Int = 1, var province: String = "", var city: String = "",
    var provinceId: Int = 0, var cityId: Int = 0, var userDesc: String = "",
    /** Social accounts bound to this user: platform ("wechat", "qq", "weibo") -> account id. */
    var social: MutableMap<String, String> = LinkedHashMap(),
    var stageId: Int? = null, var subjectId: Long? = null, var gradeId: String = "",
    /** Last textbook chosen per subject: subjectId -> bookId. */
    var books: MutableMap<String, String> = LinkedHashMap(),
    var created: String = ""
)

class SmsCode(var code: String = "", var sentAt: Long = 0, var expiresAt: Long = 0)

class PhotoRecord(
    var id: String = "", var userId: String = "", var questionId: String = "", var subjectId: Long = 0,
    var isRight: Int = 0, var fixImgUrl: String = "", var originalImgUrl: String = "",
    var valueIds: MutableList<String> = ArrayList(), var isPrint: Boolean = false,
    var created: String = "", var updated: String = ""
)

class Collected(var id: String = "", var userId: String = "", var questionId: String = "", var created: String = "")

/** A label value the user added under one of the editable label keys. */
class LabelValue(var id: String = "", var userId: String = "", var keyId: String = "", var name: String = "")

class OwnSubject(var subjectId: Long = 0, var userId: String = "", var stageId: Int = 0, var name: String = "", var url: String = "")

class Device(
    var mac: String = "", var sn: String = "", var firmwareVersion: String = "", var systemType: String = "",
    var isConnecting: Boolean = false, var printMileage: Float = 0f, var latitude: String = "",
    var longitude: String = "", var userId: String = "", var updated: String = ""
)

class State {
    var nextId: Long = 1
    var users: MutableList<User> = ArrayList()
    /** token -> user id */
    var tokens: MutableMap<String, String> = LinkedHashMap()
    /** phone -> last code sent */
    var sms: MutableMap<String, SmsCode> = LinkedHashMap()
    var records: MutableList<PhotoRecord> = ArrayList()
    var collections: MutableList<Collected> = ArrayList()
    var labels: MutableList<LabelValue> = ArrayList()
    var subjects: MutableList<OwnSubject> = ArrayList()
    /** questionId -> times its answer was opened */
    var views: MutableMap<String, Int> = LinkedHashMap()
    /** "yyyy-MM-dd|caller" -> limited requests made that day */
    var usage: MutableMap<String, Int> = LinkedHashMap()
    /** printer mac (or sn) -> its last report */
    var devices: MutableMap<String, Device> = LinkedHashMap()
}

class Store(private val dir: File) {
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    private val file = File(dir, "state.json")
    val uploads = File(dir, "uploads")
    var state: State = load()
        private set

    private fun load(): State {
        dir.mkdirs(); uploads.mkdirs()
        return if (file.isFile) gson.fromJson(file.readText(), State::class.java) ?: State() else State()
    }

    fun newId(prefix: String): String = prefix + state.nextId++

    fun save() {
        val tmp = File(dir, "state.json.tmp")
        tmp.writeText(gson.toJson(state))
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    /** Keeps an uploaded file; returns its URL (with the {base} placeholder). */
    fun keepUpload(prefix: String, part: Part): String {
        val ext = part.fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.length in 1..5 } ?: "jpg"
        val name = "${newId(prefix)}-${System.currentTimeMillis()}.$ext"
        File(uploads, name).writeBytes(part.bytes)
        return "{base}uploads/$name"
    }

    fun userById(id: String?): User? = state.users.firstOrNull { it.id == id }
    fun userByPhone(phone: String): User? = state.users.firstOrNull { it.phone == phone }
}
