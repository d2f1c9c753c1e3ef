/*
 * Reads an instance's library like InstanceLibraryClient, but also requires a revalidation
 * contract, passes 2 as an extra argument to libraryJson, and ties the pager's lifetime to the
 * gate. Every request runs through read, which registers api::cancel for the ticket, checks the
 * ticket is current around the call, and parses and zeroes the body. The pager's request callback
 * compares identity with the account before and after each page. Its revalidate callback checks
 * that a proof belongs to this collection before sending it to the server. Finally pager::clear is
 * registered with the gate for the ticket, and the returned handle is attached to the pager.
 */
package com.dorvinix.live

import java.io.IOException

class InstanceLibraryClientV2(
    private val api: CreditRedemptionApi,
    private val lifecycle: CreditRedemptionGate,
    private val ticket: CreditRedemptionGate.Ticket,
    private val parse: (ByteArray) -> Map<String, Any?>,
) {
    private fun read(request: (CreditHttpTicket) -> ByteArray): Map<String, Any?> {
        val transport = api.capture()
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
            capabilities["instanceLibraryContractVersion"].isVersion(1L) &&
                capabilities["instanceLibraryRevalidationContractVersion"]
                    .isVersion(1L) &&
                capabilities["tenantProjectionContractVersion"].isVersion(1L) &&
                capabilities["accountIdentityContractVersion"].isVersion(2L),
            "library_contract_required",
        )
        CreditInstanceModels.account(read { transport ->
            api.instanceJson("/v1/account", ticket = transport)
        })
    }

    /**
     * Matches the version only when it is an Int or a Long, so isVersion(2L) accepts 2 or 2L but
     * rejects 2.0.
     */
    private fun Any?.isVersion(value: Long) =
        this is Int && toLong() == value || this is Long && this == value

    @Throws(CreditIssue::class, IOException::class)
    fun pager(
        collection: String,
        account: CreditInstanceAccount,
    ): InstanceLibraryPagerV2 {
        val pager = InstanceLibraryPagerV2(
            collection = collection,
            valid = { lifecycle.current(ticket) },
            request = { kind, cursor ->
                creditRequire(identity() == account, "library_identity_changed")
                val page = InstanceLibraryModelsV2.page(
                    read { transport ->
                        api.libraryJson(
                            kind,
                            cursor,
                            transport,
                            account,
                            2,
                        )
                    },
                    account,
                    kind,
                )
                try {
                    // If the post-fetch identity or session check fails, the page's proof is
                    // closed before rethrowing, so a page that is never returned does not keep its
                    // proof open.
                    creditRequire(
                        identity() == account && lifecycle.current(ticket),
                        "library_identity_changed",
                    )
                    page
                } catch (error: Exception) {
                    page.proof.close()
                    throw error
                }
            },
            revalidate = { proof ->
                creditRequire(proof.collection == collection, "library_collection_invalid")
                InstanceLibraryModelsV2.revalidation(
                    read { transport ->
                        api.libraryRevalidate(proof, transport, account)
                    },
                    account,
                    collection,
                )
                creditRequire(lifecycle.current(ticket), "library_session_expired")
            },
        )
        // If registering or attaching fails, clear runs before the error is rethrown, so the
        // caller never gets a pager and the one built here is cleared.
        try {
            pager.attach(lifecycle.register(ticket, pager::clear))
            return pager
        } catch (error: Exception) {
            pager.clear()
            throw error
        }
    }
}
