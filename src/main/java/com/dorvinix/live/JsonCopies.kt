package com.dorvinix.live

import org.json.JSONArray
import org.json.JSONObject

/** The objects of an array, skipping other values; an absent array gives none. */
fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

@JvmName("objectsOf")
fun JSONArray?.objects(): List<JSONObject> = objects(this)

/** The strings of an array; an absent array gives none. */
fun strings(array: JSONArray?): List<String> =
    if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }

/** A deep copy that keeps number and boolean types, so nested edits don't reach the original. */
fun copyJson(value: JSONObject): JSONObject = JSONObject(value.toString())

@JvmName("copyOf")
fun JSONObject.copyJson(): JSONObject = copyJson(this)
