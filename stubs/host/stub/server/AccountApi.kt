// Stand-in for the app's HTTP backend (api/ApiService.kt): account and shell endpoints — SMS
// codes (recorded, not texted: StubServer.lastSmsCode), login by phone and code or by a WeChat,
// QQ or Weibo payload (register / bind statuses 5027-5030), profile with avatar upload, logout,
// banners, area codes, the update check (user/v1/appInfo) and printer reports.
package stub.server

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.File
import java.util.Calendar
import kotlin.random.Random

private val platforms = mapOf(2 to "wechat", 3 to "qq", 4 to "weibo")
private val bindStatus = mapOf(2 to Status.BIND_WECHAT, 3 to Status.BIND_QQ, 4 to Status.BIND_WEIBO)

private fun JsonObject.text(name: String): String? =
    get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

/** The account id inside a platform's payload, as PlatformSelectorActivity / WXEntryActivity send it. */
private fun socialId(platform: String, p: JsonObject): String? {
    val auth = p.get("auth")?.takeIf { it.isJsonObject }?.asJsonObject
    return when (platform) {
        "wechat" -> p.text("unionid") ?: p.text("openid")
        "qq" -> auth?.text("openId") ?: p.text("openid")
        else -> auth?.text("uid") ?: p.text("idstr") ?: p.text("id")
    }
}

/** Fills a user's empty profile fields from the platform's user info. */
private fun fillProfile(u: User, platform: String, p: JsonObject) {
    val name = p.text("nickname") ?: p.text("screen_name") ?: p.text("name")
    val avatar = p.text("headimgurl") ?: p.text("figureurl_qq_2") ?: p.text("figureurl_qq_1") ?: p.text("avatar_large") ?: p.text("profile_image_url")
    if (name != null && u.userName.startsWith("User")) u.userName = name
    if (avatar != null && u.userImg.isEmpty()) u.userImg = avatar
    when (platform) {
        "wechat" -> p.text("sex")?.let { if (it == "2") u.sex = 2 }
        "qq" -> p.text("gender")?.let { if (it == "女") u.sex = 2 }
        else -> p.text("gender")?.let { if (it == "f") u.sex = 2 }
    }
    if (u.province.isEmpty()) u.province = p.text("province") ?: ""
    if (u.city.isEmpty()) u.city = p.text("city") ?: ""
}

internal fun userInfo(u: User, token: String) = JsonObject().apply {
    addProperty("cityId", u.cityId); addProperty("provinceId", u.provinceId)
    addProperty("userName", u.userName); addProperty("birthday", u.birthday); addProperty("userImg", u.userImg)
    ageOf(u.birthday)?.let { addProperty("userAge", it) }
    addProperty("sex", u.sex); addProperty("province", u.province); addProperty("userPhone", u.phone)
    addProperty("city", u.city); addProperty("token", token); addProperty("userDesc", u.userDesc)
}

private fun ageOf(birthday: String): Int? {
    val m = Regex("""^(\d{4})[.\-/](\d{1,2})[.\-/](\d{1,2})""").find(birthday) ?: return null
    val (y, mo, d) = m.destructured.toList().map { it.toInt() }
    val c = Calendar.getInstance()
    var age = c.get(Calendar.YEAR) - y
    if (c.get(Calendar.MONTH) + 1 < mo || (c.get(Calendar.MONTH) + 1 == mo && c.get(Calendar.DAY_OF_MONTH) < d)) age--
    return age.coerceAtLeast(0)
}

/** "ZH" (mainland China) numbers have 11 digits starting with 1; the other regions 6 to 10 digits. */
private fun validPhone(phone: String, region: String) =
    if (region.isEmpty() || region.equals("ZH", true)) Regex("^1\\d{10}$").matches(phone) else Regex("^\\d{6,10}$").matches(phone)

internal fun StubServer.smsCode(r: Req): JsonObject {
    val phone = r.str("phone")
    if (!validPhone(phone, r.str("code"))) throw ApiError(Status.SMS_BAD_PHONE, "Please enter a valid mobile number")
    val nowMs = System.currentTimeMillis()
    val last = store.state.sms[phone]
    if (last != null && nowMs - last.sentAt < smsResendSeconds * 1000L)
        throw ApiError(Status.SMS_TOO_OFTEN, "Too many requests, please try again later")
    val code = String.format("%06d", Random.nextInt(1_000_000))
    store.state.sms[phone] = SmsCode(code, nowMs, nowMs + smsValidMinutes * 60_000L)
    log("SMS to $phone: your mPrinter code is $code")
    return ok(smsResendSeconds as Any, "The verification code has been sent")
}

/** Bind step: the number may receive a code (data true) or not (data false, with the reason). */
internal fun StubServer.smsPhone(r: Req): JsonObject {
    val phone = r.str("phone")
    return if (validPhone(phone, r.str("code"))) ok(true as Any) else ok(false as Any, "Please enter a valid mobile number")
}

private fun StubServer.checkCode(phone: String, code: String) {
    val sms = store.state.sms[phone]
    if (phone.isEmpty() || code.isEmpty() || sms == null || sms.code != code || System.currentTimeMillis() > sms.expiresAt)
        throw ApiError(Status.SMS_CODE_ERROR, "The verification code is wrong or has expired")
}

