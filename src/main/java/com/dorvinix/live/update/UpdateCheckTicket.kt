package com.dorvinix.live.update

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One update operation: the binding it was issued under, plus its checkpoint and HTTP tickets.
 */
class UpdateCheckTicket internal constructor(
    internal val owner: Any,
    internal val epoch: Long,
    internal val namespace: String,
    internal val connectionEpoch: String,
    internal val checkpoint: CheckpointTicket,
    internal val http: UpdateHttpTicket,
) {
    internal val cancelled = AtomicBoolean()
    internal val used = AtomicBoolean()
}
