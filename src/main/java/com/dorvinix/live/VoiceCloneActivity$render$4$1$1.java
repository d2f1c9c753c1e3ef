/*
 * Lets rendering code read journalCurrent as a no-argument function. The receiver passed to the
 * constructor must be a VoiceCloneActivity, because invoke casts it before each call.
 */
package com.dorvinix.live;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class VoiceCloneActivity$render$4$1$1 extends FunctionReferenceImpl implements Function0 {
    VoiceCloneActivity$render$4$1$1(Object obj) {
        super(0, obj, VoiceCloneActivity.class, "journalCurrent", "journalCurrent()Z", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        return Boolean.valueOf(((VoiceCloneActivity) this.receiver).journalCurrent());
    }
}
