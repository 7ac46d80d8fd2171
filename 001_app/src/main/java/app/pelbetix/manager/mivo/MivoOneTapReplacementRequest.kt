/*
 * Wraps an activity as a zero-argument function reference to requestPlayerReplacement, usable
 * wherever a () -> Unit is expected.
 */
package app.pelbetix.manager.mivo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class MivoOneTapReplacementRequest(
    receiver: MivoOneTapActivity
) : FunctionReferenceImpl(
    0,
    receiver,
    MivoOneTapActivity::class.java,
    "requestPlayerReplacement",
    "requestPlayerReplacement()V",
    0
), Function0<Any?> {
    /**
     * receiver is the activity bound in the constructor, so this cast holds.
     */
    override fun invoke(): Any? =
        (receiver as MivoOneTapActivity).requestPlayerReplacement()
}
