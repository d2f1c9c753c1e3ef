/*
 * Tracks one content change from send through an uncertain outcome and read-back verification,
 * where each start bumps a generation ticket so only the latest attempt can finish it. Playback is
 * blocked in SENDING, UNCERTAIN and VERIFYING.
 */
package com.dorvinix.live

internal class ContentChangeLifecycle(restoredUncertain: Boolean = false) {
    enum class Phase { IDLE, SENDING, UNCERTAIN, VERIFYING, RESOLVED }

    private var generation = 0L
    var phase = if (restoredUncertain) Phase.UNCERTAIN else Phase.IDLE
        private set

    val blocksPlayback: Boolean
        get() = phase == Phase.SENDING || phase == Phase.UNCERTAIN || phase == Phase.VERIFYING

    val mayVerify: Boolean get() = phase == Phase.UNCERTAIN

    fun begin(): Long {
        // A new send is allowed only from IDLE or RESOLVED, so an uncertain change must be
        // verified first.
        check(phase == Phase.IDLE || phase == Phase.RESOLVED)
        phase = Phase.SENDING
        generation += 1
        return generation
    }

    fun beginVerification(): Long {
        check(mayVerify) { "换品请求仍在执行，不能提前用读取结果释放播放屏障。" }
        phase = Phase.VERIFYING
        generation += 1
        return generation
    }

    fun finish(ticket: Long, confirmed: Boolean): Boolean {
        // Stale tickets are ignored, and an unconfirmed result falls back to UNCERTAIN so
        // verification can be retried.
        if (ticket != generation || phase !in listOf(Phase.SENDING, Phase.VERIFYING)) {
            return false
        }
        phase = if (confirmed) Phase.RESOLVED else Phase.UNCERTAIN
        return true
    }
}
