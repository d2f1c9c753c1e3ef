/*
 * Guards branding publication with a ticket. begin and clear issue a fresh random ticket and drop
 * the stored value, so a load started under an older ticket cannot publish.
 */
package com.dorvinix.live

import java.util.UUID

class TenantBrandingGate {
    private var current = UUID.randomUUID()
    private var value: TenantBranding? = null

    @Synchronized fun begin(): UUID { current = UUID.randomUUID(); value = null; return current }
    @Synchronized fun clear() { begin() }
    @Synchronized fun accepts(ticket: UUID) = current == ticket
    @Synchronized fun publish(ticket: UUID, branding: TenantBranding): Boolean {
        if (!accepts(ticket)) return false
        value = branding
        return true
    }
    @Synchronized fun value() = value
}
