/*
 * Wraps the ticket that a recheck decision asks the monitor to confirm.
 */
package com.dorvinix.live

internal class PlaybackWatchProposal(val ticket: PlaybackWatchTicket)
