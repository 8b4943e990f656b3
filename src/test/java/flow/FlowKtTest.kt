/*
 * Checks that the Java FlowKt builders deliver every value their block produces to a collector, in
 * order. collect() runs the flow inside runBlocking and gathers what emit receives into a list.
 */
package flow

import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

// Kotlin sees the Java collect/emit, whose last parameter is a Continuation, as suspend functions.
@Suppress("UNCHECKED_CAST")
class FlowKtTest {

    private fun collect(f: Flow<Int>): List<Int> = runBlocking {
        val got = ArrayList<Int>()
        f.collect(object : FlowCollector<Int> {
            override suspend fun emit(t: Int) { got.add(t) }
        })
        got
    }

    @Test
    fun flowEmitsWhatTheProducerSends() {
        val block: suspend (ProducerScope<Int>) -> Unit = { it.send(1); it.send(2); it.send(3) }
        // The cast presents the suspend lambda as the Function2 with a trailing Continuation that
        // the Java builder declares. flow takes a block that sends into a ProducerScope.
        assertEquals(listOf(1, 2, 3), collect(FlowKt.flow(block as Function2<ProducerScope<in Int>, Continuation<in Unit>, Any?>)))
    }

    @Test
    fun channelFlowEmitsThroughTheCollector() {
        val block: suspend (FlowCollector<Int>) -> Unit = { for (i in 4..6) it.emit(i) }
        // channelFlow, by contrast, hands its block a FlowCollector to emit into.
        assertEquals(listOf(4, 5, 6), collect(FlowKt.channelFlow(block as Function2<FlowCollector<in Int>, Continuation<in Unit>, Any?>)))
    }
}
