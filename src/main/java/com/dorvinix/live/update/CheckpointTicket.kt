/*
 * Holds the owner, epoch, policy name and deployment for one checkpoint, plus cancelled and
 * claimed flags that start false.
 */
package com.dorvinix.live.update

import java.util.concurrent.atomic.AtomicBoolean

class CheckpointTicket internal constructor(
    internal val owner: Any,
    internal val epoch: Long,
    internal val policyName: String,
    internal val deployment: ReleaseDeployment
) {
    internal val cancelled = AtomicBoolean(false)
    internal val claimed = AtomicBoolean(false)
}
