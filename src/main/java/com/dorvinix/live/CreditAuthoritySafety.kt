package com.dorvinix.live

/**
 * Requests on credit contracts 1 and 2 carry no expected authorization, so they may only read.
 * Every write goes through contract 3, which binds the authorization id and an approval grant.
 */
internal object CreditAuthoritySafety {
    fun requireAllowed(path: String, method: String) {
        creditRequire(path.startsWith("/v1/"), "credit_request_invalid")
        creditRequire(method == "GET", "credit_authorization_epoch_required")
    }
}
