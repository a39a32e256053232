// Stand-in for the app's HTTP backend (api/ApiService.kt): question recognition from a photo (not
// rebuilt — a plain stand-in: a photo of at least StubServer.recognitionMinBytes "is" a question of
// the bank chosen by the photo's bytes, a smaller one is not recognised, 5033), the user's labels
// (question evaluates: defaults from labels.json plus the user's own values), saved photo records,
// collected questions as records, filtering them, their detail, relabelling and deleting.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Locale

// ---- recognition ----

internal fun StubServer.recognise(r: Req): JsonObject {
    requireUser(r)
    val photo = r.file("oriainalFile") ?: throw ApiError(Status.BAD_REQUEST, "Missing photo")
    val url = store.keepUpload("scan-", photo)
    val notFound = JsonObject().apply { addProperty("questionId", ""); addProperty("oriainalImgUrl", url) }
    countLimited(r, notFound)
    if (photo.bytes.size < recognitionMinBytes || content.questions.isEmpty())
        throw ApiError(Status.RECOGNITION_FAILURE, "The question could not be recognised", notFound)
    val pick = content.questions[Math.floorMod(photo.bytes.contentHashCode(), content.questions.size)]
    return ok(questionJson(pick).apply { addProperty("oriainalImgUrl", url) })
}

// ---- labels ----

private class LabelKey(val id: String, val name: String, val editable: Boolean, val values: List<Pair<String, String>>, val own: Set<String>)

private fun StubServer.labelKeys(u: User): List<LabelKey> = content.labelKeys.map { k ->
    val own = store.state.labels.filter { it.userId == u.id && it.keyId == k.propertyKeyId }
    LabelKey(k.propertyKeyId, k.propertyKeyName, k.editable, k.values.map { it.id to it.name } + own.map { it.id to it.name }, own.map { it.id }.toSet())
}

/** label value id -> (key id, name), for the user's labels. */
private fun StubServer.labelIndex(u: User): Map<String, Pair<String, String>> =
    labelKeys(u).flatMap { k -> k.values.map { (id, name) -> id to (k.id to name) } }.toMap()

/** getQuestionEvaluate / getQuestionAttributesList: one JSON for both shapes (QuestionEvaluate, FilterAttributes). */
internal fun StubServer.labels(r: Req): JsonObject {
    val u = requireUser(r)
    return ok(jsonArray(labelKeys(u).map { k ->
        JsonObject().apply {
            addProperty("propertyKeyId", k.id); addProperty("propertyKeyName", k.name); addProperty("optionValue", k.id)
            addProperty("editable", k.editable)
            add("propertyValues", jsonArray(k.values.map { (id, name) ->
                JsonObject().apply {
                    addProperty("propertyValueId", id); addProperty("propertyValueName", name); addProperty("optionValue", id)
                    addProperty("isChecked", false); addProperty("editable", id in k.own)
                }
            }))
        }
    }))
}

/** saveQuestionEvaluate(kid, vid, n): adds a value (no vid) or renames one of the user's own. */
internal fun StubServer.saveLabel(r: Req): JsonObject {
    val u = requireUser(r)
    val key = labelKeys(u).firstOrNull { it.id == r.str("kid") } ?: throw ApiError(Status.BAD_REQUEST, "Unknown label group")
    val name = r.str("n")
    val vid = r.str("vid")
    if (!key.editable) throw ApiError(Status.BAD_REQUEST, "This label group can't be edited")
    if (name.isEmpty()) throw ApiError(Status.BAD_REQUEST, "Please enter the label")
    if (key.values.any { it.second == name && it.first != vid }) throw ApiError(Status.ALREADY_EXISTS, "A label with this name already exists")
    if (vid.isEmpty()) {
        store.state.labels.add(LabelValue(store.newId("v"), u.id, key.id, name))
    } else {
        val own = store.state.labels.firstOrNull { it.userId == u.id && it.id == vid } ?: throw ApiError(Status.BAD_REQUEST, "Only your own labels can be changed")
        own.name = name
    }
    return ok(1 as Any)
}

/** delQuestionEvaluate(kid, vid): deletes one of the user's own values, also from the records. */
internal fun StubServer.deleteLabel(r: Req): JsonObject {
    val u = requireUser(r)
    val vid = r.str("vid")
    val own = store.state.labels.firstOrNull { it.userId == u.id && it.id == vid && it.keyId == r.str("kid") }
        ?: throw ApiError(Status.BAD_REQUEST, "Only your own labels can be deleted")
    store.state.labels.remove(own)
    store.state.records.filter { it.userId == u.id }.forEach { it.valueIds.remove(vid) }
    return ok(1 as Any)
}

