// Stand-in for the app's HTTP backend (api/ApiService.kt): the material square (channels and their
// images, paged), holiday image groups, fonts — from materials.json, holidays.json, fonts.json;
// the image and font files themselves are served from <data>/files by URL.
package stub.server

import com.google.gson.JsonObject
import java.util.Calendar

private fun JsonObject.s(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

private const val THUMB = "?x-oss-process=image/resize,m_lfit,w_240"

private fun StubServer.groups() = content.raw("materials.json").asJsonArray.map { it.asJsonObject }
    .sortedBy { it.s("materialGroupSort").toIntOrNull() ?: Int.MAX_VALUE }

private fun image(g: JsonObject, i: JsonObject, withGroup: Boolean) = JsonObject().apply {
    if (withGroup) { addProperty("materialId", i.s("materialId")); addProperty("materialGroupId", g.s("materialGroupId")) }
    addProperty("materialFileName", i.s("materialFileName")); addProperty("materialPic", i.s("materialPic"))
    addProperty("materialThumbPic", i.s("materialPic") + THUMB); addProperty("materialSort", i.s("materialSort"))
    if (withGroup) { addProperty("createDatetime", i.s("createDatetime")); addProperty("updateDatetime", i.s("createDatetime")) }
}

private fun JsonObject.images() = getAsJsonArray("images").map { it.asJsonObject }.sortedBy { it.s("materialSort").toIntOrNull() ?: Int.MAX_VALUE }

internal fun StubServer.channels() = ok(jsonArray(groups().map { g ->
    JsonObject().apply {
        addProperty("materialGroupId", g.s("materialGroupId")); addProperty("materialGroupName", g.s("materialGroupName"))
        addProperty("materialGroupSort", g.s("materialGroupSort"))
    }
}))

/** getMaterialDetailById(gid, page, limit): ChannelInfoBean, not wrapped in Result; no gid = every channel. */
internal fun StubServer.channelImages(r: Req): JsonObject {
    val gid = r.str("gid")
    val all = groups().filter { gid.isEmpty() || it.s("materialGroupId") == gid }.flatMap { g -> g.images().map { image(g, it, true) } }
    if (gid.isNotEmpty() && groups().none { it.s("materialGroupId") == gid }) throw ApiError(Status.BAD_REQUEST, "Unknown channel")
    val size = r.str("limit").toIntOrNull()?.takeIf { it > 0 } ?: 20
    val page = r.str("page").toIntOrNull()?.takeIf { it > 0 } ?: 1
    val pages = (all.size + size - 1) / size
    return JsonObject().apply {
        addProperty("status", Status.SUCCESS); addProperty("logId", nextLogId()); addProperty("message", "success")
        add("data", jsonArray(all.drop((page - 1) * size).take(size)))
        addProperty("pageNum", page); addProperty("pageSize", size); addProperty("totalNum", all.size)
        addProperty("showPage", pages); addProperty("hasNextPage", page < pages)
    }
}

internal fun StubServer.materialSquare() = ok(jsonArray(groups().map { g ->
    JsonObject().apply {
        addProperty("materialGroupName", g.s("materialGroupName")); addProperty("materialGroupSort", g.s("materialGroupSort"))
        add("materialImgs", jsonArray(g.images().map { image(g, it, false) }))
    }
}))

/** Holiday groups, the next one to come first ("date": "MM-dd" in holidays.json). */
internal fun StubServer.holidays(): JsonObject {
    val c = Calendar.getInstance()
    val todayMd = String.format("%02d-%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    val groups = content.raw("holidays.json").asJsonArray.map { it.asJsonObject }
        .sortedBy { g -> g.s("date").let { if (it >= todayMd) "0$it" else "1$it" } }
    return ok(jsonArray(groups.map { g ->
        JsonObject().apply {
            addProperty("holidayMaterialGroupId", g.get("holidayMaterialGroupId").asLong)
            addProperty("holidayMaterialGroupName", g.s("holidayMaterialGroupName"))
            addProperty("holidayMaterialGroupThumbUrl", g.s("holidayMaterialGroupThumbUrl") + THUMB)
            add("holidayMaterialList", jsonArray(g.getAsJsonArray("holidayMaterialList").map { it.asJsonObject }.map { i ->
                JsonObject().apply {
                    addProperty("holidayMaterialId", i.get("holidayMaterialId").asLong)
                    addProperty("holidayMaterialName", i.s("holidayMaterialName"))
                    addProperty("holidayMaterialUrl", i.s("holidayMaterialUrl"))
                    addProperty("holidayMaterialThumbUrl", i.s("holidayMaterialUrl") + THUMB)
                }
            }))
        }
    }))
}

/** getTypefaceList(sn): fonts for every printer, plus those whose "sn" prefixes match this one. */
internal fun StubServer.typefaces(r: Req): JsonObject {
    val sn = r.str("sn")
    return ok(jsonArray(content.raw("fonts.json").asJsonArray.map { it.asJsonObject }.filter { f ->
        val prefixes = f.getAsJsonArray("sn")?.map { it.asString } ?: emptyList()
        prefixes.isEmpty() || prefixes.any { sn.startsWith(it) }
    }.map { f ->
        JsonObject().apply { addProperty("typefaceId", f.s("typefaceId")); addProperty("typefaceName", f.s("typefaceName")); addProperty("typefaceUrl", f.s("typefaceUrl")) }
    }))
}
