/*
 * Tracks whether the current input has passed review. begin issues a ticket for a new generation.
 * accept approves only if that generation is still current and the ticket input equals the current
 * input. canSave needs the current input to equal the approved one. Invalidating or closing drops
 * approval, and close is permanent.
 */
package com.dorvinix.live

class TemplateReviewPolicy {
    data class Ticket(
        val generation: Long,
        val input: TemplateReviewInput,
    )

    private var generation = 0L
    private var closed = false
    private var approved: TemplateReviewInput? = null

    fun invalidate() {
        generation += 1L
        approved = null
    }

    fun begin(input: TemplateReviewInput): Ticket {
        check(!closed)
        invalidate()
        return Ticket(generation, input.copy(choices = input.choices.toMap()))
    }

    fun accept(ticket: Ticket, current: TemplateReviewInput): Boolean {
        if (closed || ticket.generation != generation || ticket.input != current) return false
        approved = current.copy(choices = current.choices.toMap())
        return true
    }

    fun canSave(current: TemplateReviewInput): Boolean = !closed && approved == current

    fun close() {
        closed = true
        invalidate()
    }
}
