// Stand-in for the app's HTTP backend (api/ApiService.kt): request parsing and file serving for the
// stub server (query strings, url-encoded forms, multipart uploads, JSON bodies; files with Range,
// HEAD and the "?x-oss-process=image/resize,...,w_N" size suffix the app appends to image URLs).
package stub.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import javax.imageio.ImageIO

/** One multipart part: a text field when [fileName] is null, else an uploaded file. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

/** A request as the handlers see it: every field from the query, the form or the multipart body. */
class Req(val method: String, val path: String, private val ex: HttpExchange?, val body: ByteArray, rawQuery: String?) {
    val query: Map<String, String> = parseUrlEncoded(rawQuery ?: "")
    val contentType: String = header("Content-Type") ?: ""
    val parts: List<Part> =
        if (contentType.startsWith("multipart/", true)) parseMultipart(body, boundaryOf(contentType)) else emptyList()
    val form: Map<String, String> =
        if (contentType.startsWith("application/x-www-form-urlencoded", true)) parseUrlEncoded(String(body, Charsets.UTF_8)) else emptyMap()
    val json: JsonObject? by lazy {
        try {
            JsonParser().parse(String(body, Charsets.UTF_8)).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            null
        }
    }

    fun header(name: String): String? = ex?.requestHeaders?.getFirst(name)
    fun param(name: String): String? = query[name] ?: form[name] ?: parts.firstOrNull { it.name == name && it.fileName == null }?.text
    fun str(name: String): String = param(name)?.trim() ?: ""
    fun file(name: String): Part? = parts.firstOrNull { it.name == name && it.fileName != null && it.bytes.isNotEmpty() }

    /** Text fields only (for the request log). */
    fun fields(): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        m.putAll(query); m.putAll(form)
        parts.filter { it.fileName == null }.forEach { m[it.name] = it.text }
        json?.entrySet()?.forEach { (k, v) -> m[k] = if (v.isJsonPrimitive) v.asString else v.toString() }
        return m
    }
}

fun parseUrlEncoded(s: String): Map<String, String> {
    val m = LinkedHashMap<String, String>()
    for (pair in s.split('&')) {
        if (pair.isEmpty()) continue
        val i = pair.indexOf('=')
        val k = if (i < 0) pair else pair.substring(0, i)
        val v = if (i < 0) "" else pair.substring(i + 1)
        m[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
    }
    return m
}

private fun boundaryOf(contentType: String): String =
    contentType.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=", true) }
        ?.substring(9)?.trim('"') ?: ""

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    var i = from
    outer@ while (i <= hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) { i++; continue@outer }
        return i
    }
    return -1
}

private fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
    val out = ArrayList<Part>()
    if (boundary.isEmpty()) return out
    val delim = ("--$boundary").toByteArray()
    val crlf2 = "\r\n\r\n".toByteArray()
    var pos = indexOf(body, delim, 0)
    while (pos >= 0) {
        var start = pos + delim.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        start += 2
        val next = indexOf(body, delim, start)
        if (next < 0) break
        val headerEnd = indexOf(body, crlf2, start)
        if (headerEnd in 0 until next) {
            val headers = String(body, start, headerEnd - start, Charsets.UTF_8).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) } ?: ""
            val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: ""
            val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val contentEnd = maxOf(headerEnd + 4, next - 2)
            out.add(Part(name, fileName, type, body.copyOfRange(headerEnd + 4, contentEnd)))
        }
        pos = next
    }
    return out
}

private val mimeTypes = mapOf(
    "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
    "webp" to "image/webp", "ttf" to "font/ttf", "otf" to "font/otf", "html" to "text/html; charset=utf-8",
    "json" to "application/json; charset=utf-8", "txt" to "text/plain; charset=utf-8",
    "apk" to "application/vnd.android.package-archive"
)

/** Serves [rel] below [root]; answers 404 for anything outside it or missing. */
fun serveFile(ex: HttpExchange, root: File, rel: String, query: Map<String, String>) {
    val base = root.canonicalFile
    val file = File(base, rel).canonicalFile
    if (!file.path.startsWith(base.path + File.separator) || !file.isFile) {
        val msg = "not found".toByteArray()
        ex.sendResponseHeaders(404, msg.size.toLong()); ex.responseBody.use { it.write(msg) }
        return
    }
    val ext = file.extension.lowercase()
    var bytes = file.readBytes()
    val resize = query["x-oss-process"]
    if (resize != null && ext in setOf("png", "jpg", "jpeg")) bytes = resized(bytes, ext, resize) ?: bytes
    ex.responseHeaders.set("Content-Type", mimeTypes[ext] ?: "application/octet-stream")
    ex.responseHeaders.set("Accept-Ranges", "bytes")
    ex.responseHeaders.set("ETag", "\"${file.length()}-${file.lastModified()}\"")
    var from = 0
    var to = bytes.size - 1
    var code = 200
    val range = ex.requestHeaders.getFirst("Range")
    val m = range?.let { Regex("""bytes=(\d*)-(\d*)""").find(it) }
    if (m != null && bytes.isNotEmpty()) {
        val (a, b) = m.destructured
        if (a.isNotEmpty()) { from = a.toInt(); if (b.isNotEmpty()) to = minOf(b.toInt(), to) }
        else if (b.isNotEmpty()) from = maxOf(0, bytes.size - b.toInt())
        if (from > to) {
            ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            ex.sendResponseHeaders(416, -1); ex.close(); return
        }
        code = 206
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
    }
    val length = (to - from + 1).toLong()
    if (ex.requestMethod.equals("HEAD", true)) {
        ex.responseHeaders.set("Content-Length", length.toString())
        ex.sendResponseHeaders(code, -1); ex.close(); return
    }
    ex.sendResponseHeaders(code, if (length == 0L) -1 else length)
    ex.responseBody.use { if (length > 0) it.write(bytes, from, length.toInt()) }
}

/** "image/resize,m_lfit,w_720[,h_480]": scales down to fit, keeping the ratio; never enlarges. */
private fun resized(bytes: ByteArray, ext: String, spec: String): ByteArray? = try {
    // Only w_ and h_ are read, and the image is always shrunk to fit inside them whatever the m_
    // mode says; the OSS image service also crops for m_fill, pads for m_pad, stretches for
    // m_fixed and honours l_, s_ and p_, all of which this stub ignores.
    val w = Regex("""w_(\d+)""").find(spec)?.groupValues?.get(1)?.toInt()
    val h = Regex("""h_(\d+)""").find(spec)?.groupValues?.get(1)?.toInt()
    val src = ImageIO.read(bytes.inputStream())
    var scale = 1.0
    if (w != null && w > 0) scale = minOf(scale, w.toDouble() / src.width)
    if (h != null && h > 0) scale = minOf(scale, h.toDouble() / src.height)
    if (scale >= 1.0) null else {
        val nw = maxOf(1, (src.width * scale).toInt())
        val nh = maxOf(1, (src.height * scale).toInt())
        val png = ext == "png"
        val dst = BufferedImage(nw, nh, if (png) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        val g = dst.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(src, 0, 0, nw, nh, null)
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(dst, if (png) "png" else "jpg", it) }.toByteArray()
    }
} catch (e: Exception) {
    null
}
