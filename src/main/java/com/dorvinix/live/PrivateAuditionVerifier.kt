/*
 * Asks the voice-clone v2 API whether an owner account may play a private clone voice, and returns
 * the resource revision. verify first requires the service status to be configured and manageable,
 * then fetches the voice resource and checks it with the playback policy. The account is compared
 * with the client's before and after the network calls, so an account switch during the request
 * fails. The in-flight API is kept in active so that cancel can abort it.
 */
package com.dorvinix.live

internal class PrivateAuditionVerifier(
    private val endpoint:String,
    private val token:String,
    private val debug:Boolean
){
    @Volatile private var active:VoiceCloneApi?=null

    fun verify(
        client:VoiceAuditionClient,
        account:CreditInstanceAccount,
        voice:String,
        expectedRevision:Long?=null
    ):Long{
        require(account.role=="owner"&&voice.startsWith("kirin-clone:"))
        val voiceId=voice.removePrefix("kirin-clone:")
        require(VoiceClonePolicy.uuid(voiceId))
        require(client.account()==account)
        val api=VoiceCloneApi(endpoint,token,debug)
        active=api
        try{
            val statusResponse=api.v2Json(
                "/v2/voice-clones/status","GET",
                null,account,null
            )
            val status=try{
                VoiceCloneModels.status(
                    VoiceCloneV2Wire.value(statusResponse,account,200)
                )
            }finally{
                // wipe the raw response body once parsed
                statusResponse.bytes.fill(0)
            }
            require(status.configured&&status.canManage)
            val resourceResponse=api.v2Json(
                "/v2/voice-clones/$voiceId","GET",
                null,account,
                VoiceCloneV2Wire.scope(account)
            )
            val resource=try{
                VoiceCloneModels.resource(
                    VoiceCloneV2Wire.value(resourceResponse,account,200)
                )
            }finally{
                // Runs in finally, so the body is zeroed even when parsing or validation throws.
                resourceResponse.bytes.fill(0)
            }
            require(
                VoiceClonePlaybackPolicy.permits(
                    resource,voice,expectedRevision
                )
            )
            require(client.account()==account)
            return resource.revision
        }finally{
            api.cancel()
            // Clears active only if no later verify has replaced it.
            if(active===api)active=null
        }
    }

    fun cancel(){active?.cancel()}
}
