/*
 * Wraps an HTTP status; the message is scene_protocol_http_ followed by that status.
 */
package com.dorvinix.live

internal class SceneProtocolHttpIssue(val status: Int) : Exception("scene_protocol_http_$status")
