/*
 * Adapts a kotlinx ChannelFlow to the package's Flow interface. The stored block sends values into
 * a ProducerScope, and the ChannelFlow base forwards them from its channel to the collector. A
 * collect call turns the local collector into a kotlinx collector and hands it to the base, which
 * runs collectTo in a producer coroutine. create rebuilds the flow with new context, capacity or
 * overflow settings around the same block.
 */
package flow;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ProducerScope;

import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.internal.ChannelFlow;

/**
 * Channel-based flow. The block receives an ProducerScope and a continuation. Context, capacity and overflow
 * policy go to the ChannelFlow base.
 */
class BlockFlow<T> extends ChannelFlow<T> implements Flow<T> {

    // 持有代码块
    private final Function2<ProducerScope<? super T>, Continuation<? super Unit>, Object> block;

    public BlockFlow(
            Function2<? super ProducerScope<? super T>, ? super Continuation<? super Unit>, ? extends Object> block,
            CoroutineContext context,
            int capacity,
            BufferOverflow onBufferOverflow
    ) {
        super(context, capacity, onBufferOverflow);

        // 消除泛型检查
        this.block = (Function2<ProducerScope<? super T>, Continuation<? super Unit>, Object>) block;
    }

    /**
     * 执行代码块，结果为 {@code IntrinsicsKt.getCOROUTINE_SUSPENDED()} 时原样返回，否则返回 {@code Unit.INSTANCE}
     */
    @Override
    protected Object collectTo(ProducerScope<? super T> channel, Continuation<? super Unit> continuation) {
        // The block gets the producer scope as its channel and the caller's continuation, so it
        // runs as part of the producer coroutine the base launches.
        Object result = block.invoke(channel, continuation);

        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }

        return Unit.INSTANCE;
    }

    @Override
    protected ChannelFlow<T> create(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        // Every copy made here shares the same block instance, and each collection of a copy runs
        // that block again.
        return new BlockFlow<>(block, context, capacity, onBufferOverflow);
    }

    @Override
    public Object collect(FlowCollector<? super T> collector, Continuation<? super Unit> continuation) {
        // The method reference turns the local FlowCollector into kotlinx's FlowCollector, whose
        // emit has the same parameter shape, so the next line picks the base's collect overload.
        kotlinx.coroutines.flow.FlowCollector<T> target = collector::emit;
        return collect(target, continuation);
    }

    @Override
    public String toString() {
        return "block[" + block + "] -> " + super.toString();
    }
}
