/*
 * Builds a text-control request that either saves a plan or enables, resumes or disables it, with
 * a random request id, the revision it expects and a JSON body. The method, path and hash are
 * derived from the action. matches tells whether a returned plan records this exact request, and
 * superseded tells whether another request has moved the plan on.
 */
package com.dorvinix.live

import java.util.UUID

data class TextControlIntent(val requestId:String, val action:String, val expectedRevision:Long, val sessionId:String?, val contentRevision:Long?, val planId:String?, val body:String) {
  companion object {
    fun save(scene:String, contentRevision:Long, revision:Long, words:List<String>, interval:Int, confirmed:Boolean):TextControlIntent {
      // These checks run before an id is made, so bad input throws and no intent is built; the
      // interval must be 30 to 3600 seconds.
      ServiceToolsModels.id(scene); ServiceToolsModels.number(contentRevision, 1L); ServiceToolsModels.number(revision); ServiceToolsModels.messages(words); require(interval in 30..3600)
      val id=UUID.randomUUID().toString()
      return TextControlIntent(id,"save",revision,scene,contentRevision,null,ServiceToolsJson.encode(mapOf("requestId" to id, "expectedRevision" to revision, "sessionId" to scene, "expectedContentRevision" to contentRevision, "messages" to words, "intervalSeconds" to interval, "confirmed" to confirmed)))
    }
    fun command(action:String,plan:TextControlPlan):TextControlIntent {
      require(action in setOf("enable","resume","disable"))
      val id=UUID.randomUUID().toString()
      return TextControlIntent(id,action,plan.revision,plan.sessionId,plan.contentRevision,plan.id,ServiceToolsJson.encode(mapOf("requestId" to id, "planId" to plan.id, "expectedRevision" to plan.revision, "confirmed" to true)))
    }
  }
  // Commands hash their body with the action prepended as the first JSON field
  val hash:String get()=ServiceToolsModels.sha((if(action=="save")body else """{"action":"$action",${body.drop(1)}""").toByteArray())
  val method:String get()=if(action=="save")"PUT" else "POST"
  val path:String get()="/v1/text-control/"+(if(action=="save")"plan" else action)
  fun matches(plan:TextControlPlan):Boolean {
    // A plan counts only if it records both this request id and this body hash as its last
    // request.
    if(plan.lastRequestId!=requestId||plan.lastRequestHash!=hash)return false
    if(action=="save"&&(plan.sessionId!=sessionId||plan.contentRevision!=contentRevision))return false
    // Save intents carry no plan id, so this check applies only to commands.
    return planId==null||plan.id==planId
  }
  /**
   * A null plan never counts as superseded.
   */
  fun superseded(plan:TextControlPlan?):Boolean=plan!=null&&plan.revision>expectedRevision&&plan.lastRequestId!=requestId
}
