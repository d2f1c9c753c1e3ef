/*
 * Reads an instance's library through a gated session. Each request goes through read, which
 * registers api::cancel with the gate for the ticket, checks the ticket is current before and
 * after the call, parses the body and then zeroes it. identity() fetches capabilities, requires
 * specific contract versions and loads the account. pager wires a fetch that compares that
 * identity with the given account before and after each library request, so a changed account or
 * an expired ticket ends paging.
 */
package com.dorvinix.live

class InstanceLibraryClient(
    private val api: CreditRedemptionApi,
    private val lifecycle: CreditRedemptionGate,
    private val ticket: CreditRedemptionGate.Ticket,
    private val parse: (ByteArray) -> Map<String, Any?>,
) {
    private fun read(request: (CreditHttpTicket) -> ByteArray): Map<String, Any?> {
        val transport = api.capture()
        // The handle returned here is closed in the outer finally whether the request succeeds or
        // throws.
        val abort = lifecycle.register(ticket, api::cancel)
        try {
            creditRequire(lifecycle.current(ticket), "library_session_expired")
            val body = request(transport)
            try {
                creditRequire(lifecycle.current(ticket), "library_session_expired")
                return parse(body)
            } finally {
                // Wipe the raw response once it has been parsed
                body.fill(0)
            }
        } finally {
            abort.close()
        }
    }

    private fun identity() = read {
        api.instanceJson("/v1/capabilities", ticket = it)
    }.let { capabilities ->
        creditRequire(
            capabilities["instanceLibraryContractVersion"].isOne() &&
                capabilities["tenantProjectionContractVersion"].isOne() &&
                capabilities["accountIdentityContractVersion"].isTwo(),
            "library_contract_required",
        )
        CreditInstanceModels.account(read { transport ->
            api.instanceJson("/v1/account", ticket = transport)
        })
    }

    /**
     * Accepts 1 whether parsing produced an Int or a Long, while a Double 1.0 or the string "1"
     * fails.
     */
    private fun Any?.isOne() = this is Int && toLong() == 1L || this is Long && this == 1L
    private fun Any?.isTwo() = this is Int && toLong() == 2L || this is Long && this == 2L

    fun pager(
        collection: String,
        account: CreditInstanceAccount,
    ) = InstanceLibraryPager(
        collection = collection,
        account = account,
        current = { lifecycle.current(ticket) },
    ) { kind, cursor ->
        creditRequire(identity() == account, "library_identity_changed")
        read { transport ->
            api.libraryJson(kind, cursor, transport, account)
        }.also {
            creditRequire(
                identity() == account && lifecycle.current(ticket),
                "library_identity_changed",
            )
        }
    }
}
