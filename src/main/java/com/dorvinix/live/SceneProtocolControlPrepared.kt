/*
 * Holds an owner, record and authorization id, plus a used flag.
 */
package com.dorvinix.live

class SceneProtocolControlPrepared internal constructor(
  internal val owner: Any,
  internal val record: SceneProtocolRecord,
  internal val authorizationId: String,
) {
  internal var used = false
}
