/*
 * Runs a Flow's collection as a suspend lambda whose `invoke` builds a fresh copy bound to the
 * same source and handler, then steps its state machine. The first step wraps the handler in a
 * collector, records step 1 and starts `collect`, passing on a suspension; a later resume
 * re-enters at step 1.
 */
@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.collect

import handler.CollectHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import lambda.CollectorLambda

/** Coroutine that drives a Flow's collect() with a collector wrapping handler. */
class FlowCollectLambda(
    @JvmField val source: Flow<*>,
    @JvmField val handler: CollectHandler,
    completion: Continuation<Unit>?,
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * Step of the state machine: 0 before collection starts, 1 once `collect` has been launched.
     */
    @JvmField
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                result.getOrThrow()
                val collector = CollectorLambda(3, handler)
                // Set before starting, so a resume goes to branch 1 instead of collecting twice.
                label = 1
                if (suspend { source.collect(collector) }.startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
            }
            // Resumed after suspension; a failure from `collect` is rethrown here, otherwise Unit
            // is returned.
            1 -> result.getOrThrow()
            else -> error("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        FlowCollectLambda(source, handler, completion as Continuation<Unit>)

    /**
     * The scope argument goes to `create`, which does not use it.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as FlowCollectLambda).invokeSuspend(Result.success(Unit))
}
