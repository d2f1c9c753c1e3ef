/*
 * Gives the save step a second function of the same kind: invoke casts the receiver to
 * VoiceCloneActivity and returns its journalCurrent result as a Boolean.
 */
package com.dorvinix.live;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class VoiceCloneActivity$save$2 extends FunctionReferenceImpl implements Function0 {
    VoiceCloneActivity$save$2(Object obj) {
        super(0, obj, VoiceCloneActivity.class, "journalCurrent", "journalCurrent()Z", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        return Boolean.valueOf(((VoiceCloneActivity) this.receiver).journalCurrent());
    }
}
