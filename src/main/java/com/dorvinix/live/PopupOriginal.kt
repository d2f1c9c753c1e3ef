/*
 * Holds one popup request as its kind, its identifiers and its exact JSON body. The companion
 * builders plan, command and execute each make a random UUID requestId, encode a body with
 * confirmed set to true, and call validate. validate parses the body again and checks it against
 * the fields and against the key set for its kind. record turns an instance into a map with the
 * derived requestHash. from rebuilds an instance from such a map and rejects it unless the keys,
 * the types, the body and the hash all agree.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.util.UUID

data class PopupOriginal(val requestId: String, val kind: String, val sessionId: String, val contentRevision: Long, val planId: String?, val body: String) {
    /**
     * Only a plan uses PUT; every other kind posts.
     */
    val method get() = if (kind == "plan") "PUT" else "POST"
    /**
     * An unrecognised kind throws here, so reading path also rejects a bad kind.
     */
    val path get() = when (kind) { "plan"->"/v1/product-popup/plan"; "automatic"->"/v1/product-popup/automatic/start"; "execute","enable","disable"->"/v1/product-popup/$kind"; else->throw CreditIssue("popup_original_invalid") }
    // enable/disable hash the body with an "action" field prepended
    val requestHash get() = ServiceToolsModels.sha((if (kind in setOf("enable","disable")) "{\"action\":\"$kind\",${body.drop(1)}" else body).toByteArray(Charsets.UTF_8))
    fun validate() {
        ServiceToolsModels.id(requestId); ServiceToolsModels.id(sessionId); ServiceToolsModels.number(contentRevision,1); planId?.let { ServiceToolsModels.id(it) }
        // The body must be between 1 and 8192 bytes in UTF-8.
        creditRequire(kind in setOf("plan","enable","disable","execute","automatic") && body.toByteArray(Charsets.UTF_8).size in 1..<8193, "popup_original_invalid")
        val fields=GeneralizationDemoModels.map(StrictReleaseJson.parse(body.toByteArray(Charsets.UTF_8),8192,512))
        creditRequire(fields["requestId"]==requestId,"popup_original_invalid")
        // The key set must match exactly, so a missing or extra field fails. automatic, enable and
        // disable share the four-key set.
        creditRequire(fields.keys==(when(kind){"plan"->setOf("requestId","expectedRevision","sessionId","expectedContentRevision","products","order","intervalSeconds","confirmed");"execute"->setOf("requestId","planId","expectedRevision","sessionId","expectedContentRevision","productId","productRevision","confirmed");else->setOf("requestId","planId","expectedRevision","confirmed")}) && fields["confirmed"]==true,"popup_original_invalid")
        // A plan checks expectedRevision against 0, and every other kind checks it against 1.
        ServiceToolsModels.number(fields["expectedRevision"],if(kind=="plan")0L else 1L)
        if(kind=="plan"||kind=="execute") creditRequire(fields["sessionId"]==sessionId && ServiceToolsModels.number(fields["expectedContentRevision"],1)==contentRevision,"popup_original_invalid")
        // A plan must not carry a planId. Every other kind needs a non-null planId equal to the
        // one in the body.
        creditRequire(if(kind!="plan") fields["planId"]==planId && planId!=null else planId==null,"popup_original_invalid")
        if(kind=="plan"){
            creditRequire(fields["order"] in listOf("sequence","random"),"popup_original_invalid")
            ServiceToolsModels.number(fields["intervalSeconds"],30,3600)
            creditRequire((fields["products"] as? List<*>)?.size in 1..20,"popup_original_invalid")
            // Each product entry must have exactly productId and revision. The mapping keeps only
            // the ids.
            val products=(fields["products"] as List<*>).map{GeneralizationDemoModels.map(it).also{p->creditRequire(p.keys==setOf("productId","revision"),"popup_original_invalid");ServiceToolsModels.number(p["revision"],1)}.let{p->ServiceToolsModels.id(p["productId"])}}
            // Repeated productIds are rejected, for example two entries that both name the same
            // product.
            creditRequire(products.distinct().size==products.size,"popup_original_invalid")
        }
        if(kind=="execute"){ServiceToolsModels.id(fields["productId"]);ServiceToolsModels.number(fields["productRevision"],1)}
    }
    /**
     * The derived requestHash is stored so that from can compare it with a fresh one.
     */
    fun record(): Map<String, Any?> =linkedMapOf("requestId" to requestId,"kind" to kind,"sessionId" to sessionId,"contentRevision" to contentRevision,"planId" to planId,"body" to body,"requestHash" to requestHash)
    companion object {
        fun from(m: Map<String, Any?>): PopupOriginal {
            // Exactly these seven keys are accepted, with no extras and none missing.
            creditRequire(m.keys==setOf("requestId","kind","sessionId","contentRevision","planId","body","requestHash"),"popup_original_invalid")
            creditRequire(m["planId"] == null || m["planId"] is String,"popup_original_invalid")
            // The instance is validated first, and then the stored hash must equal the recomputed
            // one. A record whose body was changed therefore fails.
            return PopupOriginal(m["requestId"] as? String ?: throw CreditIssue("popup_original_invalid"), m["kind"] as? String ?: throw CreditIssue("popup_original_invalid"), m["sessionId"] as? String ?: throw CreditIssue("popup_original_invalid"), ServiceToolsModels.number(m["contentRevision"],1), m["planId"] as? String, m["body"] as? String ?: throw CreditIssue("popup_original_invalid")).also{it.validate();creditRequire(m["requestHash"]==it.requestHash,"popup_original_invalid")}
        }
        // Builds a plan with a null planId. An order outside sequence or random, or an interval
        // outside 30 to 3600, fails in validate.
        fun plan(session: String, revision: Long, expected: Long, products: List<PopupProduct>, order: String, interval: Int): PopupOriginal {
            val id = UUID.randomUUID().toString()
            val body = ServiceToolsJson.encode(linkedMapOf("requestId" to id,"expectedRevision" to expected,"sessionId" to session,"expectedContentRevision" to revision,"products" to products.map { linkedMapOf("productId" to it.productId,"revision" to it.revision) },"order" to order,"intervalSeconds" to interval,"confirmed" to true))
            return PopupOriginal(id, "plan", session, revision, null, body).also { it.validate() }
        }
        fun command(kind: String, p: PopupPlan): PopupOriginal {
            // execute is excluded here because it needs product fields, which the execute builder
            // supplies.
            creditRequire(kind in setOf("enable","disable","automatic"),"popup_original_invalid")
            val id = UUID.randomUUID().toString()
            val body = ServiceToolsJson.encode(linkedMapOf("requestId" to id,"planId" to p.id,"expectedRevision" to p.revision,"confirmed" to true))
            return PopupOriginal(id, kind, p.sessionId, p.contentRevision, p.id, body).also { it.validate() }
        }
        fun execute(p: PopupPreview): PopupOriginal {
            // Only an eligible preview can become an execute request.
            creditRequire(p.eligible,"popup_original_invalid")
            val id = UUID.randomUUID().toString()
            val body = ServiceToolsJson.encode(linkedMapOf("requestId" to id,"planId" to p.planId,"expectedRevision" to p.planRevision,"sessionId" to p.sessionId,"expectedContentRevision" to p.contentRevision,"productId" to p.productId,"productRevision" to p.revision,"confirmed" to true))
            return PopupOriginal(id, "execute", p.sessionId, p.contentRevision, p.planId, body).also { it.validate() }
        }
    }
}
