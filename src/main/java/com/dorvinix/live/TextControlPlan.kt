/*
 * Holds a stored text-control plan, whose revision, last request id and last request hash are what
 * TextControlIntent checks against.
 */
package com.dorvinix.live

data class TextControlPlan(
  val id:String,
  val revision:Long,
  val sessionId:String,
  val contentRevision:Long,
  val platform:String,
  val messages:List<String>,
  val intervalSeconds:Int,
  val confirmed:Boolean,
  val status:String,
  val reason:String?,
  val generation:String,
  val nextIndex:Int,
  val lastRequestId:String,
  val lastRequestHash:String,
)
