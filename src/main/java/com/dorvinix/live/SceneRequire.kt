/*
 * Throws SceneProtocolException with the code, by default scene_protocol_invalid, when value is
 * false.
 */
package com.dorvinix.live

fun sceneRequire(value: Boolean, code: String = "scene_protocol_invalid") {
    if (!value) throw SceneProtocolException(code)
}
