// Stand-in for the app's HTTP backend (api/ApiService.kt): education stages, subjects (the
// system ones from stages.json plus each user's own), the user's stage, and the question bank —
// textbooks and chapters, exam points, filter attributes, search with paging, similar questions,
// answers, collecting. Search, similar questions and answers count towards the daily request limit.
package stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

// ---- JSON shapes (responder/*.kt) ----

internal fun StubServer.subjectJson(id: Long, name: String, enName: String, stageId: Int, url: String, count: Int? = null) = JsonObject().apply {
    addProperty("subjectId", id); addProperty("name", name); addProperty("enName", enName)
    addProperty("stageId", stageId.toString()); addProperty("url", url)
    count?.let { addProperty("userQuestionCount", it) }
}

/** A stage's subjects: the system ones, then the user's own in that stage. */
internal fun StubServer.stageSubjects(stage: StageD, user: User?, counts: Boolean = false): JsonArray {
    val out = JsonArray()
    stage.subjects.forEach { out.add(subjectJson(it.subjectId, it.name, it.enName, stage.stageId, it.url, if (counts) questionCount(user, it.subjectId) else null)) }
    store.state.subjects.filter { it.userId == user?.id && it.stageId == stage.stageId }
        .forEach { out.add(subjectJson(it.subjectId, it.name, "", stage.stageId, it.url, if (counts) questionCount(user, it.subjectId) else null)) }
    return out
}

internal fun StubServer.questionCount(user: User?, subjectId: Long): Int =
    store.state.records.count { it.userId == user?.id && it.subjectId == subjectId } +
        store.state.collections.count { it.userId == user?.id && content.question(it.questionId)?.subjectId == subjectId }

/** Name and stage of a system subject or of one of the user's own. */
internal fun StubServer.subjectInfo(subjectId: Long): Triple<String, Int, String>? {
    content.subject(subjectId)?.let { s -> val st = content.stageOf(subjectId)!!; return Triple(s.name, st.stageId, st.stageName) }
    val own = store.state.subjects.firstOrNull { it.subjectId == subjectId } ?: return null
    return Triple(own.name, own.stageId, content.stages.firstOrNull { it.stageId == own.stageId }?.stageName ?: "")
}

internal fun StubServer.pointsJson(q: QuestionD) = JsonArray().apply {
    q.points.forEach { no ->
        val (node, parent) = content.pointByNo(q.subjectId, no) ?: return@forEach
        add(JsonObject().apply {
            addProperty("id", node.id.ifEmpty { "p$no" }); addProperty("subjectId", q.subjectId.toString())
            addProperty("no", node.no); addProperty("parentNo", parent); addProperty("name", node.name)
            addProperty("desc", node.desc); addProperty("pointDesc", node.desc)
        })
    }
}

internal fun optionsJson(q: QuestionD) = JsonArray().apply {
    q.options.forEachIndexed { i, text ->
        add(JsonObject().apply {
            addProperty("id", "${q.questionId}-$i"); addProperty("questionId", q.questionId)
            addProperty("questionOption", text); addProperty("sortIndex", i.toString())
        })
    }
}

/** responder/Question.kt */
internal fun StubServer.questionJson(q: QuestionD) = JsonObject().apply {
    val (name, _, stageName) = subjectInfo(q.subjectId) ?: Triple("", 0, "")
    addProperty("questionId", q.questionId); addProperty("subjectId", q.subjectId.toString()); addProperty("subject", name)
    addProperty("cateId", q.cateId); addProperty("content", q.content); addProperty("label", q.label)
    addProperty("labelReportId", ""); addProperty("parentId", ""); addProperty("parentContent", "")
    addProperty("method", q.method); addProperty("analyse", q.analyse); addProperty("discuss", q.discuss)
    addProperty("seq", content.questions.indexOf(q) + 1); add("topics", JsonArray())
    add("points", pointsJson(q)); add("options", optionsJson(q))
    addProperty("realCount", q.realCount); addProperty("degreeStartNumber", q.degreeStartNumber.toString())
    addProperty("stageName", stageName); addProperty("oriainalImgUrl", "")
}

/** responder/SubjectInfoBean.Data */
internal fun StubServer.searchItemJson(q: QuestionD, user: User?) = JsonObject().apply {
    addProperty("questionId", q.questionId); addProperty("subjectId", q.subjectId)
    addProperty("subject", subjectInfo(q.subjectId)?.first ?: ""); addProperty("cateId", q.cateId)
    addProperty("content", q.content); addProperty("label", q.label); addProperty("labelReportId", "")
    addProperty("seq", content.questions.indexOf(q) + 1); add("points", pointsJson(q)); add("options", optionsJson(q))
    addProperty("viewCount", store.state.views[q.questionId] ?: 0); addProperty("downCount", q.downCount)
    addProperty("realCount", q.realCount); addProperty("paperCount", q.paperCount)
    addProperty("favTime", store.state.collections.count { it.questionId == q.questionId })
    addProperty("score", q.score); addProperty("degree", q.degree); addProperty("degreeStartNumber", q.degreeStartNumber)
    addProperty("isCollection", store.state.collections.any { it.userId == user?.id && it.questionId == q.questionId })
}

