/*
 * Factory methods behind FlowKt: one wraps a block in a channel-backed BlockFlow, the other in a
 * LambdaFlow that gives the block the collector itself.
 */
package flow;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ProducerScope;

import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.jvm.functions.Function2;

final class FlowBuilders {

    public static <T> Flow<T> blockFlow(
            Function2<? super ProducerScope<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {

        // The empty context adds nothing to the collector's own context, Channel.BUFFERED picks
        // the kotlinx default buffer size, and SUSPEND makes the producer wait while that buffer
        // is full.
        return new BlockFlow<>(block, EmptyCoroutineContext.INSTANCE, Channel.BUFFERED, BufferOverflow.SUSPEND);
    }

    public static <T> Flow<T> collectorFlow(
            Function2<? super FlowCollector<? super T>, ? super Continuation<? super Unit>, ? extends Object> block) {

        return new LambdaFlow<>(block);
    }
}
