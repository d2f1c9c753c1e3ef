/*
 * Wraps journalCurrent of a VoiceCloneActivity as a no-argument function used while rendering
 * instance-local content. Calling invoke returns the method's boolean result boxed as Boolean,
 * re-reading it on every call.
 */
package com.dorvinix.live;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class VoiceCloneActivity$renderInstanceLocal$14$3$1$1$1$1$1 extends FunctionReferenceImpl implements Function0 {
    VoiceCloneActivity$renderInstanceLocal$14$3$1$1$1$1$1(Object obj) {
        super(0, obj, VoiceCloneActivity.class, "journalCurrent", "journalCurrent()Z", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        return Boolean.valueOf(((VoiceCloneActivity) this.receiver).journalCurrent());
    }
}
