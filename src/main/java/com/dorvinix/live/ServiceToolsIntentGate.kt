/*
 * Hands out epoch-stamped tickets only while visible; each call to foreground, invalidate or
 * cancelWork bumps the epoch, so current rejects every ticket captured before that call.
 */
package com.dorvinix.live

class ServiceToolsIntentGate {
    class Ticket(val owner: Any, val epoch: Long)
    private var epoch = 0L
    private var visible = false
    @Synchronized fun foreground() { epoch += 1; visible = true }
    @Synchronized fun invalidate() { epoch += 1; visible = false }
    @Synchronized fun cancelWork() { epoch += 1 }
    @Synchronized fun capture(): Ticket {
        check(visible)
        return Ticket(this, epoch)
    }
    @Synchronized fun current(t: Ticket) = visible && t.owner === this && t.epoch == epoch
}
