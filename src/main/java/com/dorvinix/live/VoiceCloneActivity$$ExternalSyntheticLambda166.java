/*
 * Packages a VoiceCloneActivity, a JSONObject and five strings as a one-argument function that can
 * be run later with a VoiceCloneRequestTicket. Calling invoke casts its argument to that ticket
 * type and passes it, after all the captured values, to a static method of VoiceCloneActivity,
 * then returns that method's result.
 */
package com.dorvinix.live;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class VoiceCloneActivity$$ExternalSyntheticLambda166 implements Function1 {
    public final VoiceCloneActivity activity;
    public final JSONObject json;
    public final String value$1;
    public final String value$2;
    public final String value$3;
    public final String value$4;
    public final String value$5;

    /**
     * The JSON object is the fourth parameter, and invoke passes the values back in this same
     * order, so value$3 to value$5 follow json.
     */
    public VoiceCloneActivity$$ExternalSyntheticLambda166(VoiceCloneActivity voiceCloneActivity, String str, String str2, JSONObject jSONObject, String str3, String str4, String str5) {
        this.activity = voiceCloneActivity;
        this.value$1 = str;
        this.value$2 = str2;
        this.json = jSONObject;
        this.value$3 = str3;
        this.value$4 = str4;
        this.value$5 = str5;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // An argument of any other type makes the cast throw ClassCastException; a null argument
        // passes the cast unchanged.
        return VoiceCloneActivity.$r8$lambda$YFGPlpCm8SiwjJhJIIUDL_2VqnQ(this.activity, this.value$1, this.value$2, this.json, this.value$3, this.value$4, this.value$5, (VoiceCloneRequestTicket) obj);
    }
}
