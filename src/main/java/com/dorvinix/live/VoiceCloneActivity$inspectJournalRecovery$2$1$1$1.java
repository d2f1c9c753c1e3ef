/*
 * Exposes journalCurrent on one VoiceCloneActivity as a no-argument function that returns a
 * Boolean, so recovery inspection can ask whether the journal is current without keeping the
 * activity's method itself.
 */
package com.dorvinix.live;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class VoiceCloneActivity$inspectJournalRecovery$2$1$1$1 extends FunctionReferenceImpl implements Function0 {
    VoiceCloneActivity$inspectJournalRecovery$2$1$1$1(Object obj) {
        // Arity 0 and the descriptor journalCurrent()Z name a method that takes nothing and
        // returns a primitive boolean.
        super(0, obj, VoiceCloneActivity.class, "journalCurrent", "journalCurrent()Z", 0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Boolean invoke() {
        return Boolean.valueOf(((VoiceCloneActivity) this.receiver).journalCurrent());
    }
}
