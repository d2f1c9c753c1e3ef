/*
 * Defines a stored inbox entry tied to a protocol record, carrying a resolved flag.
 */
package com.dorvinix.live

interface SceneInboxItem {
  val record: SceneProtocolRecord
  val id: String
  val hash: String
  val body: Map<String, Any?>
  val resolved: Boolean
  fun validate()
}
