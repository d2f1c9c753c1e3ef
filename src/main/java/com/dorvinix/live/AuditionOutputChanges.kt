/*
 * Tracks a set of output ids and reports whether an add or remove batch actually altered it. After
 * close it ignores every batch.
 */
package com.dorvinix.live

class AuditionOutputChanges(initial: Set<Int>) {
  private val outputs = initial.toMutableSet()
  private var closed = false

  fun changed(added: Boolean, ids: IntArray): Boolean {
    if (closed) return false
    var changed = false
    for (id in ids) changed = (if (added) outputs.add(id) else outputs.remove(id)) || changed
    return changed
  }

  fun close() {
    closed = true
    outputs.clear()
  }
}
