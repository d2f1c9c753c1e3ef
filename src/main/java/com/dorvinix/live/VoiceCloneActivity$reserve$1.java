/*
 * Gives the reserve step a no-argument function that reports journalCurrent for the stored
 * activity. The value is read anew on each invoke, never cached.
 */
package com.dorvinix.live;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class VoiceCloneActivity$reserve$1 extends FunctionReferenceImpl implements Function0 {
    VoiceCloneActivity$reserve$1(Object obj) {
        super(0, obj, VoiceCloneActivity.class, "journalCurrent", "journalCurrent()Z", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        return Boolean.valueOf(((VoiceCloneActivity) this.receiver).journalCurrent());
    }
}
