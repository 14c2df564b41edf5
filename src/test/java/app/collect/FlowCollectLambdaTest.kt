/*
 * Checks that the block built from a flow and handler delivers every emitted value in order,
 * whether started by runBlocking or inside coroutineScope, and that a failure raised after a
 * suspension reaches the caller.
 */
package app.collect

import handler.CollectHandler
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

/** Tests collecting a Flow through FlowCollectLambda as a caller starts it. */
@Suppress("UNCHECKED_CAST")
class FlowCollectLambdaTest {

    /**
     * Each handler appends to the caller's list, so one list can record several runs.
     */
    private fun block(source: Flow<*>, seen: MutableList<Any?>) =
        FlowCollectLambda(source, CollectHandler { seen += it }, null) as suspend CoroutineScope.() -> Unit

    @Test
    fun eachValueReachesTheHandlerInOrderAcrossSuspensions() {
        // The delay before each emit makes the flow suspend between values.
        val source = flow { for (i in 1..3) { delay(1); emit(i) } }
        val seen = mutableListOf<Any?>()
        runBlocking(block = block(source, seen))
        // The second run appends to the same list, so the expected list is two copies of 1, 2, 3.
        runBlocking { coroutineScope(block(source, seen)) }
        assertEquals(listOf<Any?>(1, 2, 3, 1, 2, 3), seen)
    }

    @Test
    fun failureAfterSuspensionReachesTheCaller() {
        // error throws IllegalStateException, which the test expects runBlocking to rethrow.
        val source = flow<Int> { delay(1); error("broken") }
        assertFailsWith<IllegalStateException> { runBlocking(block = block(source, mutableListOf())) }
    }
}
