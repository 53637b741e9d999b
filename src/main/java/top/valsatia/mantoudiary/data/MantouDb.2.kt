package top.valsatia.mantoudiary.data

import org.json.JSONArray

fun encodeTags(tags: List<String>): String = JSONArray(tags).toString()
/**
 * Any parse failure, including malformed JSON, yields an empty list instead of throwing.
 */
fun decodeTags(json: String): List<String> = try {
    val arr = JSONArray(json); (0 until arr.length()).map { arr.getString(it) }
} catch (e: Exception) { emptyList() }
