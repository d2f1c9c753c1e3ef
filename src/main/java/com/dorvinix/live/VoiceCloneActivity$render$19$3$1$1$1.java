/*
 * Turns journalCurrent of a given VoiceCloneActivity into a no-argument Boolean function for
 * rendering code. Calling invoke casts the stored receiver back to the activity, calls the method
 * and boxes its result.
 */
package com.dorvinix.live;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class VoiceCloneActivity$render$19$3$1$1$1 extends FunctionReferenceImpl implements Function0 {
    VoiceCloneActivity$render$19$3$1$1$1(Object obj) {
        super(0, obj, VoiceCloneActivity.class, "journalCurrent", "journalCurrent()Z", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        return Boolean.valueOf(((VoiceCloneActivity) this.receiver).journalCurrent());
    }
}