/** SubjectInfoBean: a page of questions, not wrapped in Result. */
internal fun StubServer.page(items: List<QuestionD>, page: Int, size: Int, user: User?) = JsonObject().apply {
    val pages = if (items.isEmpty()) 0 else (items.size + size - 1) / size
    addProperty("status", Status.SUCCESS); addProperty("logId", nextLogId()); addProperty("message", "success")
    add("data", jsonArray(items.drop((page - 1) * size).take(size).map { searchItemJson(it, user) }))
    addProperty("pageNum", page); addProperty("pageSize", size); addProperty("totalNum", items.size)
    addProperty("showPage", pages); addProperty("hasNextPage", page < pages)
}

// ---- stages and subjects ----

internal fun StubServer.currentEduInfo(r: Req): JsonObject {
    val u = requireUser(r)
    val stage = content.stages.firstOrNull { it.stageId == u.stageId } ?: content.stages.first { it.stageId == content.defaultStageId }
    return ok(JsonObject().apply {
        addProperty("stageId", stage.stageId); addProperty("stageName", stage.stageName)
        // a user who has picked no subject gets the stage's first one, as for the stage
        (u.subjectId ?: stage.subjects.firstOrNull()?.subjectId)?.let { id ->
            subjectInfo(id)?.let { addProperty("subjectId", id); addProperty("subjectName", it.first) } }
    })
}

internal fun StubServer.saveEduInfo(r: Req): JsonObject {
    val u = requireUser(r)
    val stage = content.stages.firstOrNull { it.stageId.toString() == r.str("sid") }
        ?: throw ApiError(Status.BAD_REQUEST, "Unknown education stage")
    val subjectId = r.str("uid").toLongOrNull()
    if (subjectId != null && subjectInfo(subjectId)?.second != stage.stageId) throw ApiError(Status.BAD_REQUEST, "The subject is not in this stage")
    u.stageId = stage.stageId; u.subjectId = subjectId; u.gradeId = r.str("gid")
    return ok(1 as Any)
}

/** getEducationStageList: the K12 stages of the question bank. */
internal fun StubServer.educationStages() = ok(jsonArray(content.stages.filter { it.isK12 }.map { s ->
    JsonObject().apply { addProperty("stageId", s.stageId); addProperty("stageName", s.stageName); addProperty("isK12", s.isK12) }
}))

/** getStateInfo: every stage with its subjects (the user's own included when logged in). */
internal fun StubServer.stateInfo(r: Req): JsonObject {
    val u = userOf(r)
    return ok(jsonArray(content.stages.map { s ->
        JsonObject().apply {
            addProperty("stageId", s.stageId); addProperty("stageName", s.stageName); addProperty("isK12", s.isK12)
            add("subjects", stageSubjects(s, u))
        }
    }))
}

/** getEducationStageWithSubjectList: the user's stages and subjects with their question counts. */
internal fun StubServer.stagesWithSubjects(r: Req): JsonObject {
    val u = requireUser(r)
    return ok(jsonArray(content.stages.map { s ->
        JsonObject().apply {
            addProperty("stageId", s.stageId); addProperty("stageName", s.stageName); addProperty("isK12", s.isK12)
            val subjects = stageSubjects(s, u, counts = true)
            add("subjects", subjects)
            addProperty("userQuestionCount", subjects.sumOf { it.asJsonObject.get("userQuestionCount").asInt })
        }
    }))
}

/** getSubjectList(sid): the question bank's subjects of a stage; the user's current one checked. */
internal fun StubServer.subjectList(r: Req): JsonObject {
    val stage = content.stages.firstOrNull { it.stageId.toString() == r.str("sid") }
        ?: throw ApiError(Status.BAD_REQUEST, "Unknown education stage")
    val current = userOf(r)?.subjectId
    return ok(jsonArray(stage.subjects.map { s ->
        subjectJson(s.subjectId, s.name, s.enName, stage.stageId, s.url).apply { addProperty("isChecked", s.subjectId == current) }
    }))
}

