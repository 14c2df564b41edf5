/*
 * Wraps the argument flow and a printing handler in one suspend block, then runs it with
 * runBlocking, which returns when collection ends.
 */
import app.collect.FlowCollectLambda
import handler.CollectHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.runBlocking

/** Prints each command-line argument on its own line. */
@Suppress("UNCHECKED_CAST")
fun main(args: Array<String>) {
    val block = FlowCollectLambda(args.asFlow(), CollectHandler { println(it) }, null)
    // The unchecked cast lets runBlocking start the block as its coroutine body.
    runBlocking(block = block as suspend CoroutineScope.() -> Unit)
}
