/*
 * Account and authorization, compared together by equality to detect identity changes.
 */
package com.dorvinix.live

data class CreditV3Identity(
  val account: CreditInstanceAccount,
  val authorization: String,
)