/** savesubject: add (no id) or rename one of the user's own subjects in stage sgid. */
internal fun StubServer.saveSubject(r: Req): JsonObject {
    val u = requireUser(r)
    val name = r.str("name")
    val stage = content.stages.firstOrNull { it.stageId.toString() == r.str("sgid") }
        ?: throw ApiError(Status.BAD_REQUEST, "Unknown education stage")
    if (name.isEmpty()) throw ApiError(Status.BAD_REQUEST, "Please enter a subject name")
    val id = r.str("id").toLongOrNull()
    val own = store.state.subjects.filter { it.userId == u.id && it.stageId == stage.stageId }
    if (stage.subjects.any { it.name == name } || own.any { it.name == name && it.subjectId != id })
        throw ApiError(Status.ALREADY_EXISTS, "A subject with this name already exists")
    val s = if (id != null) {
        own.firstOrNull { it.subjectId == id } ?: throw ApiError(Status.BAD_REQUEST, "Only your own subjects can be edited")
    } else {
        OwnSubject(10000 + store.state.nextId++, u.id, stage.stageId).also { store.state.subjects.add(it) }
    }
    s.name = name
    r.param("url")?.let { s.url = it.replace(baseUrl, "{base}") }
    return ok(subjectJson(s.subjectId, s.name, "", s.stageId, s.url))
}

/** delSubject: removes one of the user's own subjects with its photo records. */
internal fun StubServer.deleteSubject(r: Req): JsonObject {
    val u = requireUser(r)
    val id = r.str("id").toLongOrNull()
    val s = store.state.subjects.firstOrNull { it.userId == u.id && it.subjectId == id }
        ?: throw ApiError(Status.BAD_REQUEST, "Only your own subjects can be deleted")
    store.state.subjects.remove(s)
    store.state.records.removeAll { it.userId == u.id && it.subjectId == s.subjectId }
    if (u.subjectId == s.subjectId) u.subjectId = null
    return ok(1 as Any)
}

// ---- textbooks, chapters, exam points, attributes ----

internal fun StubServer.teachingMaterials(r: Req): JsonObject {
    val subjectId = r.str("uid").toLongOrNull()
    return ok(jsonArray(content.versions.filter { it.subjectId == subjectId }.map { v ->
        JsonObject().apply {
            addProperty("bookVersionId", v.bookVersionId); addProperty("versionName", v.versionName); addProperty("subjectId", v.subjectId)
            add("books", jsonArray(v.books.map { b ->
                JsonObject().apply {
                    addProperty("bookId", b.bookId); addProperty("name", b.name); addProperty("bookDesc", b.bookDesc)
                    addProperty("bookVersionId", v.bookVersionId); addProperty("gradeId", b.gradeId); addProperty("termId", b.termId)
                    addProperty("typeId", b.typeId); addProperty("subjectId", v.subjectId)
                }
            }))
        }
    }))
}

/** getChapterByBookId(uid, bid): bid, else the user's last book of the subject, else its first book. */
internal fun StubServer.chapters(r: Req): JsonObject {
    val subjectId = r.str("uid")
    val u = userOf(r)
    val bookId = r.str("bid").ifEmpty { u?.books?.get(subjectId) ?: "" }
    val (v, b) = content.book(bookId)?.takeIf { it.first.subjectId.toString() == subjectId }
        ?: content.versions.firstOrNull { it.subjectId.toString() == subjectId && it.books.isNotEmpty() }?.let { it to it.books.first() }
        ?: throw ApiError(Status.BAD_REQUEST, "No textbook for this subject yet")
    u?.books?.set(subjectId, b.bookId)
    fun node(n: NodeD, parent: String, seq: Int): JsonObject = JsonObject().apply {
        addProperty("id", n.id); addProperty("name", n.name); addProperty("bookCategoryDesc", n.desc)
        addProperty("bookId", b.bookId); addProperty("seq", seq); addProperty("parentId", parent)
        add("categories", jsonArray(n.children.mapIndexed { i, c -> node(c, n.id, i + 1) }))
    }
    return ok(JsonObject().apply {
        addProperty("id", content.versions.flatMap { it.books }.indexOf(b) + 1); addProperty("bookId", b.bookId)
        addProperty("name", b.name); addProperty("bookVersion", v.bookVersionId.toString()); addProperty("versionName", v.versionName)
        addProperty("gradeId", b.gradeId.toString()); addProperty("termId", b.termId.toString()); addProperty("typeId", b.typeId.toString())
        addProperty("subjectId", v.subjectId.toString())
        add("bookCategories", jsonArray(b.chapters.mapIndexed { i, c -> node(c, "0", i + 1) }))
    })
}

internal fun StubServer.examPoints(r: Req): JsonObject {
    val subjectId = r.str("uid").toLongOrNull() ?: 0
    fun node(n: NodeD, parent: String, level: Int): JsonObject = JsonObject().apply {
        addProperty("id", n.id.ifEmpty { "p${n.no}" }); addProperty("no", n.no); addProperty("subjectId", subjectId.toString())
        addProperty("parentNo", parent); addProperty("name", n.name); addProperty("pointDesc", n.desc); addProperty("type", level)
        add("children", jsonArray(n.children.map { node(it, n.no, level + 1) }))
    }
    return ok(jsonArray(content.pointTree(subjectId).map { node(it, "", 1) }))
}

