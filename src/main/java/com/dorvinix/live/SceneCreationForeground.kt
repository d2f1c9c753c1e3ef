/*
 * Tracks whether the app is in the foreground and issues tickets tied to this instance and to the
 * current generation. Each `leave` increases the generation, which invalidates every earlier
 * ticket even after `enter` is called again. All methods are synchronized on the instance.
 */
package com.dorvinix.live

class SceneCreationForeground {
  private val owner = Any()
  private var foreground = false
  private var generation = 0L

  class Ticket internal constructor(
    internal val owner: Any,
    internal val generation: Long,
  ) {
    internal var admitted = false
  }

  @Synchronized
  fun enter() {
    foreground = true
  }

  @Synchronized
  fun leave() {
    foreground = false
    // Example: a ticket captured at generation 0 fails after leave and enter, because the
    // generation is now 1.
    generation += 1
  }

  @Synchronized
  fun capture(): Ticket? = if (foreground) Ticket(owner, generation) else null

  @Synchronized
  fun current(ticket: Ticket): Boolean =
    foreground && ticket.owner === owner && ticket.generation == generation

  @Synchronized
  fun admit(ticket: Ticket): Boolean {
    // `admitted` lets each ticket through once; `current` does not check it.
    if (!foreground || ticket.owner !== owner || ticket.generation != generation ||
      ticket.admitted
    ) return false
    ticket.admitted = true
    return true
  }
}
