/*
 * Bundles the connection state, mode, flags, current plan if any, and attempts.
 */
package com.dorvinix.live

data class TextControlStatus(
  val connection:String,
  val mode:String,
  val enabled:Boolean,
  val inFlight:Boolean,
  val plan:TextControlPlan?,
  val attempts:List<TextControlAttempt>,
)