/**
 * lastloginType 1: phone + smsCode, registering a new number. 2/3/4: a WeChat/QQ/Weibo payload;
 * without a phone it logs in the bound user or answers 5027 (register: bind a phone first); with
 * phone + code it binds the account to that phone's user, answering 5028/5029/5030 when that user
 * already has another account of the platform, unless isCover is true.
 */
internal fun StubServer.login(r: Req): JsonObject {
    val body = r.json ?: throw ApiError(Status.BAD_REQUEST, "Missing login data")
    val type = body.get("lastloginType")?.asInt ?: 1
    val phone = body.text("phone") ?: ""
    val code = body.text("smsCode") ?: ""
    val platform = platforms[type]
    val user: User
    if (platform == null) {
        checkCode(phone, code)
        user = userByPhoneOrNew(phone)
    } else {
        val payload = body.get(platform)?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiError(Status.BAD_REQUEST, "Missing $platform authorisation")
        val account = socialId(platform, payload) ?: throw ApiError(Status.BAD_REQUEST, "Missing $platform account id")
        if (phone.isEmpty()) {
            user = store.state.users.firstOrNull { it.social[platform] == account }
                ?: throw ApiError(Status.USER_NOT_EXIST, "Please bind a mobile number first")
        } else {
            checkCode(phone, code)
            user = userByPhoneOrNew(phone)
            val bound = user.social[platform]
            val cover = body.get("isCover")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            if (bound != null && bound != account && !cover)
                throw ApiError(bindStatus.getValue(type), "This number is already bound to another $platform account")
            store.state.users.filter { it !== user && it.social[platform] == account }.forEach { it.social.remove(platform) }
            user.social[platform] = account
        }
        fillProfile(user, platform, payload)
    }
    return ok(userInfo(user, issueToken(user)), "Logged in")
}

internal fun StubServer.updateUserInfo(r: Req): JsonObject {
    val u = requireUser(r)
    r.param("sex")?.toIntOrNull()?.let { u.sex = it }
    r.param("birthday")?.let { u.birthday = it }
    r.param("userDesc")?.let { u.userDesc = it }
    r.param("userName")?.trim()?.takeIf { it.isNotEmpty() }?.let { u.userName = it }
    r.param("provinceId")?.toIntOrNull()?.let { u.provinceId = it }
    r.param("cityId")?.toIntOrNull()?.let { u.cityId = it }
    r.file("file")?.let { u.userImg = store.keepUpload("avatar-${u.id}-", it) }
    return ok(userInfo(u, r.header("token")!!), "Saved")
}

internal fun StubServer.logout(r: Req): JsonObject {
    requireUser(r)
    store.state.tokens.remove(r.header("token"))
    return ok(1 as Any, "Logged out")
}

/** banners.json: {"index": [...], "station": [...]}; the first entry whose from/to (MM-dd or yyyy-MM-dd) holds today. */
internal fun StubServer.banner(kind: String): JsonObject {
    val list = content.raw("banners.json").asJsonObject.getAsJsonArray(kind) ?: return ok(JsonNull.INSTANCE)
    val day = today()
    fun inWindow(e: JsonObject): Boolean {
        val from = e.text("from") ?: return true
        val to = e.text("to") ?: return true
        val d = if (from.length == 5) day.substring(5) else day
        return if (from <= to) d in from..to else d >= from || d <= to
    }
    val pick = list.map { it.asJsonObject }.firstOrNull { inWindow(it) }
        ?: return ok(JsonNull.INSTANCE, "No banner")
    return ok(JsonObject().apply { addProperty("imgUrl", pick.text("imgUrl") ?: ""); addProperty("jumpUrl", pick.text("jumpUrl") ?: "") })
}

/** appinfo.json names the latest version; isUpdate / isForce follow the versionCode the app sends (0, unknown, is never forced). */
internal fun StubServer.appInfo(r: Req): JsonObject {
    val info = content.raw("appinfo.json").asJsonObject
    val current = r.str("versionCode").toIntOrNull() ?: 0
    val latest = latestVersionCode
    val apk = info.text("apk") ?: ""
    val size = File(dataDir, apk.removePrefix("{base}")).takeIf { it.isFile }?.length() ?: 0L
    return ok(JsonObject().apply {
        addProperty("newVersion", info.text("versionName"))
        addProperty("isUpdate", current < latest)
        addProperty("isForce", current in 1 until (info.get("minVersionCode")?.asInt ?: 0))
        addProperty("url", apk)
        addProperty("targetSize", size / 1024)
        addProperty("updateLog", info.text("updateLog"))
        addProperty("firmwareVersion", r.str("firmwareVersion"))
    })
}

/** A printer's report after (dis)connecting, kept per printer. */
internal fun StubServer.connecting(r: Req): JsonObject {
    val mac = r.str("mac")
    val sn = r.str("sn")
    if (mac.isEmpty() && sn.isEmpty()) throw ApiError(Status.BAD_REQUEST, "Missing printer mac / sn")
    store.state.devices[mac.ifEmpty { sn }] = Device(
        mac, sn, r.str("firmwareVersion"), r.header("systemType") ?: "", r.str("isConnecting").toBoolean(),
        r.str("printMileage").toFloatOrNull() ?: 0f, r.str("latitude"), r.str("longitude"), userOf(r)?.id ?: "", now()
    )
    return ok(null as JsonElement?)
}
