/*
 * Group serializes to and from a JSONObject, with the member list carried as a JSON array under
 * "members".
 */
package kr.torlatix.callback

import org.json.JSONArray
import org.json.JSONObject

data class Group(
    val id: String,
    var name: String,
    var members: List<String> = emptyList()
) {
    fun toJson() = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("members", toArr(members))

    companion object {
        // A missing "members" array gives an empty list, and missing id or name fields become
        // empty strings.
        fun fromJson(o: JSONObject) = Group(
            id = o.optString("id"),
            name = o.optString("name"),
            members = o.optJSONArray("members")?.let { strList(it) } ?: emptyList()
        )
    }
}