// ---- records ----

private fun labelIds(valuesStr: String) = valuesStr.split(',').map { it.trim() }.filter { it.isNotEmpty() && it != "0" }.toMutableList()

/**
 * saveQuestion (multipart): qid (a recognised question), ff (the edited photo; isRight 0), isRight,
 * ou (the original photo's URL) or orgFile (the original photo), sjid, valuesStr (label value ids).
 */
internal fun StubServer.saveQuestion(r: Req): JsonObject {
    val u = requireUser(r)
    val q = content.question(r.str("qid"))
    val subjectId = r.str("sjid").toLongOrNull() ?: q?.subjectId ?: u.subjectId
        ?: throw ApiError(Status.BAD_REQUEST, "Please choose a subject")
    if (subjectInfo(subjectId) == null) throw ApiError(Status.BAD_REQUEST, "Unknown subject")
    val fix = r.file("ff")?.let { store.keepUpload("fix-", it) } ?: ""
    val original = r.file("orgFile")?.let { store.keepUpload("org-", it) } ?: r.str("ou").replace(baseUrl, "{base}")
    val isRight = r.str("isRight").toIntOrNull() ?: if (q != null && fix.isEmpty()) 1 else 0
    val known = labelIndex(u)
    val rec = PhotoRecord(store.newId("r"), u.id, q?.questionId ?: "", subjectId, if (q == null) 0 else isRight, fix, original,
        labelIds(r.str("valuesStr")).filter { it in known }.toMutableList(), false, now(), now())
    store.state.records.add(rec)
    return ok(rec.id as Any, "Saved")
}

/** updateRecord(valuesStr, sjid, uqid): new labels, and a new subject when sjid is given. */
internal fun StubServer.updateRecord(r: Req): JsonObject {
    val u = requireUser(r)
    val rec = store.state.records.firstOrNull { it.userId == u.id && it.id == r.str("uqid") }
        ?: throw ApiError(Status.BAD_REQUEST, "Unknown record")
    r.str("sjid").toLongOrNull()?.let { if (subjectInfo(it) != null) rec.subjectId = it }
    val known = labelIndex(u)
    rec.valueIds = labelIds(r.str("valuesStr")).filter { it in known }.toMutableList()
    rec.updated = now()
    return ok(1 as Any, "Saved")
}

/** responder/Record.kt, for a photo record or (collected != null) a collected bank question. */
private fun StubServer.recordJson(id: String, questionId: String, subjectId: Long, isRight: Int, fix: String, original: String,
                                  values: List<String>, isCollection: Boolean, isPrint: Boolean, created: String, updated: String) = JsonObject().apply {
    val q = content.question(questionId)
    val (subject, stageId, stageName) = subjectInfo(subjectId) ?: Triple("", 0, "")
    addProperty("questionId", questionId); addProperty("subjectId", subjectId.toString()); addProperty("subject", subject)
    addProperty("stageId", stageId.toString()); addProperty("stageName", stageName); addProperty("cateId", q?.cateId ?: 0)
    addProperty("content", q?.content ?: ""); addProperty("label", q?.label ?: ""); addProperty("analyse", q?.analyse ?: "")
    addProperty("discuss", q?.discuss ?: ""); add("options", q?.let { optionsJson(it) } ?: JsonArray())
    addProperty("fixImgUrl", fix); addProperty("oriainalImgUrl", original)
    addProperty("isCollection", isCollection); addProperty("isPrint", isPrint); addProperty("deletable", true)
    add("propertyValueList", jsonArray(values.map { com.google.gson.JsonPrimitive(it) }))
    addProperty("year", q?.year?.ifEmpty { null } ?: created.take(4)); addProperty("createDatetime", created)
    add("points", q?.let { pointsJson(it) } ?: JsonArray()); addProperty("realCount", q?.realCount ?: 0)
    addProperty("degreeStartNumber", q?.degreeStartNumber ?: 0); addProperty("isRight", isRight)
    addProperty("id", id); addProperty("updateDatetime", updated)
}

/** tr "yyyy-MM-dd,yyyy-MM-dd" (both days included); "" or anything else means any time. */
private fun inRange(datetime: String, tr: String): Boolean {
    val parts = tr.split(',').map { it.trim() }
    if (parts.size != 2) return true
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    val ok = try { fmt.parse(parts[0]); fmt.parse(parts[1]); true } catch (e: Exception) { false }
    val day = datetime.take(10)
    return !ok || (day >= parts[0] && day <= parts[1])
}

