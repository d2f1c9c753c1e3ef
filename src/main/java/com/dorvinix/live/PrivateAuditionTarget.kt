/*
 * Holds a private clone voice picked for audition and re-checks it against the current owner
 * account and voice-id format before finding it in a voice list.
 */
package com.dorvinix.live

internal data class PrivateAuditionTarget(
    val tenantId:String,
    val instanceId:String,
    val credentialId:String,
    val voiceId:String
){
    fun choose(
        account:CreditInstanceAccount,
        voices:List<VoiceAuditionVoice>
    ):Int{
        require(
            account.role=="owner"&&
                account.tenantId==tenantId&&
                account.tenantInstanceId==instanceId&&
                account.credentialId==credentialId
        ){"客户或操作人已变化。"}
        require(
            voiceId.startsWith("kirin-clone:")&&
                VoiceClonePolicy.uuid(voiceId.removePrefix("kirin-clone:"))
        ){"音色编号无效。"}
        // Duplicate ids resolve to the first match, and a missing voice (index -1) throws instead
        // of being returned.
        return voices.indexOfFirst{it.id==voiceId}
            .also{require(it>=0){"该私人音色当前不可用于本机试听。"}}
    }
}