/** getFilterAttributesList(sjid): the bank's attributes, each led by "全部" (id "0", no filter). */
internal fun StubServer.filterAttributes(r: Req): JsonObject = ok(jsonArray(content.attributes.map { a ->
    JsonObject().apply {
        addProperty("propertyKeyId", a.propertyKeyId); addProperty("propertyKeyName", a.propertyKeyName); addProperty("optionValue", a.propertyKeyId)
        add("propertyValues", jsonArray((listOf(ValueD("0", "全部")) + a.values).map { v ->
            JsonObject().apply { addProperty("propertyValueName", v.name); addProperty("optionValue", v.id); addProperty("propertyValueId", v.id) }
        }))
    }
}))

/** valuesStr "id,id,...": within one attribute any value matches, across attributes all must; "0" and "" mean any. */
internal fun matchesValues(have: Collection<String>, valuesStr: String, keyOf: (String) -> String?): Boolean {
    val groups = valuesStr.split(',').map { it.trim() }.filter { it.isNotEmpty() && it != "0" }.groupBy { keyOf(it) ?: it }
    return groups.values.all { ids -> ids.any { it in have } }
}

// ---- search, similar questions, answers, collecting ----

/** subjectFilterInfo: sjid, bid, bcid (chapter), no (exam point), valuesStr; pi / ps paging. */
internal fun StubServer.search(r: Req): JsonObject {
    countLimited(r)
    val subjectId = r.str("sjid").toLongOrNull()
    var list = content.questions.filter { subjectId == null || it.subjectId == subjectId }
    val bookId = r.str("bid")
    val chapterId = r.str("bcid")
    content.book(bookId)?.let { (_, b) ->
        val ids = if (chapterId.isNotEmpty()) content.subtree(b.chapters, chapterId, false) else b.chapters.flatMap { content.subtree(b.chapters, it.id, false) }.toSet()
        list = list.filter { q -> q.chapters.any { it in ids } }
    }
    if (content.book(bookId) == null && chapterId.isNotEmpty()) {
        val ids = content.versions.flatMap { it.books }.flatMap { content.subtree(it.chapters, chapterId, false) }.toSet()
        list = list.filter { q -> q.chapters.any { it in ids } }
    }
    val no = r.str("no")
    if (no.isNotEmpty()) list = list.filter { q -> content.subtree(content.pointTree(q.subjectId), no, true).let { ids -> q.points.any { it in ids } } }
    list = list.filter { matchesValues(it.attributes, r.str("valuesStr"), content::attributeOf) }
    val size = r.str("ps").toIntOrNull()?.takeIf { it > 0 } ?: 10
    val page = r.str("pi").toIntOrNull()?.takeIf { it > 0 } ?: 1
    return page(list, page, size, userOf(r))
}

/** getSameTypeExamList(sjid, qid): questions of the subject sharing an exam point (else a chapter) with qid. */
internal fun StubServer.similar(r: Req): JsonObject {
    countLimited(r)
    val q = content.question(r.str("qid")) ?: throw ApiError(Status.BAD_REQUEST, "Unknown question")
    val subjectId = r.str("sjid").toLongOrNull() ?: q.subjectId
    val others = content.questions.filter { it.subjectId == subjectId && it.questionId != q.questionId }
    val byPoint = others.filter { o -> o.points.any { it in q.points } }.sortedByDescending { o -> o.points.count { it in q.points } }
    val list = byPoint.ifEmpty { others.filter { o -> o.chapters.any { it in q.chapters } } }
    return page(list, 1, maxOf(1, list.size), userOf(r))
}

/** getQustionDetail(qid, sjid): the question with its answer (method), analysis and comment. */
internal fun StubServer.questionDetail(r: Req): JsonObject {
    countLimited(r)
    val q = content.question(r.str("qid")) ?: throw ApiError(Status.BAD_REQUEST, "Unknown question")
    store.state.views[q.questionId] = (store.state.views[q.questionId] ?: 0) + 1
    return ok(questionJson(q))
}

/** actionCollectionExam(qid): toggles; data true = now collected. */
internal fun StubServer.collect(r: Req): JsonObject {
    val u = requireUser(r)
    val q = content.question(r.str("qid")) ?: throw ApiError(Status.BAD_REQUEST, "Unknown question")
    val had = store.state.collections.firstOrNull { it.userId == u.id && it.questionId == q.questionId }
    if (had != null) store.state.collections.remove(had)
    else store.state.collections.add(Collected(store.newId("c"), u.id, q.questionId, now()))
    return ok((had == null) as Any, if (had == null) "Collected" else "Collection cancelled")
}
