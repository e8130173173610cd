package kr.torlatix.callback

import org.json.JSONArray

// JSON 배열 <-> 목록 변환. 함수 형태와 JSONArray 확장 형태 두 가지로 쓰인다.
fun toArr(l: List<String>): JSONArray = JSONArray().apply { l.forEach { put(it) } }
fun toIntArr(l: List<Int>): JSONArray = JSONArray().apply { l.forEach { put(it) } }
fun toVarArr(l: List<MsgVariant>): JSONArray = JSONArray().apply { l.forEach { put(it.toJson()) } }
fun strList(a: JSONArray): List<String> = (0 until a.length()).map { a.optString(it) }
fun intList(a: JSONArray): List<Int> = (0 until a.length()).map { a.optInt(it) }
@JvmName("strListOf") fun JSONArray.strList(): List<String> = strList(this)
@JvmName("intListOf") fun JSONArray.intList(): List<Int> = intList(this)
