/*
 * Lets Java code forward a channel into a collector through kotlinx's emitAll; the method
 * reference adapts the collector's emit to the type emitAll expects, and its suspend result is
 * returned as is.
 */
package flow;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.channels.ReceiveChannel;

final class ChannelFlows {

    /** Emits every element the channel receives to the collector, until the channel closes. */
    static <T> Object emitAll(FlowCollector<? super T> collector, ReceiveChannel<? extends T> channel,
                              Continuation<? super Unit> continuation) {
        return kotlinx.coroutines.flow.FlowKt.emitAll(collector::emit, channel, continuation);
    }
}
