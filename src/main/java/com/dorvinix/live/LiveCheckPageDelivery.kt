/*
 * Runs commit only if current() holds before and inside barrier delivery; true means deliver
 * succeeded and commit ran.
 */
package com.dorvinix.live

internal object LiveCheckPageDelivery {
  fun publish(barrier: ConnectionIdentityBarrier, ticket: ConnectionIdentityBarrier.Ticket, current: () -> Boolean, commit: () -> Unit): Boolean {
    if(!current()) return false; var committed=false
    return barrier.deliver(ticket){ if(current()){ commit(); committed=true } } && committed }
}
