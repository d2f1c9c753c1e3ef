/*
 * Holds an HTTP reply's status, body bytes and header values; optional fields default to empty
 * strings or -1.
 */
package com.dorvinix.live

data class LiveCheckHttpResponse(val code:Int,
val bytes:ByteArray,val type:String,val sha256:String,val replyId:String, val projection:String="",
val declaredLength:Long=-1, val previewContract:String="", val previewBytes:String="",
val cacheControl:String="", val auditionProjection:String="")
