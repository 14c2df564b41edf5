package lambda

import handler.CollectHandler
import kotlinx.coroutines.flow.FlowCollector

/** FlowCollector that hands each emitted value to a handler. */
class CollectorLambda(
    @JvmField val arity: Int,
    @JvmField val handler: CollectHandler,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) = handler.handle(value)
}
