// Stand-in for the app's HTTP backend (api/ApiService.kt): the content it serves, read from the
// JSON files of the data directory (stubs/data): education stages and subjects, subject icons,
// the question bank (textbooks with chapters, exam points, filter attributes, questions with
// options, answers and analysis), label defaults, materials, holidays, templates, fonts, banners,
// area codes and the app's latest version. URLs in them carry a "{base}" placeholder that becomes
// the server's base URL in each response.
package stub.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File

class SubjectD(var subjectId: Long = 0, var name: String = "", var enName: String = "", var url: String = "")
class StageD(var stageId: Int = 0, var stageName: String = "", var isK12: Boolean = true, var subjects: List<SubjectD> = emptyList())

/** A node of a textbook's chapter tree or of a subject's exam-point tree. */
class NodeD(var id: String = "", var no: String = "", var name: String = "", var desc: String = "", var children: List<NodeD> = emptyList())
class BookD(var bookId: String = "", var name: String = "", var bookDesc: String = "", var gradeId: Int = 0, var termId: Int = 0,
            var typeId: Int = 0, var chapters: List<NodeD> = emptyList())
class VersionD(var bookVersionId: Int = 0, var versionName: String = "", var subjectId: Long = 0, var books: List<BookD> = emptyList())
class PointsD(var subjectId: Long = 0, var points: List<NodeD> = emptyList())

class ValueD(var id: String = "", var name: String = "")
class AttributeD(var propertyKeyId: String = "", var propertyKeyName: String = "", var values: List<ValueD> = emptyList())
class LabelKeyD(var propertyKeyId: String = "", var propertyKeyName: String = "", var editable: Boolean = false, var values: List<ValueD> = emptyList())

class QuestionD(
    var questionId: String = "", var subjectId: Long = 0, var cateId: Int = 1, var label: String = "",
    var content: String = "", var options: List<String> = emptyList(), var method: String = "",
    var analyse: String = "", var discuss: String = "", var points: List<String> = emptyList(),
    var chapters: List<String> = emptyList(), var attributes: List<String> = emptyList(),
    var year: String = "", var realCount: Int = 0, var paperCount: Int = 0, var downCount: Int = 0,
    var score: Int = 0, var degree: Float = 0f, var degreeStartNumber: Int = 1
)

class Content(private val dir: File) {
    private val gson = Gson()
    private inline fun <reified T> read(name: String): T =
        gson.fromJson(File(dir, name).readText(), object : TypeToken<T>() {}.type)

    /** A data file kept as JSON, for the parts the server passes on as they are. */
    fun raw(name: String): JsonElement = JsonParser().parse(File(dir, name).readText())

    val stages: List<StageD> = read("stages.json")
    val defaultStageId: Int = stages.firstOrNull { it.stageName == "高中" }?.stageId ?: stages.first().stageId
    val icons: List<String> = read("icons.json")
    val versions: List<VersionD> = read("textbooks.json")
    val points: List<PointsD> = read("exampoints.json")
    val attributes: List<AttributeD> = read("attributes.json")
    val labelKeys: List<LabelKeyD> = read("labels.json")
    val questions: List<QuestionD> = read("questions.json")
    val areas: JsonArray = raw("areas.json").asJsonArray

    fun subject(id: Long): SubjectD? = stages.flatMap { it.subjects }.firstOrNull { it.subjectId == id }
    fun stageOf(subjectId: Long): StageD? = stages.firstOrNull { s -> s.subjects.any { it.subjectId == subjectId } }
    fun question(id: String): QuestionD? = questions.firstOrNull { it.questionId == id }
    fun book(bookId: String): Pair<VersionD, BookD>? =
        versions.flatMap { v -> v.books.map { v to it } }.firstOrNull { it.second.bookId == bookId }

    /** The ids of a node and of everything below it, for "questions under this chapter/point". */
    fun subtree(roots: List<NodeD>, key: String, byNo: Boolean): Set<String> {
        fun find(nodes: List<NodeD>): NodeD? {
            for (n in nodes) {
                if ((if (byNo) n.no else n.id) == key) return n
                find(n.children)?.let { return it }
            }
            return null
        }
        val out = HashSet<String>()
        fun collect(n: NodeD) { out.add(if (byNo) n.no else n.id); n.children.forEach { collect(it) } }
        find(roots)?.let { collect(it) }
        return out
    }

    fun pointTree(subjectId: Long): List<NodeD> = points.firstOrNull { it.subjectId == subjectId }?.points ?: emptyList()

    /** Exam point nodes by number, with their parent's number. */
    fun pointByNo(subjectId: Long, no: String): Pair<NodeD, String>? {
        fun walk(nodes: List<NodeD>, parent: String): Pair<NodeD, String>? {
            for (n in nodes) {
                if (n.no == no) return n to parent
                walk(n.children, n.no)?.let { return it }
            }
            return null
        }
        return walk(pointTree(subjectId), "")
    }

    /** Which attribute a value id belongs to (for "one of these per attribute" filtering). */
    fun attributeOf(valueId: String): String? = attributes.firstOrNull { a -> a.values.any { it.id == valueId } }?.propertyKeyId
    fun attributeName(valueId: String): String? = attributes.flatMap { it.values }.firstOrNull { it.id == valueId }?.name
}