/** ipt "1" printed only, "0" not printed only, "" any. */
private fun printState(ipt: String, isPrint: Boolean) = when (ipt) { "1" -> isPrint; "0" -> !isPrint; else -> true }

/** getPhotoRecordList(ipt, tr, valuesStr, sjid): the user's photo records, newest first. */
internal fun StubServer.photoRecords(r: Req): JsonObject {
    val u = requireUser(r)
    val subjectId = r.str("sjid").toLongOrNull()
    val index = labelIndex(u)
    val list = store.state.records.filter { rec ->
        rec.userId == u.id && (subjectId == null || rec.subjectId == subjectId) && inRange(rec.created, r.str("tr")) &&
            printState(r.str("ipt"), rec.isPrint) && matchesValues(rec.valueIds, r.str("valuesStr")) { index[it]?.first }
    }.sortedByDescending { it.created + it.id.drop(1).padStart(10, '0') }
    return ok(jsonArray(list.map { rec ->
        recordJson(rec.id, rec.questionId, rec.subjectId, rec.isRight, rec.fixImgUrl, rec.originalImgUrl,
            rec.valueIds.mapNotNull { index[it]?.second }, false, rec.isPrint, rec.created, rec.updated)
    }))
}

/** getEncyclopediaRecordList(ipt, tr, valuesStr, sjid): the user's collected questions, newest first. */
internal fun StubServer.collectionRecords(r: Req): JsonObject {
    val u = requireUser(r)
    val subjectId = r.str("sjid").toLongOrNull()
    val list = store.state.collections.filter { c ->
        val q = content.question(c.questionId)
        c.userId == u.id && q != null && (subjectId == null || q.subjectId == subjectId) && inRange(c.created, r.str("tr")) &&
            printState(r.str("ipt"), false) && matchesValues(q.attributes, r.str("valuesStr"), content::attributeOf)
    }.sortedByDescending { it.created + it.id.drop(1).padStart(10, '0') }
    return ok(jsonArray(list.map { c ->
        val q = content.question(c.questionId)!!
        recordJson(c.id, q.questionId, q.subjectId, 1, "", "", q.attributes.mapNotNull { content.attributeName(it) }, true, false, c.created, c.created)
    }))
}

/** getAnswerDetail(uqid, sjid, type): type 0 a photo record, 1 a collected question; the question with its answer. */
internal fun StubServer.answerDetail(r: Req): JsonObject {
    val u = requireUser(r)
    val id = r.str("uqid")
    val (questionId, subjectId, original) = if (r.str("type") == "1") {
        val c = store.state.collections.firstOrNull { it.userId == u.id && it.id == id } ?: throw ApiError(Status.BAD_REQUEST, "Unknown record")
        Triple(c.questionId, content.question(c.questionId)?.subjectId ?: 0L, "")
    } else {
        val rec = store.state.records.firstOrNull { it.userId == u.id && it.id == id } ?: throw ApiError(Status.BAD_REQUEST, "Unknown record")
        Triple(rec.questionId, rec.subjectId, rec.originalImgUrl)
    }
    countLimited(r)
    val q = content.question(questionId)
    val out = if (q != null) questionJson(q) else JsonObject().apply {
        val (name, _, stageName) = subjectInfo(subjectId) ?: Triple("", 0, "")
        addProperty("questionId", ""); addProperty("subjectId", subjectId.toString()); addProperty("subject", name)
        addProperty("cateId", 0); addProperty("content", ""); addProperty("label", ""); addProperty("stageName", stageName)
    }
    out.addProperty("subjectId", subjectId.toString())
    out.addProperty("oriainalImgUrl", original)
    if (q != null) store.state.views[q.questionId] = (store.state.views[q.questionId] ?: 0) + 1
    return ok(out)
}

/** deleteTrashRecord(uqid): deletes a photo record; data = the records left in its subject. */
internal fun StubServer.deleteRecord(r: Req): JsonObject {
    val u = requireUser(r)
    val rec = store.state.records.firstOrNull { it.userId == u.id && it.id == r.str("uqid") }
        ?: throw ApiError(Status.BAD_REQUEST, "Unknown record")
    store.state.records.remove(rec)
    return ok(store.state.records.count { it.userId == u.id && it.subjectId == rec.subjectId } as Any, "Deleted")
}
