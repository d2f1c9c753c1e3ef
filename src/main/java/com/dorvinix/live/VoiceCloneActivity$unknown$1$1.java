/*
 * Wraps journalCurrent of one VoiceCloneActivity as a no-argument Boolean function. The
 * constructor's object becomes the receiver that each invoke casts and calls.
 */
package com.dorvinix.live;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class VoiceCloneActivity$unknown$1$1 extends FunctionReferenceImpl implements Function0 {
    VoiceCloneActivity$unknown$1$1(Object obj) {
        super(0, obj, VoiceCloneActivity.class, "journalCurrent", "journalCurrent()Z", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        return Boolean.valueOf(((VoiceCloneActivity) this.receiver).journalCurrent());
    }
}
